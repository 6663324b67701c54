/*
 * Defines the SQLite schema of the gallery database as name constants, builds every table on a
 * fresh install and migrates older files step by step. SQLiteOpenHelper calls onCreate when the
 * file has no schema yet and onUpgrade when the stored version is below DATABASE_VERSION. Each of
 * these runs inside a transaction, so a failing statement leaves the file at its old version.
 * onCreate must produce the same tables that running every onUpgrade step would, and the nested
 * Table classes are plain row holders that mirror some of these tables.
 */
package com.dordavio.quicksimplegallery.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordavio.quicksimplegallery.Globals;

public class DatabaseCreator extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; each raise needs a
     * matching guarded step in onUpgrade and the same change in onCreate.
     */
    public final static int DATABASE_VERSION = 11;
    public static String DB_NAME = "QuickSimpleGallery.db";

    /**
     * These table and column strings are the names stored in existing database files, so changing
     * one without a migration step makes queries miss the stored table or column.
     */
    public final static String TABLE_NAME_IMAGE = "Image";
    public final static String TABLE_IMAGE_COLUMN_ID = "_ID";
    public final static String TABLE_IMAGE_COLUMN_FULL_PATH = "FullPath";
    public final static String TABLE_IMAGE_COLUMN_LAST_MODIFICATION_DATE = "LastModificationDate";
    public final static String TABLE_IMAGE_COLUMN_IS_FAVORITE = "IsFavorite";
    public final static String TABLE_IMAGE_COLUMN_THUMBNAIL = "Thumbnail";

    public final static String TABLE_NAME_INCLUDED_FOLDER = "IncludedFolder";
    public final static String TABLE_INCLUDED_FOLDER_COLUMN_ID = "_ID";
    public final static String TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";
    public final static String TABLE_INCLUDED_FOLDER_COLUMN_IS_CUSTOM_URI = "IsCustomUri";

    public final static String TABLE_NAME_FAVORITE_FOLDER = "FavoriteFolder";
    public final static String TABLE_FAVORITE_FOLDER_COLUMN_ID = "_ID";
    public final static String TABLE_FAVORITE_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

    public final static String TABLE_NAME_EXCLUDED_FOLDER = "ExcludedFolder";
    public final static String TABLE_EXCLUDED_FOLDER_COLUMN_ID = "_ID";
    public final static String TABLE_EXCLUDED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

    public final static String TABLE_NAME_PINNED_FOLDER = "PinnedFolder";
    public final static String TABLE_PINNED_FOLDER_COLUMN_ID = "_ID";
    public final static String TABLE_PINNED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

    public final static String TABLE_NAME_LOCKED_FOLDER = "LockedFolder";
    public final static String TABLE_LOCKED_FOLDER_COLUMN_ID = "_ID";
    public final static String TABLE_LOCKED_FOLDER_COLUMN_FOLDER_PATH = "FullPath";

    public final static String TABLE_NAME_COVER_IMAGE = "CoverImage";
    public final static String TABLE_COVER_IMAGE_ID = "_ID";
    public final static String TABLE_COVER_IMAGE_FOLDER_PATH = "FolderPath";
    public final static String TABLE_COVER_IMAGE_IMAGE_PATH = "ImagePath";

    public final static String TABLE_NAME_VIEW_PROPERTIES = "ViewProperties";
    public final static String TABLE_VIEW_PROPERTIES_ID = "_ID";
    public final static String TABLE_VIEW_PROPERTIES_VIEW_MODE = "ViewMode";
    public final static String TABLE_VIEW_PROPERTIES_FOLDER_FULL_PATH = "FolderFullPath";
    public final static String TABLE_VIEW_PROPERTIES_SORT_STYLE = "SortStyle";
    public final static String TABLE_VIEW_PROPERTIES_IS_ASCENDING = "IsAscending";
    public final static String TABLE_VIEW_PROPERTIES_SHOW_GROUPS = "ShowGroups";
    public final static String TABLE_VIEW_PROPERTIES_GROUP_TYPE = "GroupType";
    public final static String TABLE_VIEW_PROPERTIES_VIEW_STYLE = "ViewStyle";

    public final static String TABLE_NAME_RECYCLE_BIN = "RecycleBin";
    public final static String TABLE_RECYCLE_BIN_ID = "_ID";
    public final static String TABLE_RECYCLE_DATE_DELETED = "DateDeleted";
    public final static String TABLE_RECYCLE_ORIGINAL_PATH = "OriginalPath";
    public final static String TABLE_RECYCLE_RECYCLED_PATH = "RecacledPath";
    public final static String TABLE_RECYCLE_UUID = "Uuid";

    public final static String TABLE_NAME_SERVER_MESSAGE = "ServerMessage";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_ID = "_ID";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_NUM_TIMES_DISPLAYED = "NumTimesDisplayed";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_LAST_DISPLAY_TIME = "LastDisplayTime";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_PERCENTAGE = "Percentage";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_DO_NOT_SHOW_AGAIN = "DoNotShowAgain";
    public final static String TABLE_SERVER_MESSAGE_COLUMN_SHOW_MESSAGE_FOR_PERCENTAGE = "ShowMessageForPercentage";

    public final static String TABLE_NAME_FOLDERS_CUSTOM_ORDER = "FoldersCustomOrder";
    public final static String TABLE_FOLDERS_CUSTOM_ORDER_ID = "_ID";
    public final static String TABLE_FOLDERS_CUSTOM_ORDER_PATH = "Path";

    /**
     * A null path falls back to the location Globals.getFullDBPath gives for the application
     * context.
     */
    public DatabaseCreator(Context context, String dbFullPth) {
        super(context, dbFullPth == null ? Globals.getFullDBPath(Globals.mApplicationContext) : dbFullPth, null,
                DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Image ids use AUTOINCREMENT, so SQLite never reuses the id of a deleted row; Thumbnail
        // holds raw bytes as a BLOB.
        String CREATE_IMAGE_TABLE = "CREATE TABLE " + TABLE_NAME_IMAGE + " (" + TABLE_IMAGE_COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + TABLE_IMAGE_COLUMN_FULL_PATH + " TEXT, "
                + TABLE_IMAGE_COLUMN_LAST_MODIFICATION_DATE + " INTEGER, " + TABLE_IMAGE_COLUMN_IS_FAVORITE
                + " INTEGER, " + TABLE_IMAGE_COLUMN_THUMBNAIL + " BLOB)";

        // The UNIQUE path makes a second insert of the same folder fail with a constraint error
        // instead of adding a duplicate; the excluded, pinned and locked folder tables below
        // follow the same rule.
        String CREATE_INCLUDE_FOLDER_TABLE = "CREATE TABLE " + TABLE_NAME_INCLUDED_FOLDER + " ("
                + TABLE_INCLUDED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY," + TABLE_INCLUDED_FOLDER_COLUMN_FOLDER_PATH
                + " TEXT UNIQUE, " + TABLE_INCLUDED_FOLDER_COLUMN_IS_CUSTOM_URI + " INTEGER)";

        String CREATE_EXCLUDE_FOLDER_TABLE = "CREATE TABLE " + TABLE_NAME_EXCLUDED_FOLDER + " ("
                + TABLE_EXCLUDED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY,"
                + TABLE_EXCLUDED_FOLDER_COLUMN_FOLDER_PATH + " TEXT UNIQUE)";

        String CREATE_PINNED_FOLDER_TABLE = "CREATE TABLE " + TABLE_NAME_PINNED_FOLDER + " ("
                + TABLE_PINNED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY," + TABLE_PINNED_FOLDER_COLUMN_FOLDER_PATH
                + " TEXT UNIQUE)";

        String CREATE_LOCKED_FOLDER_TABLE = "CREATE TABLE " + TABLE_NAME_LOCKED_FOLDER + " ("
                + TABLE_LOCKED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY," + TABLE_LOCKED_FOLDER_COLUMN_FOLDER_PATH
                + " TEXT UNIQUE)";

        // FolderPath is UNIQUE, so each folder holds at most one cover image path.
        String CREATE_COVER_IMAGE_TABLE = "CREATE TABLE " + TABLE_NAME_COVER_IMAGE + " (" + TABLE_COVER_IMAGE_ID
                + " INTEGER PRIMARY KEY," + TABLE_COVER_IMAGE_FOLDER_PATH + " TEXT UNIQUE,"
                + TABLE_COVER_IMAGE_IMAGE_PATH + " TEXT )";

        // Flags such as IsAscending and ShowGroups are stored as INTEGER because SQLite has no
        // boolean type; TableViewProperties holds them as int and boolean.
        String CREATE_VIEW_PROPERTIES_TABLE = "CREATE TABLE " + TABLE_NAME_VIEW_PROPERTIES + " ("
                + TABLE_VIEW_PROPERTIES_ID + " INTEGER PRIMARY KEY," + TABLE_VIEW_PROPERTIES_VIEW_MODE + " INTEGER, "
                + TABLE_VIEW_PROPERTIES_FOLDER_FULL_PATH + " TEXT, " + TABLE_VIEW_PROPERTIES_SORT_STYLE + " INTEGER, "
                + TABLE_VIEW_PROPERTIES_IS_ASCENDING + " INTEGER, " + TABLE_VIEW_PROPERTIES_SHOW_GROUPS + " INTEGER, "
                + TABLE_VIEW_PROPERTIES_GROUP_TYPE + " INTEGER, " + TABLE_VIEW_PROPERTIES_VIEW_STYLE + " INTEGER )";

        String CREATE_RECYCLE_TABLE = "CREATE TABLE " + TABLE_NAME_RECYCLE_BIN + " (" + TABLE_RECYCLE_BIN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + TABLE_RECYCLE_DATE_DELETED + " INTEGER, "
                + TABLE_RECYCLE_ORIGINAL_PATH + " TEXT," + TABLE_RECYCLE_RECYCLED_PATH + " TEXT,"
                + TABLE_RECYCLE_UUID + " TEXT)";

        // The key is TEXT, matching the String id of TableServerMessage, so messages are looked up
        // by a string identifier rather than a row number.
        String CREATE_SERVER_MESSAGE_TABLE =
                "CREATE TABLE " + TABLE_NAME_SERVER_MESSAGE + " (" + TABLE_SERVER_MESSAGE_COLUMN_ID
                        + " TEXT PRIMARY KEY," + TABLE_SERVER_MESSAGE_COLUMN_NUM_TIMES_DISPLAYED + " INTEGER, "
                        + TABLE_SERVER_MESSAGE_COLUMN_LAST_DISPLAY_TIME + " INTEGER, "
                        + TABLE_SERVER_MESSAGE_COLUMN_PERCENTAGE + " INTEGER, "
                        + TABLE_SERVER_MESSAGE_COLUMN_DO_NOT_SHOW_AGAIN + " INTEGER, "
                        + TABLE_SERVER_MESSAGE_COLUMN_SHOW_MESSAGE_FOR_PERCENTAGE + " INTEGER)";

        db.execSQL(CREATE_IMAGE_TABLE);
        db.execSQL(CREATE_INCLUDE_FOLDER_TABLE);
        db.execSQL(CREATE_EXCLUDE_FOLDER_TABLE);
        db.execSQL(CREATE_PINNED_FOLDER_TABLE);
        db.execSQL(CREATE_LOCKED_FOLDER_TABLE);
        db.execSQL(CREATE_COVER_IMAGE_TABLE);
        db.execSQL(CREATE_VIEW_PROPERTIES_TABLE);
        db.execSQL(CREATE_RECYCLE_TABLE);
        db.execSQL(CREATE_SERVER_MESSAGE_TABLE);

        // These two tables come from helper methods because onUpgrade creates them with the same
        // statements, which keeps fresh and upgraded schemas alike.
        createFoldersCustomOrderTable(db);
        createFavoriteFolderTable(db);

        // Create index to prevent duplicate paths in database
        db.execSQL("CREATE UNIQUE INDEX image_path_unique_idx ON " + TABLE_NAME_IMAGE + "(" + TABLE_IMAGE_COLUMN_FULL_PATH + ")");
        // Upgrade step 10 creates this same index, so both fresh and upgraded files end with
        // IsFavorite indexed.
        db.execSQL("CREATE INDEX image_favoriteStatus ON " + TABLE_NAME_IMAGE + "(" + TABLE_IMAGE_COLUMN_IS_FAVORITE + ")");
    }

    void createFoldersCustomOrderTable(SQLiteDatabase db) {
        String CREATE_FOLDERS_CUSTOM_ORDER_TABLE =
                "CREATE TABLE " + TABLE_NAME_FOLDERS_CUSTOM_ORDER + " (" + TABLE_FOLDERS_CUSTOM_ORDER_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"+TABLE_FOLDERS_CUSTOM_ORDER_PATH+" TEXT)";

        db.execSQL(CREATE_FOLDERS_CUSTOM_ORDER_TABLE);
    }

    void createFavoriteFolderTable(SQLiteDatabase db) {
        String CREATE_FAVORITE_FOLDER_TABLE =
                "CREATE TABLE " + TABLE_NAME_FAVORITE_FOLDER + " (" + TABLE_FAVORITE_FOLDER_COLUMN_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"+ TABLE_FAVORITE_FOLDER_COLUMN_FOLDER_PATH+" TEXT UNIQUE)";

        db.execSQL(CREATE_FAVORITE_FOLDER_TABLE);
    }

    /**
     * Each block runs when the upgrade crosses its version, tested as oldVersion at most v-1 and
     * newVersion at least v, so steps apply in order and add up. For example, from 7 to 11 the
     * steps for 8, 9, 10 and 11 run, adding IsFavorite, the custom-order table, the favorite index
     * and the favorite-folder table. A file already at version 11 skips every block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion >= 2 && oldVersion <= 1) {
            // The CREATE statements in these steps repeat the text from onCreate; a change to one
            // of these tables has to be made in both places so both routes give one schema.
            String CREATE_COVER_IMAGE_TABLE = "CREATE TABLE " + TABLE_NAME_COVER_IMAGE + " (" + TABLE_COVER_IMAGE_ID
                    + " INTEGER PRIMARY KEY," + TABLE_COVER_IMAGE_FOLDER_PATH + " TEXT UNIQUE,"
                    + TABLE_COVER_IMAGE_IMAGE_PATH + " TEXT )";

            db.execSQL(CREATE_COVER_IMAGE_TABLE);
        }

        if (newVersion >= 3 && oldVersion <= 2) {
            String CREATE_RECYCLE_TABLE = "CREATE TABLE " + TABLE_NAME_RECYCLE_BIN + " (" + TABLE_RECYCLE_BIN_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + TABLE_RECYCLE_DATE_DELETED + " INTEGER, "
                    + TABLE_RECYCLE_ORIGINAL_PATH + " TEXT," + TABLE_RECYCLE_RECYCLED_PATH + " TEXT,"
                    + TABLE_RECYCLE_UUID + " TEXT)";

            db.execSQL(CREATE_RECYCLE_TABLE);
        }

        // ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column, so
        // LastModificationDate can be NULL in files upgraded from version 3 or earlier.
        if (newVersion >= 4 && oldVersion <= 3) {
            String UPDATE_IMAGE_TABLE_ADD_LAST_MODIFICATION_COLUMN =
                    "ALTER TABLE " + TABLE_NAME_IMAGE + " ADD COLUMN " + TABLE_IMAGE_COLUMN_LAST_MODIFICATION_DATE
                            + " INTEGER";

            db.execSQL(UPDATE_IMAGE_TABLE_ADD_LAST_MODIFICATION_COLUMN);
        }

        if (newVersion >= 5 && oldVersion <= 4) {
            String UPDATE_INCLUDED_FOLDER_TABLE_ADD_IS_CUSTOM_URI_COLUMN =
                    "ALTER TABLE " + TABLE_NAME_INCLUDED_FOLDER + " ADD COLUMN "
                            + TABLE_INCLUDED_FOLDER_COLUMN_IS_CUSTOM_URI + " INTEGER";

            db.execSQL(UPDATE_INCLUDED_FOLDER_TABLE_ADD_IS_CUSTOM_URI_COLUMN);
        }

        if (newVersion >= 6 && oldVersion <= 5) {
            String CREATE_LOCKED_FOLDER_TABLE = "CREATE TABLE " + TABLE_NAME_LOCKED_FOLDER + " ("
                    + TABLE_LOCKED_FOLDER_COLUMN_ID + " INTEGER PRIMARY KEY," + TABLE_LOCKED_FOLDER_COLUMN_FOLDER_PATH
                    + " TEXT UNIQUE)";

            db.execSQL(CREATE_LOCKED_FOLDER_TABLE);
        }

        if (newVersion >= 7 && oldVersion <= 6) {
            String CREATE_SERVER_MESSAGE_TABLE = "CREATE TABLE " + TABLE_NAME_SERVER_MESSAGE + " ("
                    + TABLE_SERVER_MESSAGE_COLUMN_ID + " TEXT PRIMARY KEY,"
                    + TABLE_SERVER_MESSAGE_COLUMN_NUM_TIMES_DISPLAYED + " INTEGER, "
                    + TABLE_SERVER_MESSAGE_COLUMN_LAST_DISPLAY_TIME + " INTEGER, "
                    + TABLE_SERVER_MESSAGE_COLUMN_PERCENTAGE + " INTEGER, "
                    + TABLE_SERVER_MESSAGE_COLUMN_DO_NOT_SHOW_AGAIN + " INTEGER, "
                    + TABLE_SERVER_MESSAGE_COLUMN_SHOW_MESSAGE_FOR_PERCENTAGE + " INTEGER)";

            db.execSQL(CREATE_SERVER_MESSAGE_TABLE);
        }

        // As with the step above, rows already present get NULL in IsFavorite rather than a
        // number.
        if (newVersion >= 8 && oldVersion <= 7) {
            String UPDATE_IMAGE_TABLE_ADD_IS_FAVORITE_COLUMN =
                    "ALTER TABLE " + TABLE_NAME_IMAGE + " ADD COLUMN " + TABLE_IMAGE_COLUMN_IS_FAVORITE + " INTEGER";

            db.execSQL(UPDATE_IMAGE_TABLE_ADD_IS_FAVORITE_COLUMN);
        }

        // Reuses the onCreate helper so the custom-order table matches a fresh install exactly.
        if (newVersion >= 9 && oldVersion <= 8)
        {
            createFoldersCustomOrderTable(db);
        }

        if (newVersion >= 10 && oldVersion <= 9) {
            db.execSQL("CREATE INDEX image_favoriteStatus ON " + TABLE_NAME_IMAGE + "(" + TABLE_IMAGE_COLUMN_IS_FAVORITE + ")");
        }

        if (newVersion >= 11 && oldVersion <= 10)
        {
            createFavoriteFolderTable(db);
        }
    }

    /**
     * Mirrors a ServerMessage row keyed by its string id, with the display count, last display
     * time and percentage settings.
     */
    public static class TableServerMessage {
        public TableServerMessage(String aDatabaseIdStr, int aNumTimesDisplayed, long aLastDisplayTime,
                                  int aPercentage, boolean aShowMessageForPercentage) {
            id = aDatabaseIdStr;
            numTimesDisplayed = aNumTimesDisplayed;
            lastDisplayTime = aLastDisplayTime;
            percentage = aPercentage;
            showMessageForPercentage = aShowMessageForPercentage;
        }

        public String id;
        public int numTimesDisplayed;
        public long lastDisplayTime;
        public int percentage;
        public boolean showMessageForPercentage;
    }

    public static class TableViewProperties {
        /**
         * Parameters run sortType, sortAscending, viewStyle, showGroups, groupType, unlike the
         * table's column order, which puts ShowGroups and GroupType before ViewStyle, so callers
         * must pass values by this signature.
         */
        public TableViewProperties(int aDatabaseId, int aViewMode, String aFolderFullPathStr, int aSortType, int aSortAscending,
                                   int aViewStyle, boolean aShowGroups, int aGroupType) {
            id = aDatabaseId;
            viewMode = aViewMode;
            fullPath = aFolderFullPathStr;
            sortType = aSortType;
            isAscending = aSortAscending;
            viewStyle = aViewStyle;
            showGroups = aShowGroups;
            groupType = aGroupType;
        }

        public int id;
        public int viewMode;
        public String fullPath;
        public int sortType;
        /**
         * Kept as int, while showGroups is a boolean, though both are INTEGER columns.
         */
        public int isAscending;
        public int viewStyle;
        public boolean showGroups;
        public int groupType;
    }

    public static class TableCoverImage {
        /**
         * The aFullPath argument becomes folderPath, the UNIQUE key of CoverImage.
         */
        public TableCoverImage(long aId, String aFullPath, String aImagePath) {
            id = aId;
            folderPath = aFullPath;
            imagePath = aImagePath;
        }

        public long id;
        public String folderPath;
        public String imagePath;
    }

    public static class TableIncludedExcludedFolder {
        /**
         * Shared by included and excluded folders; only IncludedFolder has an IsCustomUri column,
         * so the flag has a stored column only for that table.
         */
        public TableIncludedExcludedFolder(long aId, String aFullPath, boolean aIsCustomUri) {
            id = aId;
            fullPath = aFullPath;
            isCustomUri = aIsCustomUri;
        }

        public long id;
        public String fullPath;
        public boolean isCustomUri;
    }
}
