/*
 * Base type for files reached either by plain path or by content URI. getInstance picks a
 * subclass: a directly writable location gets UniversalLocalFile, a custom URI gets
 * UniversalSAFFile, and anything else gets UniversalSAFWithLocalPathFile. Each base method returns
 * a neutral value (false, 0, or null), so callers must handle null streams and paths from any
 * subclass that does not override them.
 */
package com.dordavio.quicksimplegallery.classes;

import android.net.Uri;

import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UniversalFile {
    public static UniversalFile getInstance(String path) {
        // Allows direct file access by default; pass false to force a URI-based subclass.
        return getInstance(path,true);
    }

    public static UniversalFile getInstance(String path, boolean useDirectFile) {
        if(useDirectFile && FolderPermissionsHelper.isLocationAlwaysWriteable(path)) {
            return new UniversalLocalFile(path);
        }
        if(CommonFunctions.isFromCustomUri(path)) {
            return new UniversalSAFFile(path);
        }
        return new UniversalSAFWithLocalPathFile(path);
    }

    /**
     * URI parents append the encoded name in UniversalSAFFile; plain paths are joined with '/' and
     * resolved through the single-path factory.
     */
    public static UniversalFile getInstance(String parentPath, String fileName) {
        if(CommonFunctions.isFromCustomUri(parentPath)) {
            return new UniversalSAFFile(parentPath,fileName);
        } else {
            return UniversalFile.getInstance(parentPath + "/" + fileName);
        }
    }

    public boolean isFromCustomUri() {
        return false;
    }

    public long getSize() {
        return 0;
    }

    public Long getLastModified() {
        return 0l;
    }

    public boolean renameTo(UniversalFile dest) {
        return false;
    }

    public String getAbsolutePath() {
        return null;
    }

    public String getParentPath() {
        return null;
    }

    public String getNextFileName(String fileExtension) {
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    public boolean exists() {
        return false;
    }

    public String getName() {
        return null;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        return null;
    }

    public boolean delete() throws IOException {
        return false;
    }

    public boolean createNewFile() {
        return false;
    }

    public Uri getUriWithPermission() {
        return null;
    }

    //gets a writable stream using user selection permissions
    public OutputStream getOutputStreamFromUriWithPermission() throws FileNotFoundException {
        return null;
    }

    //Gets the tree URI for the folder of this file using user selection permissions
    public Uri getUriWithPermissionForFolderPath() {
        return null;
    }

}
