/*
 * Represents a Storage Access Framework document by its URI string, doing path work directly on
 * the encoded text, where "%2F" is an encoded '/' and "%3A" an encoded ':'. Size and date are read
 * once at construction through the URI that FolderPermissionsHelper maps to a granted permission.
 * exists() refreshes the DocumentFile, writes create a new document in the parent folder, and name
 * and parent are derived lazily from the string and cached.
 */
package com.dordavio.quicksimplegallery.classes;

import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class UniversalSAFFile extends UniversalFile {

    Uri mUri;
    String mUriString;
    String mName = null;
    DocumentFile mDocumentFile;
    long mSize = 0;
    long mLastModified = 0;
    String mParentUriString = null;
    DocumentFile mParent = null;


    public UniversalSAFFile(String uriString) {
        // Size and date stay 0 when no permission URI is found.
        mUriString = uriString;
        mUri = Uri.parse(uriString);
        mDocumentFile = DocumentFile.fromSingleUri(Globals.mApplicationContext,mUri);
        readSizeAndDate();
    }

    //builds the document uri by appending the encoded name to the parent uri
    public UniversalSAFFile(String parentFolderUri, String name) {
        mParentUriString = parentFolderUri;
        mName = name;
        mUriString = parentFolderUri;
        // A null or empty name leaves the URI pointing at the folder; otherwise a parent ending in
        // "primary%3ADCIM" with "a.jpg" becomes "primary%3ADCIM%2Fa.jpg".
        if(!(name == null || name.equals("")))
           mUriString += "%2F" + name;
        mUri = Uri.parse(mUriString);
        readSizeAndDate();
    }

    @Override
    public boolean exists() {
        // Re-resolves on each call, replacing the DocumentFile read at construction.
        Uri uriWithPermission = FolderPermissionsHelper.getUriWithPermissionForUri(mUriString);
        mDocumentFile = DocumentFile.fromSingleUri(Globals.mApplicationContext, uriWithPermission);
        return mDocumentFile.exists();
    }

    @Override
    public boolean isFromCustomUri() {
        return true;
    }

    @Override
    public String getAbsolutePath() {
        return mUriString;
    }

    @Override
    public String getName() {
        // Takes the text after the last "%2F", or after "%3A" at the top level:
        // "primary%3ADCIM%2Fa.jpg" gives "a.jpg", and "primary%3Aa.jpg" gives "a.jpg".
        if(mName == null) {
            int startIndex = mUriString.lastIndexOf("%2F");
            if(startIndex < 0)
                startIndex = mUriString.lastIndexOf("%3A");
            startIndex += 3;
            mName = mUriString.substring(startIndex);
        }
        return mName;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        Uri uri = Uri.parse(mUriString);
        uri = FolderPermissionsHelper.getUriWithPermissionForUri(uri);
        return Globals.mApplicationContext.getContentResolver().openInputStream(uri);
    }


    @Override
    public OutputStream getOutputStream() throws FileNotFoundException {
        // Creates a new document named getName() in the parent folder rather than opening an
        // existing one; returns null without permission or when creation fails.
        Uri uri = Uri.parse(getParentPath());
        uri = FolderPermissionsHelper.getUriWithPermissionForUri(uri);
        if(uri == null) return null;
        Uri fileUri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(),
                uri, "application/octet-stream", getName());
        if(fileUri == null) return null;
        return Globals.mApplicationContext.getContentResolver().openOutputStream(fileUri);
    }

    //gets a writable stream using user selection permissions
    @Override
    public OutputStream getOutputStreamFromUriWithPermission() throws FileNotFoundException {
        // Same as getOutputStream but uses the parent URI as it is, without mapping it through
        // FolderPermissionsHelper.
        Uri uri = Uri.parse(getParentPath());
        Uri fileUri = DocumentsContract.createDocument(Globals.mApplicationContext.getContentResolver(),
                uri, "application/octet-stream", getName());
        if(fileUri == null) return null;
        return Globals.mApplicationContext.getContentResolver().openOutputStream(fileUri);
    }

    @Override
    public boolean delete() throws IOException {
        return
        FileUtilsNew.deleteFileUsingSAF(mUriString);
    }

    @Override
    public boolean createNewFile() {
        // Relies on mParentUriString and mName, which the two-argument constructor sets; a null
        // result or FileNotFoundException gives false.
        Uri uriWithPermission =
                FolderPermissionsHelper.getUriWithPermissionForUri(mParentUriString);
        if(uriWithPermission == null)
            return false;
        try {
            Uri createdFile =
                    DocumentsContract.createDocument(
                            Globals.mApplicationContext.getContentResolver(), uriWithPermission,
                    "application/octet-stream", mName);
            return createdFile != null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getParentPath() {
        // Cuts at the last "%2F": "primary%3ADCIM%2Fa.jpg" gives "primary%3ADCIM"; with no "%2F"
        // it returns null and caches nothing.
        if(mParentUriString == null) {
            int lastSeparator = mUriString.lastIndexOf("%2F");
            if (lastSeparator < 0) return null;
            mParentUriString = mUriString.substring(0,lastSeparator);
        }
        return mParentUriString;
    }

    public Uri getUriWithPermission() {
        return FolderPermissionsHelper.getUriWithPermissionForUri(mUri);
    }

    public Uri getUriWithPermissionForFolderPath() {
        // Uses getParentPath, which derives the parent from the URI when it is not yet known.
        return FolderPermissionsHelper.getUriWithPermissionForUri(Uri.parse(getParentPath()));
    }

    /**
     * Without a permission URI, mSize, mLastModified and mDocumentFile keep their previous values.
     */
    void readSizeAndDate() {
        Uri uriWithPermission =
                FolderPermissionsHelper.getUriWithPermissionForUri(mUri);
        if(uriWithPermission == null)
            return;
        mDocumentFile = DocumentFile.fromSingleUri(Globals.mApplicationContext, uriWithPermission);
        mSize = mDocumentFile.length();
        mLastModified = mDocumentFile.lastModified();
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public Long getLastModified() {
        return mLastModified;
    }

    @Override
    public boolean renameTo(UniversalFile dest) {
        // Only the name of dest is used: the document is renamed in its own folder, and this
        // object's mUriString and mName are left as they were.
        if(!(dest instanceof UniversalSAFFile)) {
            return false;
        }
        Uri uriWithPermission =
                FolderPermissionsHelper.getUriWithPermissionForUri(mUri);
        if (uriWithPermission == null) {
            return false;
        }
        try {
            DocumentsContract.renameDocument(Globals.mApplicationContext.getContentResolver(),
                    uriWithPermission, dest.getName());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getNextFileName(String extension) {
        String nextDest;
        if(mUriString == null) {
            return null;
        }
        if(extension == null)
            return null;
        // Keeps folder and base name and swaps the extension: "…%2Fa.jpg" with "png" gives "…%2Fa
        // <random UUID>.png".
        int extensionIndex = mUriString.lastIndexOf('.');
        String urlWithoutExt = mUriString.substring(0,extensionIndex);
        nextDest = urlWithoutExt + " " + UUID.randomUUID().toString() + "." + extension;
        return nextDest;
    }

    public DocumentFile getParent() {
        // Any exception is printed and null is returned, including when mDocumentFile was never
        // set; the lookup is retried on the next call.
        if(mParent == null) {
            try {
                mParent = mDocumentFile.getParentFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mParent;
    }
}
