/*
 * Works out which folders of a set of paths or document-tree URIs are covered by the app's
 * persisted read-and-write URI grants, and opens SetFolderPermissionsActivity when some are not.
 * Input paths are first reduced to unique parent folders, wrapped in FolderItem, and passed to
 * fillPermissions, which sets each item's flag and grant from the application ContentResolver. The
 * counting, "first missing" and dialog helpers only read those flags afterwards. Other methods
 * build tree and document URIs from a storage id such as "primary:" plus a relative path. The
 * always-writable folder lists are static, filled on first use and shared by all callers.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.contentProvider.MyFileProvider;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FolderPermissionsHelper {

    /**
     * Display the activity to allow the user to manage permissions for the provided paths, if some of their folders are missing permissions.
     *
     * @param uniquePaths List of paths to check
     * @param context Context to use
     * @param launcher Launcher to use (the result needs to be handled)
     * @return true if the activity was display, false otherwise
     */
    public static boolean checkFilesPermissionsAndShowDialogIfNeeded(@NonNull final ArrayList<String> uniquePaths, @NonNull Context context, @NonNull ActivityResultLauncher<Intent> launcher) {
        // Passing false means always-writable folders are not counted as granted here, so only
        // real persisted grants satisfy the check.
        return checkFilesPermissionsAndShowDialogIfNeeded(uniquePaths, context, launcher, false);
    }

    public static boolean checkFilesPermissionsAndShowDialogIfNeeded(@NonNull final ArrayList<String> uniquePaths, @NonNull Context context, @NonNull ActivityResultLauncher<Intent> launcher, boolean useAlwaysWritableFolders) {
        // Paths are reduced to parent folders first, so several files in one folder count as a
        // single missing folder.
        final ArrayList<FolderItem> fileParentFolders = getUniqueFolders(uniquePaths);
        if (getNumFoldersWithoutPermissions(fileParentFolders, useAlwaysWritableFolders) > 0) {
            // The activity receives the folder list, not the original file paths, and the flag
            // tells it how to judge always-writable folders.
            ArrayList<String> uniqueFoldersAsStringArray = getUniqueFoldersAsStringArray(uniquePaths);
            try {
                Intent intent = new Intent(context, SetFolderPermissionsActivity.class);
                intent.putStringArrayListExtra("uniquePaths", uniqueFoldersAsStringArray);
                intent.putExtra("includeAlwaysWritableFolders", useAlwaysWritableFolders);
                // The activity's answer comes back through the caller's launcher, so the caller
                // must have registered it and must handle the result.
                launcher.launch(intent);
            } catch (Exception ex) {
                // Stores the list size in the debug data and the crash report before the same
                // exception is rethrown to the caller.
                Globals.mExtendedDebugData = "numItems = " + uniqueFoldersAsStringArray.size();
                FirebaseCrashlytics.getInstance().setCustomKey("numItems", uniqueFoldersAsStringArray.size());
                throw ex;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param uniquePaths   Array of paths you want to check. Files and folder paths are accepted
     * @return true if the activity was displayed, false otherwise
     */
    public static boolean checkFoldersPermissions(@NonNull final ArrayList<String> uniquePaths, Context p_Context) {
        // Unlike the launcher variant, each path is wrapped as given rather than reduced to its
        // parent folder, and the one-argument count treats always-writable folders as granted.
        ArrayList<FolderItem> folderItems = new ArrayList<FolderItem>();
        for (String onePath : uniquePaths) {
            folderItems.add(new FolderItem(onePath));
        }

        if (getNumFoldersWithoutPermissions(folderItems) > 0) {
            try {
                Intent intentSetFolderPermissionsActivity = new Intent(p_Context, SetFolderPermissionsActivity.class);
                intentSetFolderPermissionsActivity.putStringArrayListExtra("uniquePaths", uniquePaths);
                // Started without a result callback, so the caller is not told what the user
                // chose.
                p_Context.startActivity(intentSetFolderPermissionsActivity);
            } catch (Exception ex) {
                Globals.mExtendedDebugData = "numItems = " + uniquePaths.size();
                FirebaseCrashlytics.getInstance().setCustomKey("numItems", uniquePaths.size());
                throw ex;
            }
            return true;
        } else {
            return false;
        }
    }

    public static String decodePath(String p_EncodedPath) {
        // The encoded slash and colon are replaced first, then URLDecoder handles any other
        // escapes; for example "primary%3ADCIM%2FCamera" becomes "primary:DCIM/Camera". URLDecoder
        // also turns '+' into a space.
        String result = p_EncodedPath.replace("%2F", "/");
        result = result.replace("%3A", ":");
        try {
            result = URLDecoder.decode(result, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException ex)
        {
        }

        return result;
    }

    public static ArrayList<FolderPermissionsHelper.FolderItem> getUniqueFolders(@NonNull ArrayList<String> p_Files) {
        ArrayList<String> fileParentFolders = getUniqueFoldersAsStringArray(p_Files);
        ArrayList<FolderPermissionsHelper.FolderItem> fileParentFoldersList = new ArrayList<FolderItem>();
        for (String oneFolder : fileParentFolders) {
            fileParentFoldersList.add(new FolderPermissionsHelper.FolderItem(oneFolder));
        }

        return fileParentFoldersList;
    }

    /**
     * Output keeps first-seen order with no duplicates, using a linear contains check per path.
     */
    public static ArrayList<String> getUniqueFoldersAsStringArray(@NonNull ArrayList<String> p_Files) {
        ArrayList<String> result = new ArrayList<>();

        for (String onePath : p_Files) {
            if (CommonFunctions.isFromCustomUri(onePath) == false) {
                File file = new File(onePath);
                String fileParent;
                // isDirectory reads the file system, so a path that does not exist is treated as a
                // file and reduced to its parent.
                if (file.isDirectory()) {
                    fileParent = file.getAbsolutePath();
                }
                else {
                    fileParent = file.getParent();
                }
                if (result.contains(fileParent) == false) {
                    result.add(fileParent);
                }
            } else {
                int lastEncodedSlashIndex = onePath.lastIndexOf("%2F");
                if (lastEncodedSlashIndex < 0) {
                    // A custom URI with no encoded slash has no parent here and is dropped from
                    // the result.
                    continue;
                }
                String pathParent = onePath.substring(0, lastEncodedSlashIndex);
                if (result.contains(pathParent) == false) {
                    result.add(pathParent);
                }
            }
        }

        return result;
    }

    public static String getFirstFolderWithoutPermissionsByPath(@NonNull ArrayList<String> p_Paths, boolean p_UseAlwaysWritableFolders) {
        ArrayList<FolderItem> uniqueFolders = getUniqueFolders(p_Paths);
        FolderItem resultItem = getFirstFoldersWithoutPermissions(uniqueFolders, p_UseAlwaysWritableFolders);

        // Null means every unique folder is covered, either by a grant or, when the flag is set,
        // by the always-writable list.
        if (resultItem == null) {
            return null;
        }
        else {
            return resultItem.path;
        }
    }

    public static FolderItem getFirstFoldersWithoutPermissions(@NonNull ArrayList<FolderItem> p_Files, boolean p_UseAlwaysWritableFolders) {
        // fillPermissions writes into the given items, so the list is changed as a side effect;
        // the first uncovered item in list order is returned.
        fillPermissions(p_Files, p_UseAlwaysWritableFolders);

        for (FolderItem oneFileItem : p_Files) {
            if (oneFileItem.hasPermission == false) {
                return oneFileItem;
            }
        }

        return null;
    }

    /**
     * Converts a tree document id into a file-system path: "primary:DCIM" becomes the internal
     * storage root plus "/DCIM", and "1234-5678:Photos" becomes "/storage/1234-5678/Photos". An id
     * without a colon leaves path null while id is still filled.
     */
    public static IdAndPath getIdAndPathFromUri(@NonNull Uri p_Uri) {
        IdAndPath result = new IdAndPath();
        String id = DocumentsContract.getTreeDocumentId(p_Uri);
        String path = null;
        if (id.startsWith("primary:")) {
            path = id.replace("primary:", StorageUtils.getInternalStorageRoot() + "/");
        } else {
            int indexOfColon = id.indexOf(":");
            if (indexOfColon >= 0) {
                String storageID = id.substring(0, indexOfColon);
                path = id.replace(storageID + ":", "/storage/" + storageID + "/");
            }
        }
        // A bare volume id such as "primary:" maps to root + "/", so the trailing slash is removed
        // to give the root itself.
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        result.id = id;
        result.path = path;

        return result;
    }

    public static IdAndRelativePath getIdAndRelativePathFromPath(@NonNull String p_Path) {
        // The global debug text is replaced with the path and then extended with the branch taken
        // and each root checked, so a crash report shows how the lookup went.
        Globals.mExtendedDebugData = p_Path;
        if (p_Path == null) {
            return null;
        }
        String id = null;
        String relativePath = null;
        String internalStorageRoot = StorageUtils.getInternalStorageRoot();
        // With internal root R, the path R/DCIM/a.jpg gives id "primary:" and relative path
        // "DCIM/a.jpg" once the leading slash is removed below.
        if (p_Path.startsWith(internalStorageRoot)) {
            Globals.mExtendedDebugData += ";internal";
            id = "primary:";
            relativePath = p_Path.substring(internalStorageRoot.length());
            Globals.mExtendedDebugData += "relative=" + relativePath;
        } else {
            Globals.mExtendedDebugData += ";not internal";
            ArrayList<String> sdCardAndUSBCardRoots = StorageUtils.getSDAndUSBCardRoots(null);
            // The loop does not stop on a match, so when several roots are prefixes of the path,
            // the last matching root in the list sets id and relativePath.
            for (String externalRoot : sdCardAndUSBCardRoots) {
                Globals.mExtendedDebugData += ";" + externalRoot;
                if (p_Path.startsWith(externalRoot)) {
                    // The storage id is the root's last path segment, so a root ending in
                    // "/ABCD-1234" gives id "ABCD-1234:".
                    id = (new File(externalRoot)).getName() + ":";
                    relativePath = p_Path.substring(externalRoot.length());
                    Globals.mExtendedDebugData += ";relative=" + relativePath;
                }
            }
        }

        if (relativePath != null && relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        // When no root matches, an object is still returned with id and relativePath both null.
        IdAndRelativePath idAndRelativePath = new IdAndRelativePath();
        idAndRelativePath.id = id;
        idAndRelativePath.relativePath = relativePath;
        return idAndRelativePath;
    }

    public static int getNumFoldersWithoutPermissions(@NonNull ArrayList<FolderItem> p_Folders) {
        // The default treats always-writable folders as already granted.
        return getNumFoldersWithoutPermissions(p_Folders, true);
    }

    public static int getNumFoldersWithoutPermissions(@NonNull ArrayList<FolderItem> p_Folders, boolean p_UseAlwaysWritableFolders) {
        // Flags are recomputed on every call, so the count reflects the grants held at this
        // moment.
        fillPermissions(p_Folders, p_UseAlwaysWritableFolders);

        int result = 0;
        for (FolderItem oneFolderItem : p_Folders) {
            if (oneFolderItem.hasPermission == false) {
                result++;
            }
        }

        return result;
    }

    public static int getNumFoldersWithoutPermissionsByPath(@NonNull ArrayList<String> p_Paths) {
        return getNumFoldersWithoutPermissionsByPath(p_Paths, true);
    }

    public static int getNumFoldersWithoutPermissionsByPath(@NonNull ArrayList<String> p_Paths, boolean p_UseAlwaysWritableFolders) {
        ArrayList<FolderItem> uniqueFolders = getUniqueFolders(p_Paths);
        return getNumFoldersWithoutPermissions(uniqueFolders, p_UseAlwaysWritableFolders);
    }

    public static Uri getPermissionLikeUriForUri(@NonNull Uri p_Uri) {
        Uri result = null;
        String treeId = DocumentsContract.getTreeDocumentId(p_Uri);
        // Builds the document URI for the root document of the tree itself.
        result = DocumentsContract.buildDocumentUriUsingTree(p_Uri, treeId);

        return result;
    }

    public static Uri getPermissionUriForPath(@NonNull String p_Path) {
        ContentResolver resolver = Globals.mApplicationContext.getContentResolver();
        List<UriPermission> activePermissions = resolver.getPersistedUriPermissions();
        // Grants are checked in the order the resolver returns them and the first whose folder
        // path is a prefix of p_Path is returned.
        for (UriPermission p : activePermissions) {
            if (Long.MIN_VALUE == p.getPersistedTime()) {
                //it is not a persisted permission, we're not interested in those
                continue;
            }
            if (p.isWritePermission() == false || p.isReadPermission() == false) {
                //it is not a read and write permission, we're not interested in those
                continue;
            }

            Uri assumedSDCardBaseUri = p.getUri();
            String id = DocumentsContract.getTreeDocumentId(assumedSDCardBaseUri);
            String path = null;
            if (id.startsWith("primary:")) {
                path = id.replace("primary:", StorageUtils.getInternalStorageRoot() + "/");
            } else {
                int indexOfColon = id.indexOf(":");
                if (indexOfColon >= 0) {
                    String storageID = id.substring(0, indexOfColon);
                    path = id.replace(storageID + ":", "/storage/" + storageID + "/");
                }
            }
            // The helper's path has its trailing slash stripped, so a grant for a whole volume
            // still prefixes paths on that volume.
            IdAndPath idAndPath = getIdAndPathFromUri(assumedSDCardBaseUri);
            if (idAndPath.path != null) {
                if (p_Path.startsWith(idAndPath.path)) {
                    //SD card permission found !!
                    return p.getUri();
                }
            }
        }

        return null;
    }

    public static Uri getPermissionUriForUri(@NonNull Uri p_Uri) {
        ContentResolver resolver = Globals.mApplicationContext.getContentResolver();
        List<UriPermission> activePermissions = resolver.getPersistedUriPermissions();
        for (UriPermission p : activePermissions) {
            if (Long.MIN_VALUE == p.getPersistedTime()) {
                //it is not a persisted permission, we're not interested in those
                continue;
            }
            if (p.isWritePermission() == false || p.isReadPermission() == false) {
                //it is not a read and write permission, we're not interested in those
                continue;
            }

            Uri assumedSDCardBaseUri = p.getUri();
            // Matching compares string forms, so p_Uri must use the same encoding as the granted
            // tree URI to be found.
            if (p_Uri.toString().startsWith(assumedSDCardBaseUri.toString())) {
                //Permission found !!
                return p.getUri();
            }
        }

        return null;
    }

    public static Globals.StorageLocationType getStorageLocationType(@NonNull String p_Path) {
        // The custom URI check comes first; any other path not on internal storage is classed as
        // SD card.
        if (CommonFunctions.isFromCustomUri(p_Path)) {
            return Globals.StorageLocationType.CUSTOM_LOCATION;
        } else if (StorageUtils.isPathOnInternalStorage(p_Path)) {
            return Globals.StorageLocationType.INTERNAL_STORAGE;
        } else {
            return Globals.StorageLocationType.SD_CARD;
        }
    }

    public static Uri getUriFromPathOrUri(@NonNull String p_FileItem, Activity p_Activity) {
        if (CommonFunctions.isFromCustomUri(p_FileItem)) {
            // A custom URI string goes through the grant lookup, so it returns null when no
            // persisted grant covers it.
            return getUriWithPermissionForUri(p_FileItem);
        } else {
            return MyFileProvider.getUriFromPath(p_FileItem, p_Activity);
        }
    }

    public static Uri getUriWithPermissionForFilePath(@NonNull String p_FilePath) {
        IdAndRelativePath idAndRelativePath = getIdAndRelativePathFromPath(p_FilePath);
        Uri permissionUriForSDCardFolder = getPermissionUriForPath(p_FilePath);
        if (permissionUriForSDCardFolder == null) {
            return null;
        }
        // The document id joins the storage id and relative path, e.g. "primary:" + "DCIM/a.jpg"
        // gives "primary:DCIM/a.jpg", resolved inside the granted tree.
        Uri result = DocumentsContract.buildDocumentUriUsingTree(permissionUriForSDCardFolder, idAndRelativePath.id + idAndRelativePath.relativePath);
        return result;
    }

    public static Uri getUriWithPermissionForFolderPath(@NonNull String p_FolderPath) {
        if (p_FolderPath == null) {
            return null;
        }
        IdAndRelativePath idAndRelativePath = getIdAndRelativePathFromPath(p_FolderPath);
        ArrayList<FolderPermissionsHelper.FolderItem> folderItems = new ArrayList<FolderPermissionsHelper.FolderItem>();
        FolderPermissionsHelper.FolderItem folderItem = new FolderPermissionsHelper.FolderItem(p_FolderPath);
        folderItems.add(folderItem);
        // Uses the default flag, but uriPermission is only set by an actual grant, so a folder
        // covered solely by the always-writable list still returns null.
        fillPermissions(folderItems);
        if (folderItem.uriPermission == null) {
            return null;
        }
        Uri treeUri = folderItem.uriPermission.getUri();
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        // The tree URI is rebuilt on the external storage documents authority from the grant's
        // tree id, keeping the id but not the grant's own authority.
        treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        Uri result = DocumentsContract.buildDocumentUriUsingTree(treeUri, idAndRelativePath.id + idAndRelativePath.relativePath);
        return result;
    }

    public static Uri getUriWithPermissionForFolderPath2(@NonNull String p_FolderPath) {
        if (p_FolderPath == null) {
            return null;
        }
        IdAndRelativePath idAndRelativePath = getIdAndRelativePathFromPath(p_FolderPath);
        ArrayList<FolderPermissionsHelper.FolderItem> folderItems = new ArrayList<FolderPermissionsHelper.FolderItem>();
        FolderPermissionsHelper.FolderItem folderItem = new FolderPermissionsHelper.FolderItem(p_FolderPath);
        folderItems.add(folderItem);
        // Performs the same lookup and build as getUriWithPermissionForFolderPath.
        fillPermissions(folderItems);
        if (folderItem.uriPermission == null) {
            return null;
        }
        Uri treeUri = folderItem.uriPermission.getUri();
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", treeId);
        Uri result = DocumentsContract.buildDocumentUriUsingTree(treeUri, idAndRelativePath.id + idAndRelativePath.relativePath);
        return result;
    }

    public static Uri getUriWithPermissionForUri(@NonNull Uri p_Uri) {
        if (p_Uri == null) {
            return null;
        }
        Uri permissionUriForSDCardFolderForUri = getPermissionUriForUri(p_Uri);
        if (permissionUriForSDCardFolderForUri == null) {
            return null;
        }
        // The document id comes from p_Uri's own tree id, so the result points at the requested
        // location within the covering grant's tree.
        String treeID = DocumentsContract.getTreeDocumentId(p_Uri);
        Uri result = DocumentsContract.buildDocumentUriUsingTree(permissionUriForSDCardFolderForUri, treeID);
        return result;
    }

    public static Uri getUriWithPermissionForUri(@NonNull String p_UriStr) {
        return getUriWithPermissionForUri(Uri.parse(p_UriStr));
    }

    public static Uri getExactUriForFilePath(@NonNull String p_FilePath) {
        if (p_FilePath == null) {
            return null;
        }
        // No grant is looked up; the URI is built purely from the path. For R/DCIM/a.jpg the tree
        // is "primary:DCIM" and the document "primary:DCIM/a.jpg".
        IdAndRelativePath idAndRelativePath = getIdAndRelativePathFromPath(p_FilePath);
        String parent = (new File(p_FilePath)).getParent();
        IdAndRelativePath idAndRelativePathParent = getIdAndRelativePathFromPath(parent);
        Uri treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", idAndRelativePath.id + idAndRelativePathParent.relativePath);
        Uri result = DocumentsContract.buildDocumentUriUsingTree(treeUri, idAndRelativePath.id + idAndRelativePath.relativePath);
        return result;
    }

    public static Uri getExactUriForFolderPath(@NonNull String p_FolderPath) {
        if (p_FolderPath == null) {
            return null;
        }
        IdAndRelativePath idAndRelativePath = getIdAndRelativePathFromPath(p_FolderPath);
        // Tree and document share the same id, so the result is the folder's own root document
        // within its own tree.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", idAndRelativePath.id + idAndRelativePath.relativePath);
        Uri result = DocumentsContract.buildDocumentUriUsingTree(treeUri, idAndRelativePath.id + idAndRelativePath.relativePath);
        return result;
    }

    public static void fillPermissions(@NonNull ArrayList<FolderItem> p_FileItems) {
        fillPermissions(p_FileItems, true);
    }

    public static void fillPermissions(@NonNull ArrayList<FolderItem> p_FileItems, boolean p_CheckAlwaysWritableFolders) {
        ContentResolver resolver = Globals.mApplicationContext.getContentResolver();
        List<UriPermission> activePermissions = resolver.getPersistedUriPermissions();

        // With the flag set, every item is reset to false and then marked if it is always
        // writable; without it, items keep their previous flag, which is false for fresh items.
        if (p_CheckAlwaysWritableFolders == true) {
            //Special folders that are always writeable on Android 11
            for (FolderItem oneFileItem : p_FileItems) {
                oneFileItem.hasPermission = false;
                if (isLocationAlwaysWriteable(oneFileItem.path)) {
                    oneFileItem.hasPermission = true;
                }
            }
        }
        // Grants are applied after the reset, so a grant can only turn a flag on; a later matching
        // grant overwrites uriPermission, so the last match in resolver order is kept.
        for (UriPermission p : activePermissions) {
            if (Long.MIN_VALUE == p.getPersistedTime()) {
                //it is not a persisted permission, we're not interested in those
                continue;
            }
            if (p.isWritePermission() == false || p.isReadPermission() == false) {
                //it is not a read and write permission, we're not interested in those
                continue;
            }

            Uri assumedSDCardBaseUri = p.getUri();
            String id = DocumentsContract.getTreeDocumentId(assumedSDCardBaseUri);
            String path = null;
            if (id.startsWith("primary:")) {
                path = id.replace("primary:", StorageUtils.getInternalStorageRoot() + "/");
            } else {
                int indexOfColon = id.indexOf(":");
                if (indexOfColon >= 0) {
                    String storageID = id.substring(0, indexOfColon);
                    path = id.replace(storageID + ":", "/storage/" + storageID + "/");
                }
            }
            IdAndPath idAndPath = getIdAndPathFromUri(assumedSDCardBaseUri);
            // A grant whose tree id has no colon gives a null path and is skipped for all items,
            // custom URIs included.
            if (idAndPath.path != null) {

                for (FolderItem oneFileItem : p_FileItems) {
                    // Custom URI items match when their string starts with the grant's tree URI
                    // string.
                    if (CommonFunctions.isFromCustomUri(oneFileItem.path)) {
                        //App specific Uri or other custom Uri
                        if (oneFileItem.path.startsWith(assumedSDCardBaseUri.toString())) {
                            //Permission found !!
                            oneFileItem.hasPermission = true;
                            oneFileItem.uriPermission = p;
                        }
                    }
                    else {
                        //Normal path
                        if (oneFileItem.path.startsWith(idAndPath.path + "/") || oneFileItem.path.equals(idAndPath.path)) {
                            //Permission found !!
                            oneFileItem.hasPermission = true;
                            oneFileItem.uriPermission = p;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a tree URI into a storage path and folder name, e.g.
     * ".../tree/primary%3APictures%2FHoliday" gives "/storage/emulated/0/Pictures/Holiday" and
     * name "Holiday".
     */
    public static DisplayNameAndPath getDisplayNameAndPathFromUri(Uri p_Uri) {
        if (p_Uri == null) {
            return null;
        }
        DisplayNameAndPath result = new DisplayNameAndPath();
        String resultPath = null;
        String uriStr = p_Uri.toString();
        int indexOfTree = uriStr.indexOf("/tree/");
        if (indexOfTree < 0) {
            // Without "/tree/" the result object is returned with name and path both null.
            return result;
        }
        resultPath = uriStr.substring(indexOfTree + 6);
        // The first raw colon and every encoded colon become slashes, separating the volume id
        // from the folder path.
        resultPath = resultPath.replaceFirst(":", "/");
        resultPath = resultPath.replace("%3A", "/");
        if (resultPath.startsWith("primary")) {
            //substitute the primary with the actual mobile storage path
            resultPath = resultPath.replaceFirst("primary", "/storage/emulated/0");
        } else {
            resultPath = "/storage/" + resultPath;
        }

        //replace the last encoded slashes
        resultPath = resultPath.replace("%2F", "/");
        File resultFile = new File(resultPath);
        result.name = resultFile.getName();
        result.path = resultPath;
        return result;
    }

    public static class DisplayNameAndPath {
        public String name;
        public String path;
    }

    public static class IdAndPath {
        public String id;
        public String path;
    }

    public static class IdAndRelativePath {
        public String id;
        public String relativePath;
    }

    /**
     * Holds one folder's path or custom URI plus the outcome written by fillPermissions;
     * uriPermission stays null when the flag came only from the always-writable list.
     */
    public static class FolderItem {
        public String path;

        public boolean hasPermission = false;

        public UriPermission uriPermission;

        public FolderItem(String p_Path) {
            path = p_Path;
        }

        public FolderItem(String p_Path, boolean p_HasPermission) {
            path = p_Path;
            hasPermission = p_HasPermission;
        }
    }

    public static boolean doesAllFoldersHaveSAFPermission(@NonNull ArrayList<String> p_Paths) {
        ArrayList<FolderPermissionsHelper.FolderItem> folderPathItems = FolderPermissionsHelper.getUniqueFolders(p_Paths);
        // Uses the default flag, so always-writable folders count as permitted.
        if (FolderPermissionsHelper.getNumFoldersWithoutPermissions(folderPathItems) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean showNoPermissionDialogIfNeeded(@NonNull ArrayList<String> p_Paths, @NonNull AppCompatActivity p_Activity) {
        if (doesAllFoldersHaveSAFPermission(p_Paths) == false) {
            // An error dialog with one OK button that dismisses it; the method returns true only
            // when it was shown.
            CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(CommonFunctions.getString(R.string.general_error), CommonFunctions.getString(R.string.general_noCorrectPermission));
            dialog.addPositiveButton(R.string.general_ok, () -> dialog.dismiss());
            dialog.show(p_Activity.getSupportFragmentManager(), "customizable_dialog");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the text before the last separator, or "" when the separator is absent.
     */
    private static String substringBeforeLast(String str, String separator) {
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return "";
        } else {
            return str.substring(0, pos);
        }
    }

    public static boolean isLocationAlwaysWriteable(@NonNull String p_Location) {
        // Before Android 11 (API 30) no folder is treated as always writable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        // The added slash makes the folder itself match its entry, and stops "Download" from
        // matching a sibling such as "Download2".
        p_Location += "/";
        //This location is always writeable on Android 11
        if (mAlwaysWriteableFolders.size() == 0) {
            File downloadsFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            mAlwaysWriteableFolders.add(downloadsFile.getAbsolutePath() + "/");
        }

        for (String oneLocation : mAlwaysWriteableFolders) {
            if (oneLocation == null) {
                continue;
            }
            if (p_Location.startsWith(oneLocation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared lazily filled prefixes, each ending in "/", checked by isLocationAlwaysWriteable.
     */
    public static ArrayList<String> mAlwaysWriteableFolders = new ArrayList<String>();

    /**
     * Same scheme for MediaStore writes, filled on first use with the Downloads, Pictures and DCIM
     * folders.
     */
    public static ArrayList<String> mAlwaysWriteableFoldersForMediaStore = new ArrayList<String>();

    public static boolean isLocationAlwaysWriteableForMediaStore(@NonNull String p_Location) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        p_Location += "/";
        //This location is always writeable on Android 11
        if (mAlwaysWriteableFoldersForMediaStore.size() == 0) {
            File downloadsFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File picturesFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            mAlwaysWriteableFoldersForMediaStore.add(downloadsFile.getAbsolutePath() + "/");
            mAlwaysWriteableFoldersForMediaStore.add(picturesFile.getAbsolutePath() + "/");
            mAlwaysWriteableFoldersForMediaStore.add(dcimFile.getAbsolutePath() + "/");
        }

        for (String oneLocation : mAlwaysWriteableFoldersForMediaStore) {
            if (oneLocation == null) {
                continue;
            }
            if (p_Location.startsWith(oneLocation)) {
                return true;
            }
        }

        return false;
    }

    public static void releasePersistedUriPermissions() {
        ContentResolver resolver = Globals.mApplicationContext.getContentResolver();
        List<UriPermission> activePermissions = resolver.getPersistedUriPermissions();
        // Releases every persisted grant for both read and write, after which fillPermissions
        // finds no grants and only always-writable folders pass.
        for (UriPermission p : activePermissions) {
            resolver.releasePersistableUriPermission(p.getUri(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
