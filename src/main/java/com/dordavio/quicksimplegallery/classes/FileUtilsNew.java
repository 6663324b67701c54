/*
 * Static helpers. copyImages and deleteImages work through a list, go on after failures, and
 * return one message. Both rely on delete, which tries java.io.File, then UniversalFile, then
 * checks whether the file still exists, and clears its MediaStore rows. copyImages picks a free
 * target name, renames or copies each file, and then has the media scanner rescan the plain paths
 * it changed. Content URIs, recognised by CommonFunctions.isFromCustomUri, never go to
 * java.io.File or the scanner.
 */
package com.dordavio.quicksimplegallery.classes;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File operations over UniversalFile. Plain paths are tried directly through java.io.File first
 * and then through the SAF grant FolderPermissionsHelper finds for them; content URIs go through
 * SAF only. Error results are messages for display, and null means success.
 */
public class FileUtilsNew {

    /**
     * Copies src's bytes into dst. A plain-path dst is written directly when the system allows it,
     * otherwise through dst's own stream (a new SAF document for SAF files); with
     * usePreKitKatCopyMethod only the direct write is tried. A non-null lastModifiedDate is given
     * to a plain-path dst after a full copy.
     */
    public static boolean copyFile(UniversalFile src, UniversalFile dst, Long lastModifiedDate, boolean usePreKitKatCopyMethod) throws IOException, GalleryAppException {
        // The same path is refused: opening dst for writing would empty the source first.
        if (src.getAbsolutePath() != null && src.getAbsolutePath().equals(dst.getAbsolutePath()))
            return false;

        // The source is opened first, so an unreadable source leaves no empty destination.
        InputStream inputStream = src.getInputStream();
        // A null stream counts as unreadable, and no destination is created.
        if (inputStream == null)
            return false;

        String dstPath = dst.getAbsolutePath();
        OutputStream outputStream = null;
        boolean outcome;
        try {
            // FileOutputStream cannot open a content URI, so such a dst goes straight to
            // dst.getOutputStream.
            if (!CommonFunctions.isFromCustomUri(dstPath)) {
                try {
                    outputStream = new FileOutputStream(dstPath);
                } catch (FileNotFoundException e) {
                    // The pre-KitKat path has no second route, so the FileNotFoundException is
                    // passed up to the caller.
                    if (usePreKitKatCopyMethod)
                        throw e;
                }
            }
            if (outputStream == null)
                outputStream = dst.getOutputStream();
            // A false outcome also skips setting the date below.
            outcome = FileUtils.copyFile(inputStream, outputStream);
        } finally {
            // Both streams are closed even when the copy throws.
            inputStream.close();
            if (outputStream != null)
                outputStream.close();
        }

        // Only a plain path gets the date, because java.io.File cannot address a content URI.
        if (outcome && lastModifiedDate != null && !CommonFunctions.isFromCustomUri(dstPath))
            new File(dstPath).setLastModified(lastModifiedDate);

        return outcome;
    }

    /**
     * Copies or moves each file into targetPath under its own name, or "name~(n).ext" when that
     * name is taken, keeping its modification time. A move deletes the source after the copy, or
     * renames it in one step when both sides are plain local files. Moving a file into its own
     * folder leaves it as it is. Later files are still processed after a failure, and the last
     * failure's message is returned.
     */
    public static String copyImages(ArrayList<String> paths, String targetPath, boolean isCopy) {
        String errorMessage = null;
        ArrayList<String> changedPaths = new ArrayList<>();

        for (String path : paths) {
            UniversalFile src = UniversalFile.getInstance(path);
            String srcParent = src.getParentPath();
            // A move into the file's own folder is skipped entirely: it is neither copied nor
            // reported.
            if (!isCopy && srcParent != null && srcParent.equals(targetPath))
                continue;

            // When "a.jpg" is taken, "a~(1).jpg" is tried, then "a~(2).jpg", and so on.
            UniversalFile dst = getFreeTargetFile(targetPath, src.getName());
            try {
                boolean succeeded = false;
                // File.renameTo cannot move between file systems, so a failed rename falls back to
                // copy and delete.
                if (!isCopy && src instanceof UniversalLocalFile && dst instanceof UniversalLocalFile)
                    succeeded = src.renameTo(dst);
                if (!succeeded) {
                    succeeded = copyFile(src, dst, src.getLastModified(), false);
                    if (succeeded && !isCopy)
                        succeeded = delete(path);
                }

                if (succeeded) {
                    // The new path and, for a move, the old path are both rescanned, so the
                    // scanner adds the one and drops the other.
                    changedPaths.add(dst.getAbsolutePath());
                    if (!isCopy)
                        changedPaths.add(path);
                } else
                    errorMessage = getErrorMessage(src.getName());
            } catch (IOException | GalleryAppException e) {
                e.printStackTrace();
                errorMessage = getErrorMessage(src.getName());
            }
        }

        // Content URIs are left out; only file paths go to the media scanner.
        ArrayList<String> filesToScan = new ArrayList<>();
        for (String path : changedPaths) {
            if (!CommonFunctions.isFromCustomUri(path))
                filesToScan.add(path);
        }
        // Called even when nothing changed and the list is empty.
        CommonFunctions.notifyMediaScannerToRescanFiles(filesToScan);

        return errorMessage;
    }

