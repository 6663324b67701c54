/*
 * Builds folder and image lists from folder trees the user granted through the Storage Access
 * Framework. loadDataRecursively walks a tree depth-first for the scanner and keeps a folder only
 * when it holds media, while loadOneFolderData lists one level for browsing. Both read a folder
 * through queryChildren, which asks DocumentsContract for the child documents under the granted
 * tree and turns each row into a ChildDocument. ChildDocument then builds the custom paths and
 * image items. Call init on an instance first, so that folders already listed are skipped.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.fragment.app.FragmentActivity;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.services.FolderScannerService;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Lists folders reached through SAF tree grants. Paths follow the app's custom-URI form: a folder
 * or file is its tree URI with "%2F" and the encoded name appended per level, as UniversalSAFFile
 * and FolderPermissionsHelper expect. Children are read with DocumentsContract through the
 * granted document URI.
 */
public class StorageAccessFrameworkManager {
    private static final List<String> COMMON_NOT_WANTED_FOLDERS = Arrays.asList("Android", ".thumbnails");
    /**
     * queryChildren reads the cursor by position, so this order must match the indexes 0 to 4 used
     * there.
     */
    private static final String[] CHILD_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

    /**
     * Folder paths already collected; those folders and their subtrees are not scanned again.
     */
    private HashSet<String> mKnownFolderPaths = new HashSet<>();

    /**
     * The folder name is the text after the last "%2F", or after "%3A" for a volume's top folder;
     * a whole volume gives its id. It is still encoded.
     */
    public static String getFolderNameFromPath(String folderPath) {
        // For "…/vol%3APics%2FTrip" the name is "Trip", and for "…/vol%3APics" it is "Pics". For
        // "…/vol%3A" the text after "%3A" is empty, so the volume id "vol" between the last '/'
        // and "%3A" is used.
        int nameStart = folderPath.lastIndexOf("%2F");
        if (nameStart < 0)
            nameStart = folderPath.lastIndexOf("%3A");
        String name = folderPath.substring(nameStart + 3);
        if (name.isEmpty())
            name = folderPath.substring(folderPath.lastIndexOf('/') + 1, nameStart);
        return name;
    }

    public void init(ArrayList<FolderAdapterItem> existingFolders) {
        // Paths only accumulate; a second init adds to the set without clearing it.
        for (FolderAdapterItem folder : existingFolders)
            mKnownFolderPaths.add(folder.mFolderPath);
    }

    /**
     * Adds a folder item for this folder when it holds media, then walks its subfolders. With
     * Globals.followNomediaFile a folder holding ".nomedia" is skipped with its subtree; otherwise
     * it and its subfolders are marked hidden.
     */
    public void loadDataRecursively(FolderScannerService service, Uri folderUri, Uri uriWithPermission, String documentId,
                                    String name, ArrayList<FolderAdapterItem> folderItems, boolean isHidden,
                                    boolean ignoreCommonNotWantedFolders, boolean ignoreFilesStartingWithDot) {
        String folderPath = folderUri.toString();
        // Only paths given to init are in the set; folders found by this walk are not added to it.
        if (mKnownFolderPaths.contains(folderPath))
            return;

        ArrayList<ChildDocument> children = queryChildren(service, uriWithPermission, documentId);
        if (containsNomediaFile(children)) {
            if (Globals.followNomediaFile)
                return;
            // isHidden is passed down in the recursive call, so every subfolder of this one is
            // marked hidden too.
            isHidden = true;
        }

        // The name and the shown path are decoded from the folder's URI, like every custom-URI
        // folder's.
        FolderAdapterItem folder = new FolderAdapterItem(folderPath);
        folder.mDisplayPath = FolderPermissionsHelper.decodePath(FolderPermissionsHelper.getDisplayNameAndPathFromUri(folderUri).path);
        folder.mStorageLocationType = Globals.StorageLocationType.CUSTOM_LOCATION;
        folder.mIsHidden = isHidden;

        for (ChildDocument child : children) {
            // The .nomedia check already ran on the full list, so skipping dot files here does not
            // hide that file from it.
            if (ignoreFilesStartingWithDot && child.name.startsWith("."))
                continue;

            if (child.isFolder) {
                if (ignoreCommonNotWantedFolders && COMMON_NOT_WANTED_FOLDERS.contains(child.name))
                    continue;
                // The child's path appends its encoded name to this folder's path. Its document
                // URI is built from uriWithPermission so the tree grant reaches it, and each level
                // costs one more query.
                loadDataRecursively(service, Uri.parse(child.getPath(folderPath)), DocumentsContract.buildDocumentUriUsingTree(uriWithPermission, child.documentId),
                        child.documentId, child.name, folderItems, isHidden, ignoreCommonNotWantedFolders, ignoreFilesStartingWithDot);
            } else if (CommonFunctions.getFileType(child.name) != 0) {
                folder.mImages.add(child.toImageItem(folderPath));
            }
        }

        // The folder is added after its subfolders, so in folderItems a subfolder comes before its
        // parent. A folder holding only subfolders is not added, though its subfolders can be.
        if (folder.mImages.size() > 0)
            folderItems.add(folder);
    }

