/*
 * Routes file copy, move, rename, delete and folder creation either to plain java.io calls or to
 * the Storage Access Framework (SAF). useStorageAccessFramework makes that choice by testing
 * whether a path starts with a root returned by
 * StorageUtils.getRootsThatNeedStorageAccessFramework, and Globals.mustUseSAFForAllFiles forces
 * SAF in some entry points. SAF routes get document Uris in one of two ways: from persisted tree
 * grants through getPersistedDocumentFileWithWritePermission and getUriForPath, which appends the
 * path relative to the removable root to the tree's document id, or from FolderPermissionsHelper.
 * Every ContentResolver call goes through the shared Globals.mApplicationContext, so it must be
 * set before these methods run. Many methods report failure as false or null instead of throwing.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.UriPermission;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds only static helpers and no fields, so the only state they share is Globals and the
 * persisted Uri grants kept by the ContentResolver.
 */
public class FileUtils {


    /**
     * Copies a file from source to destination
     */
    public static boolean copyFile(UniversalFile inputSrc, UniversalFile outputDst) throws IOException, GalleryAppException {

        // Streams come from the UniversalFile wrappers; a null output stream makes the stream copy
        // below return false.
        InputStream inputStream = inputSrc.getInputStream();
        OutputStream outputStream = outputDst.getOutputStream();

        boolean outcome = copyFile(inputStream, outputStream);

        // The stream overload never closes what it is given, so both streams are closed here after
        // the copy, whether it succeeded or not.
        if(inputStream != null)
            inputStream.close();
        if(outputStream != null)
            outputStream.close();

        return outcome;

    }

    /**
     * Copies a file from source to destination
     */
    public static boolean copyFile(File src, File dst) throws IOException, GalleryAppException {
        // Defaults to no timestamp to apply and leaves the copy method to the SAF check in the
        // overload below.
        return copyFile(src, dst, null, false);
    }    



    /**
     * Copies a file from source to destination
     **/
    public static boolean copyFile(File src, File dst, Long lastModifiedDate, boolean usePreKitKatCopyMethod) throws IOException, GalleryAppException {

        boolean usingStorageAccessFramework;
        
        // A global flag forces SAF for every destination; otherwise only a destination under a
        // root that needs SAF uses it.
        if(Globals.mustUseSAFForAllFiles() == true) {
            usingStorageAccessFramework = true;
        }
        else 
            usingStorageAccessFramework = useStorageAccessFramework(dst.getAbsolutePath());
        

        // The direct java.io copy runs when the caller asks for it or when the destination needs
        // no SAF; every other case creates a new document through SAF.
        if(usePreKitKatCopyMethod == true || (usingStorageAccessFramework == false)) {
            return copyFilePreKitKat(src, dst, lastModifiedDate);
        }
        else {
            return copyFileLollipop(src, dst, lastModifiedDate);
        }
    }

