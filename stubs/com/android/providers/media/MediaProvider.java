/*
 * Stand-in for the host's MediaStore provider (authority "media"), which Robolectric lacks: it
 * indexes the image and video files under the device storage in an in-memory SQLite table named
 * with the MediaStore columns, brings the index up to date with the files on every call, and
 * answers queries, deletes, updates, inserts and file opens on content://media/<volume>/images/media,
 * .../video/media and .../file, each with an optional /<id>.
 */
package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int MEDIA_TYPE_IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int MEDIA_TYPE_VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    // Odd codes are collections, even codes one item of them.
    private static final int IMAGES = 1, IMAGE = 2, VIDEOS = 3, VIDEO = 4, FILES = 5, FILE = 6;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        URIS.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE);
        URIS.addURI(MediaStore.AUTHORITY, "*/video/media", VIDEOS);
        URIS.addURI(MediaStore.AUTHORITY, "*/video/media/#", VIDEO);
        URIS.addURI(MediaStore.AUTHORITY, "*/file", FILES);
        URIS.addURI(MediaStore.AUTHORITY, "*/file/#", FILE);
    }

    // The image and video file extensions, each with its MIME type.
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {"jpg image/jpeg", "jpeg image/jpeg", "png image/png", "gif image/gif", "bmp image/x-ms-bmp",
                "webp image/webp", "heic image/heic", "heif image/heif", "dng image/x-adobe-dng",
                "rw2 image/x-panasonic-rw2", "mpo image/mpo",
                "mp4 video/mp4", "m4v video/x-m4v", "3gp video/3gpp", "3gpp video/3gpp", "avi video/avi",
                "mkv video/x-matroska", "mts video/vnd.dlna.mpeg-tts", "m2ts video/mp2ts", "ts video/mp2ts",
                "wmv video/x-ms-wmv", "flv video/x-flv", "mpg video/mpeg", "mpeg video/mpeg",
                "mov video/quicktime", "webm video/webm", "rmvb video/vnd.rn-realvideo"};
        for (String type : types) {
            String[] extensionAndType = type.split(" ");
            MIME_TYPES.put(extensionAndType[0], extensionAndType[1]);
        }
    }

    private SQLiteDatabase mDatabase;
    // Last modification time and length of each indexed file when its row was last filled in.
    private final HashMap<String, String> mStamps = new HashMap<>();

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER, duration INTEGER, mime_type TEXT,"
                + " media_type INTEGER, volume_name TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        refresh();
        ArrayList<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mDatabase.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    // The rows' files are deleted with them, as on the device.
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        refresh();
        ArrayList<String> argList = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, argList);
        String[] args = argList.toArray(new String[0]);
        try (Cursor cursor = mDatabase.query(TABLE, new String[]{"_data"}, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return mDatabase.delete(TABLE, where, args);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        refresh();
        ArrayList<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return mDatabase.update(TABLE, values, where, args.toArray(new String[0]));
    }

    // A row stays in the index only while its _data file is in the storage.
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match != IMAGES && match != VIDEOS && match != FILES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match != FILES) {
            row.put("media_type", match == IMAGES ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO);
        }
        row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        row.put("date_added", System.currentTimeMillis() / 1000);
        long id = mDatabase.insert(TABLE, null, row);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        if (URIS.match(uri) % 2 != 0) {
            return URIS.match(uri) == IMAGES ? MediaStore.Images.Media.CONTENT_TYPE
                    : URIS.match(uri) == VIDEOS ? MediaStore.Video.Media.CONTENT_TYPE : null;
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (URIS.match(uri) % 2 == 0) {
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * MediaStore.createWriteRequest and createDeleteRequest ("create_write_request", ...): the
     * answer is the pending intent of the host's consent dialog, which reports the user's choice
     * to the app as an activity result (and, for a delete, deletes the items on OK).
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.matches("create_\\w+_request")) {
            return super.call(method, arg, extras);
        }
        Intent consent = new Intent(method).setPackage(getContext().getPackageName()).putExtras(extras);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, consent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * The URI's volume, media type and id, then the caller's selection; their values go to args in
     * that order. The volume "external" covers every volume, and all files here are on the primary
     * one.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, ArrayList<String> args) {
        int match = URIS.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ArrayList<String> terms = new ArrayList<>();
        String volume = uri.getPathSegments().get(0);
        if (!volume.equals(MediaStore.VOLUME_EXTERNAL)) {
            terms.add("volume_name = ?");
            args.add(volume);
        }
        if (match == IMAGES || match == IMAGE || match == VIDEOS || match == VIDEO) {
            terms.add("media_type = ?");
            args.add(Integer.toString(match <= IMAGE ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO));
        }
        if (match % 2 == 0) {
            terms.add("_id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            terms.add("(" + selection + ")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        return terms.isEmpty() ? null : String.join(" AND ", terms);
    }

    /**
     * Brings the table in line with the media files in the storage: rows of files that are gone are
     * dropped, rows of changed files are read again and new files get rows.
     */
    private void refresh() {
        File root = Environment.getExternalStorageDirectory();
        HashMap<String, File> files = new HashMap<>();
        walk(root, new File(root, "Android/data"), new File(root, "Android/obb"), files);

        HashMap<Long, String> rows = new HashMap<>();
        try (Cursor cursor = mDatabase.query(TABLE, new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        for (Long id : rows.keySet()) {
            String path = rows.get(id);
            File file = path == null ? null : files.remove(path);
            String[] idArg = {id.toString()};
            if (file == null) {
                mDatabase.delete(TABLE, "_id = ?", idArg);
                mStamps.remove(path);
            } else if (!stamp(file).equals(mStamps.get(path))) {
                mDatabase.update(TABLE, describe(file), "_id = ?", idArg);
            }
        }
        for (File file : files.values()) {
            ContentValues row = describe(file);
            row.put("date_added", System.currentTimeMillis() / 1000);
            mDatabase.insert(TABLE, null, row);
        }
    }

    /**
     * Collects the image and video files under dir as the device's scanner sees them: hidden files
     * and folders (name starting with a dot), folders holding a .nomedia file and the apps' private
     * folders are left out.
     */
    private static void walk(File dir, File appData, File appObb, HashMap<String, File> files) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                if (!child.equals(appData) && !child.equals(appObb)) {
                    walk(child, appData, appObb, files);
                }
            } else if (mimeType(child) != null) {
                files.put(child.getPath(), child);
            }
        }
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    private static String stamp(File file) {
        return file.lastModified() + "/" + file.length();
    }

    /**
     * The row of a file: names, size and dates from the file system; for an image its size from the
     * header and its orientation and date taken from EXIF; for a video its size, rotation and
     * duration from its metadata.
     */
    private ContentValues describe(File file) {
        String path = file.getPath();
        String mimeType = mimeType(file);
        boolean isVideo = mimeType.startsWith("video/");
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        row.put("mime_type", mimeType);
        row.put("media_type", isVideo ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE);
        row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        row.put("width", 0);
        row.put("height", 0);
        row.put("orientation", 0);
        row.put("duration", 0);
        row.putNull("datetaken");
        mStamps.put(path, stamp(file));

        if (isVideo) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(path);
                putNumber(row, "width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                putNumber(row, "height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                putNumber(row, "orientation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                putNumber(row, "duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (IOException | RuntimeException e) {
                // not a readable video: the values stay 0
            }
            return row;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
            row.put("width", Math.max(bounds.outWidth, 0));
            row.put("height", Math.max(bounds.outHeight, 0));
        } catch (IOException e) {
            // unreadable: width and height stay 0
        }
        try (InputStream in = new FileInputStream(file)) {
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    row.put("orientation", 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    row.put("orientation", 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    row.put("orientation", 270);
                    break;
            }
            String taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            Date date = taken == null ? null : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken, new ParsePosition(0));
            if (date != null) {
                row.put("datetaken", date.getTime());
            }
        } catch (IOException e) {
            // no readable EXIF: orientation 0, no date taken
        }
        return row;
    }

    private static void putNumber(ContentValues row, String column, String value) {
        if (value != null) {
            row.put(column, Long.parseLong(value));
        }
    }
}