    /**
     * Deletes the file and its MediaStore rows. Failures are only logged.
     */
    public static void deleteFile(File file) {
        try {
            delete(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the document a content URI names, through the granted tree that holds it. Returns
     * false when no grant covers it.
     */
    public static boolean deleteFileUsingSAF(String uriString) throws IOException {
        // Finds a URI for the document under a granted tree; null means no grant covers it.
        Uri uri = FolderPermissionsHelper.getUriWithPermissionForUri(uriString);
        if (uri == null)
            return false;

        return DocumentsContract.deleteDocument(Globals.mApplicationContext.getContentResolver(), uri);
    }

    /**
     * Deletes every file, going on after a failure. Returns the last failure's message, or null.
     */
    public static String deleteImages(ArrayList<String> paths) {
        String errorMessage = null;

        for (String path : paths) {
            try {
                // A false result produces the same message as an exception.
                if (!delete(path))
                    errorMessage = getErrorMessage(new File(path).getName());
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = getErrorMessage(new File(path).getName());
            }
        }

        return errorMessage;
    }

    /**
     * Renames within the same folder: directly, or through SAF when the direct rename is refused.
     * The old path's MediaStore rows are removed; the caller has the new path scanned.
     */
    public static boolean rename(File file, File newFile) {
        // Because of the short-circuit ||, the UniversalFile rename is tried only when the direct
        // rename returns false.
        boolean renamed = file.renameTo(newFile)
                || UniversalFile.getInstance(file.getAbsolutePath(), false).renameTo(UniversalFile.getInstance(newFile.getAbsolutePath(), false));

        if (renamed)
            removeFromMediaStore(file.getAbsolutePath());

        return renamed;
    }

    /**
     * A plain path counts as deleted once the file is gone, whichever route removed it.
     */
    private static boolean delete(String path) throws IOException {
        // A content URI gets no MediaStore cleanup here; the SAF delete's result is returned as it
        // is.
        if (CommonFunctions.isFromCustomUri(path))
            return UniversalFile.getInstance(path).delete();

        File file = new File(path);
        // The final !file.exists() counts a file that is already gone as deleted, so a file
        // removed by another route is not a failure.
        boolean deleted = file.delete() || UniversalFile.getInstance(path, false).delete() || !file.exists();
        if (deleted)
            removeFromMediaStore(path);

        return deleted;
    }

    private static String getErrorMessage(String fileName) {
        return CommonFunctions.getString(R.string.general_error) + ": " + fileName;
    }

    private static UniversalFile getFreeTargetFile(String targetPath, String name) {
        UniversalFile target = UniversalFile.getInstance(targetPath, name);
        int dot = name.lastIndexOf('.');
        // Same split as in BatchRenameManager: with dot > 0, ".hidden" gets its suffix at the end,
        // as ".hidden~(1)".
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        // Existence is checked again on each pass, with numbers going up from 1 until a name is
        // free.
        for (int i = 1; target.exists(); i++)
            target = UniversalFile.getInstance(targetPath, baseName + "~(" + i + ")" + extension);

        return target;
    }

    /**
     * Rows of other apps' files may be refused on newer Android; the media scanner drops those
     * later.
     */
    private static void removeFromMediaStore(String path) {
        ArrayList<Uri> imageUris = new ArrayList<>();
        ArrayList<Uri> videoUris = new ArrayList<>();
        // Fills one list with image collection URIs and one with video URIs; they are joined so a
        // single loop covers both.
        CommonFunctions.getContentUris(imageUris, videoUris);
        imageUris.addAll(videoUris);

        for (Uri uri : imageUris) {
            try {
                // Only rows whose DATA column equals the exact path are deleted.
                Globals.mApplicationContext.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
