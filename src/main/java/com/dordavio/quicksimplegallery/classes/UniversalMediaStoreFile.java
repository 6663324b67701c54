/*
 * Wraps a MediaStore content URI. The filesystem path is read once from the DATA column in the
 * constructor and then serves getAbsolutePath and getParentPath. Streams and deletion go through
 * the ContentResolver on the URI itself, not through that path.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UniversalMediaStoreFile extends UniversalFile{
    Uri mUri;
    ContentResolver mContentResolver;
    String mPath = null;

    /**
     * A null cursor leaves mPath null, an empty result throws IllegalArgumentException, and a
     * missing column throws from getColumnIndexOrThrow; the cursor is closed in every case.
     */
    public UniversalMediaStoreFile(Uri mediaUri, ContentResolver contentResolver) {
        mUri = mediaUri;
        mContentResolver = contentResolver;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = contentResolver.query(mediaUri, proj, null, null, null);
            if (cursor == null) {
                return;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            if(cursor.isAfterLast()) {
                throw new IllegalArgumentException();
            }
            mPath = cursor.getString(column_index);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public boolean delete() {
        // True only when the resolver reports at least one deleted row; any exception yields
        // false.
        try {
            int rowsDeleted = mContentResolver.delete(mUri, null);
            return rowsDeleted > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getAbsolutePath() {
        return mPath;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return mContentResolver.openInputStream(mUri);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mContentResolver.openOutputStream(mUri);
    }

    @Override
    public String getParentPath() {
        // Derived from the stored DATA path, so a null path gives a null parent.
        if(mPath == null) return null;
        File file = new File(mPath);
        return file.getParent();
    }
}
