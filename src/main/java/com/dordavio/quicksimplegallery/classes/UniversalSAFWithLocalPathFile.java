/*
 * Represents a file known by a local filesystem path, reading it through java.io.File but changing
 * it through Storage Access Framework document URIs that FolderPermissionsHelper resolves. Name,
 * size and modification time are read from the path once in the constructor and served from those
 * fields afterwards. createNewFile, delete, getOutputStream and renameTo each look up a URI with
 * permission for the file or its parent folder first, and return false or null when the lookup
 * gives null. getLastModified falls back to a DocumentFile query when the cached time is zero.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UniversalSAFWithLocalPathFile extends UniversalFile {

    String mPath;
    File mFile;

    long mSize = 0;
    long mLastModified = 0;
    String mName = null;
    DocumentFile mParent = null;

    /**
     * File.length() and lastModified() return 0 for a missing or unreadable path, so a file that
     * does not exist yet starts with size 0 and time 0. These values are not refreshed later, so
     * getSize keeps the constructor's size even after the file is written.
     */
    public UniversalSAFWithLocalPathFile(String path) {
        this.mPath = path;
        mFile = new File(mPath);
        mLastModified = mFile.lastModified();
        mName = mFile.getName();
        mSize = mFile.length();
    }

    @Override
    public boolean createNewFile() {
        // Creating a document needs a tree URI for the containing folder. A null result means no
        // permitted URI is stored for that folder, and the method returns false without touching
        // storage.
        Uri rootTreeUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(mFile.getParent());

        if (rootTreeUri == null) return false;

        Uri uri;
        try { // createDocument creates file physically
            uri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), rootTreeUri, "application/octet-stream", mName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        if (uri == null) return false;

        return true;
    }

    @Override
    public boolean delete() throws IOException {
        // Deletion uses the URI of the file itself rather than its folder. Only the
        // FileNotFoundException declared through IOException can escape here.
        Uri fileUri = FolderPermissionsHelper.getUriWithPermissionForFilePath(mFile.getAbsolutePath());

        if (fileUri == null) return false;

        return DocumentsContract.deleteDocument(Globals.mApplicationContext.getContentResolver(), fileUri);
    }

    @Override
    public boolean exists() {
        if (mFile.exists()) return true;
        return false;
    }

    @Override
    public String getAbsolutePath() {
        return mPath;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public Long getLastModified() {
        // Zero stands for an unknown time, as left by the constructor for an unreadable file.
        // DocumentFile.lastModified also returns 0 on failure, so a failed lookup is retried on
        // the next call.
        if (mLastModified == 0) {
            Uri uri = FolderPermissionsHelper.getUriWithPermissionForFilePath(mPath);
            if (uri != null){
            DocumentFile df = DocumentFile.fromSingleUri(Globals.mApplicationContext,uri);
            if (df != null) {
                mLastModified = df.lastModified();
                }
            }
        }
        return mLastModified;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public OutputStream getOutputStream() throws FileNotFoundException {
        Uri rootTreeUri = FolderPermissionsHelper.getUriWithPermissionForFolderPath(mFile.getParent());

        if (rootTreeUri == null) return null;

        // The stream opens on a newly created document named after this file, not on an existing
        // one, so each call creates a document in the parent folder.
        Uri uri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(), rootTreeUri, "application/octet-stream", mFile.getName());

        if (uri == null) return null;

        ContentResolver contentResolver = Globals.mApplicationContext.getContentResolver();

        return contentResolver.openOutputStream(uri);
    }

    @Override
    public String getParentPath() {
        return mFile.getParent();
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public Uri getUriWithPermission() {
        return FolderPermissionsHelper.getUriWithPermissionForFilePath(mFile.getAbsolutePath());
    }

    @Override
    public Uri getUriWithPermissionForFolderPath() {
        return FolderPermissionsHelper.getUriWithPermissionForFolderPath(mFile.getParent());
    }

    @Override
    public boolean isFromCustomUri() {
        return true;
    }

    @Override
    public boolean renameTo(UniversalFile universalDest) {
        // Only a destination of the same class is accepted. Only the destination's name is used,
        // so the document is renamed inside its current folder and the destination's parent path
        // plays no part.
        if (!(universalDest instanceof UniversalSAFWithLocalPathFile)) return false;

        Uri sourceUri = FolderPermissionsHelper.getUriWithPermissionForFilePath(mFile.getAbsolutePath());
        if (sourceUri == null) return false;

        try {
            // The Uri returned by renameDocument is not checked. Success is reported unless
            // FileNotFoundException is thrown.
            DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(), sourceUri, universalDest.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