    /**
     * Pumps bytes from input to output in 50000-byte chunks and closes neither stream, leaving
     * that to the caller. Returns false for a null output or on any IOException, and after a
     * failure the output may already hold part of the data.
     */
    public static boolean copyFile(InputStream inputStream, OutputStream outputStream) {

        if(outputStream == null)
            return false;

        try {
            byte[] buffer = new byte[50000];
            int offset;

            while (true) {
                offset = inputStream.read(buffer);
                // read(byte[]) with a non-empty buffer returns at least one byte, or -1 at end of
                // stream, so the <= 0 test ends the loop at end of input.
                if (offset <= 0)
                    break;

                outputStream.write(buffer, 0, offset);
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Copies a file to an output stream
     **/
    public static boolean copyFile(String sourcePath, OutputStream outputStream) {

        // Opens the path as a local file and hands off to the stream copy; the finally block also
        // closes the caller's output stream, even when the source file is missing, so that stream
        // cannot be reused afterwards.
        boolean outcome = false;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream (sourcePath);
            outcome = copyFile(inputStream, outputStream);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if(inputStream != null)
                    inputStream.close();
                // outputStream is dereferenced here without a null check, so callers must pass a
                // non-null stream.
                outputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return outcome;
    }

    /**
     * Copies a file from source to destination, using a lollipop or newer device methods
     **/
    public static boolean copyFileLollipop(File src, File dst, Long lastModifiedDate) throws IOException {

        // Creates the destination as a new SAF document in its parent folder, then copies the
        // local source into it. The timestamp step runs only on success.
        boolean outcome;
        // Null when no permitted Uri covers the parent folder or document creation fails; the
        // stream copy then returns false.
        OutputStream outputStream = getSAFOutputStream(dst);

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream (src.getAbsolutePath());
        }
        catch (FileNotFoundException exD) {
            exD.printStackTrace();
            // The destination stream is already open at this point, so it is closed before
            // returning to avoid leaving the document handle open.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }

        outcome = copyFile(inputStream, outputStream);

        try {
            inputStream.close();
            if (outputStream != null) {
                // Flushes before closing so that buffered bytes reach the document provider.
                outputStream.flush();
                outputStream.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }


        // A timestamp is applied only after a successful copy, and only when the caller supplied
        // one.
        if(outcome == true && lastModifiedDate != null) {
            setLastModifiedDate(dst, lastModifiedDate);
        }

        return outcome;
    }

    /**
     * Copies a file from source to destination, using a pre-lollipop device methods
     **/
    public static boolean copyFilePreKitKat(File src, File dst, Long lastModifiedDate) throws IOException {

        // Null arguments and copying a file onto its own path are refused, because opening a
        // FileOutputStream on the source path would truncate it before it is read.
        if (src == null || dst == null)
            return false;

        if (src.getAbsolutePath().equals(dst.getAbsolutePath()))
            return false;


        InputStream in = null;
        OutputStream out = null;

        // Exceptions from opening, reading or writing propagate to the caller after the finally
        // block closes whatever was opened; only a normal finish reaches return true.
        try {
            in = new FileInputStream(src);
            // FileOutputStream creates the destination file or truncates an existing one.
            out = new FileOutputStream(dst);

            // do the file copy 50k at a time
            byte[] buffer = new byte[50000];
            int offset;

            while ( (offset = in.read(buffer)) > 0 ) {
                out.write(buffer, 0, offset);
            }
        } finally {
            if(in != null)
                in.close();
            if(out != null)
                out.close();
        }

        // Unlike the SAF copy, this step has no outcome check, since reaching here already means
        // the copy finished without an exception.
        if(lastModifiedDate != null) {
            setLastModifiedDate(dst, lastModifiedDate);
        }

        return true;
    }

    /**
     * Copies the contents of a file to an outputstream
     **/
    public static boolean copyToOutputStream(OutputStream outStream, String filePath) {
        // Each read asks for at most DEFAULT_BUFFER_SIZE bytes, so the single extra slot in b is
        // never filled. On success the output stream is closed here, so the caller gets it back
        // closed.
        int DEFAULT_BUFFER_SIZE = 50000;
        byte[] b = new byte[DEFAULT_BUFFER_SIZE+1];
        int read;

        try {
            InputStream is = new BufferedInputStream(new FileInputStream(new File(filePath)));
            // This loop stops only on -1, the end-of-file marker; a BufferedInputStream read with
            // a positive length otherwise returns at least one byte.
            while ( (read = is.read(b, 0, DEFAULT_BUFFER_SIZE)) != -1) {
                outStream.write(b, 0, read);
            }
            is.close();
            outStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Creates a .nomedia file inside a folder
     **/
    public static boolean createNoMediaFile(File dstFile) throws IOException {

            // dstFile is the folder that is to contain .nomedia, not the .nomedia file itself: the
            // SAF branch uses it as the parent document, and the direct branch appends /.nomedia
            // to it.
            boolean outcome = false;

            boolean usingStorageAccessFramework = useStorageAccessFramework(dstFile.getAbsolutePath());
            if(usingStorageAccessFramework == true) {
                // The relative path is the folder path with the root and the separator after it
                // stripped off; for example, root /storage/ABCD and folder /storage/ABCD/DCIM give
                // DCIM.
                String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(dstFile.getAbsolutePath());
                DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);

                if(persistedRootWithWriteAccess != null) {
                    Uri newUri = getUriForPath(dstFile.getAbsolutePath().substring(sdCardOrUSBroot.length() +1), sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false); //The folder itself, used as the parent for DocumentsContract.createDocument
                    if(newUri != null) {
                        // A null result counts as failure; a FileNotFoundException thrown here
                        // propagates through the declared IOException.
                        Uri result = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), newUri, "application/octet-stream", ".nomedia");
                        if(result != null)
                            outcome = true;
                    }

                }

            }
            else { //No SD permission needed
                outcome = createNomediaFilePreKitKat(dstFile.getAbsolutePath());
            }

        return outcome;
    }

    //Creates a .nomedia file inside a folder without SAF
    public static boolean createNomediaFilePreKitKat(String dstDirPath) {
        // An existing .nomedia counts as success. The boolean returned by createNewFile is
        // ignored, so only an IOException reports failure.
        File dirFile = new File(dstDirPath + "/.nomedia");
        if(!dirFile.exists()) {
            try {
                dirFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a file
     **/
    public static boolean deleteFile(File fileToDeleteFile) throws IOException {
        // With SAF forced globally, the file is deleted only as a document; otherwise its
        // MediaStore rows are removed as well, and the file is deleted directly or through SAF
        // depending on its root.
        boolean outcome;
        
        if(Globals.mustUseSAFForAllFiles() == true)
            outcome = deleteFileUsingSAF(fileToDeleteFile.getAbsolutePath());
        else 
            outcome = deleteFileAsFileAndFromMediaStore(fileToDeleteFile.getAbsolutePath());

        return outcome;
    }

    /**
     * Deletes a file directly, or with storage access framework when its root requires it
     **/
    public static boolean deleteFileAsFile(File fileToDelete) throws IOException {
        boolean outcome = false;

        if(useStorageAccessFramework(fileToDelete.getAbsolutePath()) == false) {
            outcome  = deleteFilePreKitKat(fileToDelete);
        }
        else { //Use SAF
            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(fileToDelete.getAbsolutePath());
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            // Without a persisted writable tree for that root, there is no way to address the file
            // through SAF.
            if (persistedRootWithWriteAccess == null)
                return false;

            // Builds the document Uri from the file's path relative to its removable root.
            Uri newUri = getUriForPath(fileToDelete);
            if (newUri != null) {
                try {
                    // A file that is already gone counts as deleted, both when exists() reports it
                    // missing and when the provider throws FileNotFoundException.
                    if (fileToDelete.exists())
                        outcome = DocumentsContract.deleteDocument(Globals.mApplicationContext.getContentResolver(), newUri);
                    else
                        outcome = true;
                }
                catch (FileNotFoundException e) {
                    outcome = true; //The file no longer exists
                }
                catch (IllegalArgumentException e) {
                    //outcome stays false
                }
            }
        }
        
        fileToDelete.lastModified();

        return outcome;

    }

    /**
     * Looks up a permitted document Uri for the path through FolderPermissionsHelper; if there is
     * none it returns false, otherwise it returns the provider's delete result.
     */
    public static boolean deleteFileAsFile2(File fileToDelete) throws IOException {

        Uri targetUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(fileToDelete.getAbsolutePath());

        if(targetUri == null)
            return false;

        return DocumentsContract.deleteDocument(Globals.mApplicationContext.getContentResolver(), targetUri);
    }

    /**
     * Wraps the path in a File so it can be passed to the SAF delete below.
     */
    public static boolean deleteFileUsingSAF(String filePath) throws IOException {

        File fileToDelete = new File(filePath);

        return deleteFileAsFileWithSAF(fileToDelete);
    }

    public static boolean deleteFileAsFileWithSAF(File fileToDelete) throws IOException {

        // Uses the file-path lookup of FolderPermissionsHelper and returns whatever deleteDocument
        // reports.
        Uri targetUri = FolderPermissionsHelper.getUriWithPermissionForFilePath(fileToDelete.getAbsolutePath());

        return DocumentsContract.deleteDocument(Globals.mApplicationContext.getContentResolver(), targetUri);
    }

    /**
     * Deletes a folder
     **/
    public static boolean deleteFolder(String folderPath) {
        // File.delete removes a folder only when it is empty, so a non-empty folder on the direct
        // route returns false.
        boolean outcome = false;


        if(useStorageAccessFramework(folderPath) == false) {
            File fileToDelete = new File(folderPath);
            fileToDelete.list();
            outcome = fileToDelete.delete();
        }
        else { //Uses Storage Access Framework
            // On SAF roots, this branch only checks that a permitted tree and a document Uri can
            // be resolved, and returns false early when either cannot.
            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(folderPath);
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            if(persistedRootWithWriteAccess == null)
                return false;

            Uri newUri = getUriForPath(folderPath.substring(sdCardOrUSBroot.length() + 1), sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false);
            if(newUri == null)
                return false;

            //The folder is not deleted through SAF, outcome stays false
        }

        return outcome;
    }

    /**
     * Deletes a file as a file and from media store
     **/
    public static boolean deleteFileAsFileAndFromMediaStore(String fileToDeleteFromPath) throws IOException {
        // Removes every MediaStore row whose DATA column equals the path, from each image and
        // video content Uri that CommonFunctions.getContentUris supplies, then deletes the file
        // itself.
        boolean outcome = false;

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        ArrayList<Uri> videoUris = new ArrayList<Uri>();
        CommonFunctions.getContentUris(imageUris, videoUris);

        // Row counts are summed across all of the returned content Uris, so a match in any of them
        // is seen.
        int imageResult = 0;
        for(Uri imageUri : imageUris) {
            imageResult += Globals.mApplicationContext.getContentResolver().delete(imageUri, MediaStore.MediaColumns.DATA + " = ?", new String[]{fileToDeleteFromPath});
        }

        int videoResult = 0;
        for(Uri videoUri : videoUris) {
            videoResult += Globals.mApplicationContext.getContentResolver().delete(videoUri, MediaStore.MediaColumns.DATA + " = ?", new String[]{fileToDeleteFromPath});
        }

        // The file deletion runs even when no MediaStore rows matched.
        outcome = deleteFileAsFile(new File(fileToDeleteFromPath));

        // The result is true if either a row or the file was removed; for example, imageResult 1
        // with a failed file delete still returns true.
        if(imageResult !=0 || videoResult !=0 || outcome == true)
            outcome = true;

        return outcome;
    }

    /**
     * Deletes a file directly, without SAF
     **/
    public static boolean deleteFilePreKitKat(File fileToDelete) {
        // File.delete returns false for a missing file or a non-empty folder.
        boolean outcome = fileToDelete.delete();

        return outcome;
    }

    //Renames a file, using SAF when the target's root requires it
    public static boolean rename(File fileToRenameFile, File toFileFile) {

        // The SAF decision is made on the target path, but the source path is cut using the
        // target's root length, so source and target must share the same removable root.
        if(useStorageAccessFramework(toFileFile.getAbsolutePath()) == false) {
            return fileToRenameFile.renameTo(toFileFile);
        }
        else { //Needs SAF
            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(toFileFile.getAbsolutePath());
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            if(persistedRootWithWriteAccess == null)
                return false;

            Uri uriOfFileToRename = getUriForPath(fileToRenameFile.getAbsolutePath().substring(sdCardOrUSBroot.length() +1), sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false);
            if(uriOfFileToRename!=null) {

                try {
                    // Only the target's name is used; renameDocument renames the document in
                    // place, so a target in a different folder does not move the file.
                    Uri newUri = DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(), uriOfFileToRename, toFileFile.getName());
                    return (newUri != null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    }

    //Renames a folder, using SAF when the target's root requires it
    public static boolean renameFolder(File folderToRenameFile, File toFolderFile) {

        // Follows the same rules as rename: the SAF choice is made on the target path, and the
        // source path must sit under the same removable root.
        if(useStorageAccessFramework(toFolderFile.getAbsolutePath()) == false) {
            return folderToRenameFile.renameTo(toFolderFile);
        }
        else { //Needs SAF
            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(toFolderFile.getAbsolutePath());
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            if(persistedRootWithWriteAccess == null)
                return false;

            Uri uriOfFileToRename = getUriForPath(folderToRenameFile.getAbsolutePath().substring(sdCardOrUSBroot.length() +1), sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false);
            if(uriOfFileToRename!=null) {

                try {
                    // Like rename, this changes only the folder's display name in its current
                    // parent.
                    Uri newUri = DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(), uriOfFileToRename, toFolderFile.getName());
                    return (newUri != null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (SQLiteConstraintException e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * Checks which storage root the file is located on. The date itself is not changed.
     **/
    public static void setLastModifiedDate(File dirFile, long lastModifiedDateMillis) {

        // Both root checks require a non-empty root, because every path starts with an empty
        // string and would otherwise match.
        String internalStorageRoot = StorageUtils.getInternalStorageRoot();
        String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(dirFile.getAbsolutePath());

        if(internalStorageRoot != null && internalStorageRoot.equals("") == false && dirFile.getAbsolutePath().startsWith(internalStorageRoot)) { //Internal storage located folder
        }
        else if(sdCardOrUSBroot != null && sdCardOrUSBroot.equals("") == false && dirFile.getAbsolutePath().startsWith(sdCardOrUSBroot)) { //SDCard or USB base folder
        }
    }

    //For Touch command
    public static String getLastModifiedDateForTouch(long lastModifiedMillis) {
        // Formats the milliseconds in the device's default time zone as year, month and day, a
        // dot, then hour, minute and second, with each field zero-padded to a fixed width.
        Date mDate = new Date(lastModifiedMillis);
        Calendar mCal = Calendar.getInstance();
        mCal.setTime(mDate);

        int mYear = mCal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added; for example, month 0 is written as 01.
        int mMonth = mCal.get(Calendar.MONTH) + 1;
        int mDay = mCal.get(Calendar.DAY_OF_MONTH);

        // Years below 1000 get 1900 added; for example, a year of 99 becomes 1999.
        if (mYear < 1000)
            mYear += 1900;

        // HOUR_OF_DAY is the 24-hour value, so 2 PM gives 14.
        int mHour = mCal.get(Calendar.HOUR_OF_DAY);
        int mMin = mCal.get(Calendar.MINUTE);
        int mSec = mCal.get(Calendar.SECOND);

        // The "0000" pattern pads the year to at least four digits, and "00" pads the other fields
        // to two; for example, 7 minutes becomes 07.
        DecimalFormat yearDf = new DecimalFormat("0000");
        DecimalFormat twoPlacedf = new DecimalFormat("00");

        String datePart = yearDf.format(mYear) + twoPlacedf.format(mMonth) + twoPlacedf.format(mDay);
        String timePart = twoPlacedf.format(mHour) + twoPlacedf.format(mMin) + twoPlacedf.format(mSec);

        String touchDate = datePart + "." + timePart;
        return touchDate;

    }

    /**
     * Creates a folder
     **/
    public static String mkdir(String parentFolderPath, String newFolderName) {

        // A parent given as a custom Uri string goes to the document-based creator, which returns
        // a Uri string; a plain path goes to mkdirs, which returns a filesystem path.
        boolean isCustomURI = CommonFunctions.isFromCustomUri(parentFolderPath);

        if(isCustomURI)
            return mkdirFromCustomUri(parentFolderPath, newFolderName);

        return mkdirs(parentFolderPath, newFolderName);
    }

    //Create folder from a custom Uri. This function should only be called at first depth of folders and not recursively
    //returns null if failed or returns the Uri of the created folder
    public static String mkdirFromCustomUri(String parentFolderPath, String newFolderName) {

        // The parent string is parsed back into a Uri, and a child can be created only if
        // FolderPermissionsHelper maps it to a permitted Uri.
        Uri rootUri = Uri.parse(parentFolderPath);

        Uri folderToUri = FolderPermissionsHelper.getUriWithPermissionForUri(rootUri);

        if(folderToUri == null) //Permission for Uri not yet acquired
            return null;

        Uri newUri = null;
        try {
            newUri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), folderToUri, DocumentsContract.Document.MIME_TYPE_DIR, newFolderName);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        if(newUri == null)
            return null;

        // Returns the new folder's Uri as a string, not a filesystem path.
        return newUri.toString();
    }

    //Create folder using SAF
    //returns null if failed or returns the Uri of the created folder
    public static String mkdirPostLollipop(String parentFolderPath, String newFolderName) {

        // Wrapping the joined path in a File normalizes it, so its getParent value serves as the
        // folder whose permitted Uri receives the new child.
        String newPath = joinParentPathAndFolderName(parentFolderPath, newFolderName);

        Uri folderToUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(new File(newPath).getParent());

        if(folderToUri == null) //Permission for folder not yet acquired
            return null;

        Uri newUri = null;
        try {
            // The directory MIME type makes createDocument create a folder rather than a file.
            newUri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), folderToUri, DocumentsContract.Document.MIME_TYPE_DIR, newFolderName);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        if(newUri == null)
            return null;

        return newUri.toString();
    }

    //Create folder without SAF
    //returns null if failed or returns the path of the created folder
    public static String mkdirPreKitKat(File newFolderFile) {
        // mkdir creates a single level and returns false if the folder already exists or its
        // parent is missing.
        if(newFolderFile.mkdir()) {
            return newFolderFile.getAbsolutePath();
        }

        return null;
    }

    /**
     * Creates a folder and its parents if they are missing. Only one folder at a time.
     * Note the single level folder creation because of SAF
     */
    public static String mkdirs(String parentFolder, String newFolderName) { //Can only create a directory one level at a time when SD needs a permission to be acquired

        // The SAF check uses the full new path, so the root of the folder being created decides
        // the route.
        if(FileUtils.useStorageAccessFramework(joinParentPathAndFolderName(parentFolder, newFolderName)) == true)
            return mkdirsPostLollipop(parentFolder, newFolderName);

        String newFolderPath = joinParentPathAndFolderName(parentFolder, newFolderName);
        File newFolderFile = new File(newFolderPath);
        // File.mkdirs also creates missing parents, but returns false when the folder already
        // exists, which gives null here.
        if(newFolderFile.mkdirs()) {
            return newFolderPath;
        }

        return null;
    }

    //Creates a folder and its parents using SAF
    //returns null if failed or returns the path of the created folder
    public static String mkdirsPostLollipop(String parentFolder, String newFolderName) {

        // Walks up until it finds an existing ancestor, then creates each missing level on the way
        // back down with one createDocument per level; for example, for /root/A/B with only /root
        // present, it creates A first and then B.
        String newFolderPath = joinParentPathAndFolderName(parentFolder, newFolderName);
        File newFolderFile = new File(newFolderPath);

        // An already existing folder is reported as success, unlike in mkdirs.
        if(newFolderFile.exists())
            return newFolderPath;

        File parentFolderFile = newFolderFile.getParentFile();
        // getParentFile returns null only at the top of the path, where nothing more can be
        // created.
        if(parentFolderFile == null) //Root reached
            return null;

        if(parentFolderFile.exists()) { //Parent folder already exists
            // On success this returns the filesystem path, not the Uri string that
            // mkdirPostLollipop gives back.
            String outcomePath = mkdirPostLollipop(parentFolder, newFolderName);
            if(outcomePath != null)
                return newFolderPath;
            else
                return null;
        }
        else { //Parent folder needs to be created first, using a recursive call
            // Recursion first ensures the whole parent chain exists; a failure at any level makes
            // every caller up the chain return null.
            String outcomePath = mkdirsPostLollipop(parentFolderFile.getParent(), parentFolderFile.getName());
            if(outcomePath != null) {
                outcomePath = mkdirPostLollipop(parentFolder, newFolderName);
                if (outcomePath != null) {
                    return newFolderPath;
                }
                else {
                    return null;
                }
            }

        }

        return null;
    }

    /**
     * Moves a file from src to dst
     **/
    public static boolean moveFile(UniversalFile src, UniversalFile dst) throws IOException, GalleryAppException {

        // On Android N or later, a move within one removable root is tried first as a SAF
        // moveDocument; if that fails or the source is missing, renameTo on the wrappers is tried
        // instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && isSameRootUsbOrSDCard(src, dst)) {
            boolean moveOnSDOrUSB = false;

            if(src.exists()) {
                moveOnSDOrUSB = moveFileOnSDCardOrUsb(src, dst);
            }
            if(moveOnSDOrUSB == true)
                return true;

            //continue else
        }

        return src.renameTo(dst);
    }

    public static boolean moveFile(File src, File dst, Long lastModifiedDate) throws IOException, GalleryAppException {

        boolean outcome = false;

        boolean usingStorageAccessFramework;
        
        // Uses the same routing rule as copyFile: a global flag forces SAF, otherwise the
        // destination's root decides.
        if(Globals.mustUseSAFForAllFiles() == true) 
            usingStorageAccessFramework = true;
        else
            usingStorageAccessFramework = useStorageAccessFramework(dst.getAbsolutePath());
        

        if(usingStorageAccessFramework == true) {
            // The SAF branch does not apply lastModifiedDate.
            outcome = moveFileWithSAF(src, dst);
        }
        else {
            outcome = moveFileOld(src, dst, lastModifiedDate);
        }

        return outcome;
    }

    public static boolean moveFileOld(File src, File dst, Long lastModifiedDate) throws IOException, GalleryAppException {
        // renameTo may fail when source and target are on different filesystems, and then false is
        // returned without touching the timestamp.
        boolean wasSuccessful = src.renameTo(dst);

        if(wasSuccessful == true && lastModifiedDate != null) {
            setLastModifiedDate(dst, lastModifiedDate);
        }

        return wasSuccessful;

    }

    //Moves a file on SDCard or USB
    public static boolean moveFileOnSDCardOrUsb(UniversalFile src, UniversalFile dst) {
        boolean success = false;

        // Guarded by API 24 (N) because DocumentsContract.moveDocument was added in that level; on
        // older devices, or when the destination needs no SAF, this returns false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && useStorageAccessFramework(dst.getAbsolutePath()) == true) {
            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(dst.getAbsolutePath());
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            if(persistedRootWithWriteAccess == null)
                return false;

            // Both relative paths are cut using the destination's root length, which depends on
            // src being on that same root, as moveFile checks with isSameRootUsbOrSDCard.
            String srcRelativePath = src.getAbsolutePath().substring(sdCardOrUSBroot.length() + 1);
            String dstRelativePath = dst.getAbsolutePath().substring(sdCardOrUSBroot.length() + 1);

            Uri sourceFileUri = getUriForPath(srcRelativePath, sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false);
            // The true flag trims the last path segment, so these two Uris name the source's
            // parent folder and the target's parent folder.
            Uri sourceParentFolderUri = getUriForPath(srcRelativePath, sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), true);
            Uri targetParentFolderUri = getUriForPath(dstRelativePath, sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), true);
            if(sourceFileUri == null)
                return false;

            try {
                // moveDocument keeps the source name, so a target with a different name needs a
                // second renameDocument call on the moved document.
                Uri newUri = DocumentsContract.moveDocument(Globals.mApplicationContext.getContentResolver(), sourceFileUri, sourceParentFolderUri, targetParentFolderUri);

                String dstFileName = dst.getName();
                String srcFileName = src.getName();

                if(newUri != null) {

                    if (srcFileName.equals(dstFileName) == false) { //File was renamed as well
                        newUri = DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(), newUri, dstFileName);
                    }
                }

                // A null result from either the move or the rename leaves success false.
                if(newUri != null)
                    success = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IllegalStateException ei) {
                ei.printStackTrace();
                return false;
            } catch (IllegalArgumentException ea) {
                ea.printStackTrace();
                return false;
            }
        }


        return success;
    }

    /**
     * Moves a file with storage access framework to the target folder
     **/
    public static boolean moveFileWithSAF(File src, File dst) {
        // All three Uris come from the folder lookup of FolderPermissionsHelper, including the Uri
        // of the source file itself.
        boolean outcome = false;

        String srcParentFolderPath = src.getParent();
        String dstParentFolderPath = dst.getParent();

        Uri sourceFileUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(src.getAbsolutePath());
        Uri sourceParentFolderUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(srcParentFolderPath);
        Uri targetParentFolderUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(dstParentFolderPath);

        try {
            Uri newUri = DocumentsContract.moveDocument(Globals.mApplicationContext.getContentResolver(), sourceFileUri, sourceParentFolderUri, targetParentFolderUri);

            String dstFileName = dst.getName();
            String srcFileName = src.getName();

            // A rename is attempted only after a successful move, and only when the file name
            // differs between source and target.
            if(newUri != null && srcFileName.equals(dstFileName) == false) //File was renamed as well
                newUri = DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(), newUri, dstFileName);

            if(newUri != null)
                outcome = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException ei) {
            ei.printStackTrace();
            return false;
        } catch (IllegalArgumentException ea) {
            ea.printStackTrace();
            return false;
        }

        return outcome;
    }

    /**
     * Moves a file, or copies it and deletes the source if moving fails
     **/
    public static boolean moveOrCopyAndDeleteFile(UniversalFile src, UniversalFile dst) throws IOException, GalleryAppException {
        // Falls back to copying when the move fails, and deletes the source only after the copy
        // succeeds.
        boolean outcome = false;

        outcome = moveFile(src, dst);
        if(outcome == false) { //Try copying instead
            outcome = copyFile(src, dst);
            if(outcome == true) {
                src.delete();
            }
        }

        return outcome;
    }

    /**
     * True only when the path lies on a root that needs SAF and no persisted writable tree for
     * that root exists yet.
     */
    public static boolean needShowStorageAccessFrameworkForSDCardPicker(String selectedFolderPath) {
        boolean result = false;

        result = useStorageAccessFramework(selectedFolderPath);

        if(result == true) { //No need to prompt if full permission on the SDCard or USB was already granted

            String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(selectedFolderPath);
            DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
            if(persistedRootWithWriteAccess != null) {
                return false;
            }
        }

        return result;
    }

    public static DocumentFile findFile(String name, String folderRelativePath, DocumentFile parentFolder) {
        // Searches only the direct children of parentFolder, by display name.
        return parentFolder.findFile(name);
    }

    public static String joinParentPathAndFolderName(String parentFolder, String newFolderName) {
        // Joins the parts with a single slash without checking for one already present, so a
        // parent ending in / produces a double slash.
        String newFolderPath = parentFolder + "/" + newFolderName;
        return newFolderPath;
    }

    //Uses the SD Card or USB Card to see if it's the same one that the Uri is pointing to. Returns false if either is null
    public static boolean isSameRootUsbOrSDCard(UniversalFile uri1, UniversalFile uri2) {

        // Both arguments must be UniversalLocalFile instances; null or any other type returns
        // false.
        if(uri1 == null || uri2 == null || (uri1 instanceof UniversalLocalFile == false) || (uri2 instanceof UniversalLocalFile == false))
            return false;

        ArrayList<String> sdAndUsbRemoveableRoots = StorageUtils.getSDAndUSBCardRoots(null);

        // Returns true as soon as one removable root prefixes both paths; if no root does, or the
        // list is empty, it returns false.
        for(String sdOrUsbRoot : sdAndUsbRemoveableRoots) {
            if(uri1.getAbsolutePath().startsWith(sdOrUsbRoot) && uri2.getAbsolutePath().startsWith(sdOrUsbRoot)) {
                return true;
            }
        }

        return false;
    }

    public static boolean uriAndFileEquals(Context context, Uri uri, File file) {
        // Compares only the tree's display name with the File's last path segment, so two folders
        // with the same name on different roots match.
        DocumentFile uriFileDoc = DocumentFile.fromTreeUri(context, uri);

        if(file.getName().equals(uriFileDoc.getName()) == true) {
            return true;    //May need to compare full paths here, not just the filename.
                            //There may be some duplication from the SDCARD root, if both
                            //the Uri and the the File are pointing in the same place.
        }

        return false;
    }

    public static DocumentFile getPersistedDocumentFileWithWritePermission(String folderWithFullPermissionPath) {


        // Returns a tree DocumentFile for the first persisted grant that matches the folder, or
        // null when none does.
        Uri persistedWithReadAndWriteAccess = getPersistedUriWithWritePermission(folderWithFullPermissionPath);

        if(persistedWithReadAndWriteAccess != null) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(Globals.mApplicationContext, persistedWithReadAndWriteAccess);
            return documentFile;
        }

        return null;
    }

    /**
     * Builds a document Uri inside the tree by appending relativePath to the tree's document id;
     * with onlyStoreParentPath the last segment is dropped, so DCIM/Camera/a.jpg becomes
     * DCIM/Camera, and a single-segment path becomes empty, which addresses the tree root itself.
     */
    public static Uri getUriForPath(String subFolderKey, String rootFolder, Uri rootFolderUri, boolean onlyStoreParentPath) {
        Uri filePathUri = null;

        String relativePath = subFolderKey;
        if (onlyStoreParentPath == true) { //Get only the parent. e.g. /DCIM/Camera
            relativePath = substringBeforeLast(relativePath, "/");
        }


        // No separator is inserted between the document id and the relative path; they are
        // concatenated as they are.
        String documentId = DocumentsContract.getTreeDocumentId(rootFolderUri);

        // The tree Uri is rebuilt under the fixed external storage provider authority, so the
        // result targets that provider whatever authority rootFolderUri has.
        filePathUri = DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId), documentId + relativePath);

        return filePathUri;
    }

    //Returns the part before the last separator, or an empty string if there is none
    private static String substringBeforeLast(String str, String separator) {
        // For example, a/b/c gives a/b.
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(0, pos);
    }

    public static Uri getUriForPath(File fileWithFullPath) {
        // Returns null when the path is not on a removable root or no persisted writable tree
        // covers that root.
        String key = fileWithFullPath.getAbsolutePath();

        String sdCardOrUSBroot = StorageUtils.getSDCardOrUSBRoot(fileWithFullPath.getAbsolutePath());
        if(sdCardOrUSBroot == null)
            return null;

        DocumentFile persistedRootWithWriteAccess = getPersistedDocumentFileWithWritePermission(sdCardOrUSBroot);
        if(persistedRootWithWriteAccess != null) {
            Uri newUri = getUriForPath(key.substring(sdCardOrUSBroot.length() +1), sdCardOrUSBroot, persistedRootWithWriteAccess.getUri(), false);
            return newUri;
        }
        return null;
    }

    public static Uri getPersistedUriWithWritePermission(String folderWithFullPermissionPath) {
        // Only persisted grants with both read and write access are considered, and the first
        // whose tree name matches the folder's name is used.
        List<UriPermission> perms = Globals.mApplicationContext.getContentResolver().getPersistedUriPermissions();

        File folderToCheckPermissionFile = new File(folderWithFullPermissionPath);

        for (UriPermission perm : perms) {
            // Long.MIN_VALUE is the value of UriPermission.INVALID_TIME, so grants without a valid
            // persisted time are skipped.
            if (Long.MIN_VALUE != perm.getPersistedTime() && perm.isWritePermission() == true && perm.isReadPermission() == true && uriAndFileEquals(Globals.mApplicationContext, perm.getUri(), folderToCheckPermissionFile)) {
                return perm.getUri();    //Get first one
            }
        }
        return null;
    }

    //SD Card from Lollipop and above
    //Uses SAF
    public static OutputStream getSAFOutputStream(File dstFile) throws IOException {

        // Creates a new document named after dstFile in its parent folder and opens it for
        // writing; the caller owns the returned stream and must close it. Returns null when the
        // parent has no permitted Uri, creation returns null, or opening fails.
        Uri parentFolderUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(dstFile.getParent());
        if(parentFolderUri == null)
            return null;

        Uri newFileUri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), parentFolderUri, "application/octet-stream", dstFile.getName());
        if(newFileUri == null)
            return null;

        OutputStream fileOutputStream = null;
        try {
            fileOutputStream = Globals.mApplicationContext.getContentResolver().openOutputStream(newFileUri);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception ex) {
            throw (ex);
        }

        return fileOutputStream;
    }


    public static boolean useStorageAccessFramework(String folderKey) {

        // A path needs SAF when it starts with any root in this list; a null list or a null path
        // gives false.
        ArrayList<String> sdCardOrUSBrootPaths = StorageUtils.getRootsThatNeedStorageAccessFramework();

        if(sdCardOrUSBrootPaths == null)
            return false;

        for(String sdOrUsbPath : sdCardOrUSBrootPaths) {
            if (folderKey != null && folderKey.startsWith(sdOrUsbPath) == true) {
                return true;
            }
        }

        return false;
    }
}