    /**
     * Lists one folder for the explorer: its subfolders (those holding ".nomedia" only when
     * Globals.followNomediaFile is off) and its media files.
     */
    public void loadOneFolderData(FragmentActivity activity, String path, Uri uriWithPermission, String documentId, String name,
                                  ArrayList<FolderAdapterItem> folders, ArrayList<ImageAdapterItem> images, boolean ignoreFilesStartingWithDot) {
        for (ChildDocument child : queryChildren(activity, uriWithPermission, documentId)) {
            if (ignoreFilesStartingWithDot && child.name.startsWith("."))
                continue;

            if (child.isFolder) {
                // With the setting on, each subfolder costs one more query; with it off, a folder
                // holding .nomedia is listed like any other.
                if (Globals.followNomediaFile && containsNomediaFile(queryChildren(activity, uriWithPermission, child.documentId)))
                    continue;
                // Only the path and location type are set here, not the display path or images.
                FolderAdapterItem folder = new FolderAdapterItem(child.getPath(path));
                folder.mStorageLocationType = Globals.StorageLocationType.CUSTOM_LOCATION;
                folders.add(folder);
            } else if (CommonFunctions.getFileType(child.name) != 0) {
                images.add(child.toImageItem(path));
            }
        }
    }

    private static boolean containsNomediaFile(ArrayList<ChildDocument> children) {
        for (ChildDocument child : children) {
            if (!child.isFolder && child.name.equals(".nomedia"))
                return true;
        }
        return false;
    }

    /**
     * An unreadable folder (no provider, revoked grant) gives an empty list.
     */
    private static ArrayList<ChildDocument> queryChildren(Context context, Uri uriWithPermission, String documentId) {
        // Failures return this empty list, so an unreadable folder looks empty and the scan adds
        // nothing for it.
        ArrayList<ChildDocument> children = new ArrayList<>();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uriWithPermission, documentId);

        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(childrenUri, CHILD_COLUMNS, null, null, null, null);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return children;
        }
        if (cursor == null)
            return children;

        try {
            while (cursor.moveToNext()) {
                ChildDocument child = new ChildDocument();
                child.documentId = cursor.getString(0);
                child.name = cursor.getString(1);
                // A child is a folder only by this MIME type; every other type counts as a file.
                child.isFolder = Document.MIME_TYPE_DIR.equals(cursor.getString(2));
                child.lastModified = cursor.getLong(3);
                child.size = cursor.getLong(4);
                child.uri = DocumentsContract.buildDocumentUriUsingTree(uriWithPermission, child.documentId);
                children.add(child);
            }
        } finally {
            cursor.close();
        }
        return children;
    }

    private static class ChildDocument {
        String documentId;
        String name;
        boolean isFolder;
        long lastModified;
        long size;
        Uri uri;

        String getPath(String parentPath) {
            // Uri.encode escapes the name, so "My Pics" becomes "%2FMy%20Pics" after the parent
            // path.
            return parentPath + "%2F" + Uri.encode(name);
        }

        ImageAdapterItem toImageItem(String folderPath) {
            ImageAdapterItem item = new ImageAdapterItem();
            item.imageName = name;
            item.folderPath = folderPath;
            item.imagePath = getPath(folderPath);
            item.uri = uri;
            item.documentId = documentId;
            item.isFromCustomUri = true;
            item.isVideo = CommonFunctions.getFileType(name) == 2 ? 1 : 0;
            item.lastModificationDate = lastModified;
            item.size = size;
            item.storageLocationType = Globals.StorageLocationType.CUSTOM_LOCATION;
            return item;
        }
    }
}
