/*
 * Checks MyFileProvider through the activity's ContentResolver, as another app would use it.
 * Sharing an image the MediaStore does not index yields a send intent whose stream uri belongs to
 * this provider, and that uri answers getType, query and openInputStream. The second test checks
 * that a path keeps its uri, that SIZE comes only when asked for, and that indexed files get a
 * MediaStore uri. It also checks that the androidx FileProvider uri from getFileUriFinal answers
 * name, size, type and bytes.
 */
package com.dordavio.quicksimplegallery.contentProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFileProviderTest {

    /** The share chain gives an image the MediaStore leaves out (its folder holds .nomedia) a uri of this provider. */
    @Test
    public void sharedImageOutsideTheMediaStoreIsQueriedTypedAndReadByAnotherApp() throws Exception {
        Host.setUp();
        File image = Host.writeImage("Hidden/c.jpg", Color.RED);
        // A .nomedia file keeps the folder's images out of the MediaStore, so sharing cannot use a
        // MediaStore uri.
        new File(image.getParentFile(), ".nomedia").createNewFile();
        MainFragmentActivity activity = Host.openFolder(null, "Hidden");
        CommonFunctions.shareOneImage(image.getPath(), activity);

        // The started activity carries the actual send intent as EXTRA_INTENT, the way a chooser
        // wraps it.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The flags are compared whole, so the read grant must be the only flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MyFileProvider.AUTHORITY, uri.getAuthority());

        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column holds the absolute file path.
            assertEquals(image.getPath(), cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals("c.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            // The stream must give the file's bytes unchanged.
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
        // A uri this process never handed out (one kept by the other app across a restart) answers an empty row.
        try (Cursor cursor = resolver.query(MyFileProvider.getUriFromId(999), null, null, null, null)) {
            cursor.moveToFirst();
            assertNull(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }

    /**
     * A path keeps its uri; the size comes only when asked for; an image in the MediaStore gets the MediaStore's uri;
     * the androidx FileProvider's uri (getFileUriFinal) answers name, size, type and bytes too.
     */
    @Test
    public void urisSizesAndTheFileProvider() throws Exception {
        Host.setUp();
        File hidden = Host.writeImage(".hidden/d.png", Color.BLUE);
        File indexed = Host.writeImage("DCIM/e.png", Color.GREEN);
        MainFragmentActivity activity = Host.openFolder(null, "DCIM");
        ContentResolver resolver = activity.getContentResolver();

        Uri uri = MyFileProvider.getUriFromPath(hidden.getPath(), activity);
        // Asking again for the same path gives an equal uri.
        assertEquals(uri, MyFileProvider.getUriFromPath(hidden.getPath(), activity));
        // Only SIZE is projected, so it is column 0, and it must equal the file's length.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(hidden.length(), cursor.getLong(0));
        }
        // e.png sits in an ordinary folder and is indexed, so the MediaStore's own uri is returned
        // instead.
        assertEquals(MediaStore.AUTHORITY, MyFileProvider.getUriFromPath(indexed.getPath(), activity).getAuthority());

        Uri fileProviderUri = CommonFunctions.getFileUriFinal(hidden.getPath(), activity);
        // The androidx FileProvider is registered under the package name plus ".provider".
        assertEquals(activity.getPackageName() + ".provider", fileProviderUri.getAuthority());
        assertEquals("image/png", resolver.getType(fileProviderUri));
        try (Cursor cursor = resolver.query(fileProviderUri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("d.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(hidden.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(fileProviderUri)) {
            assertArrayEquals(Files.readAllBytes(hidden.toPath()), in.readAllBytes());
        }
    }
}
