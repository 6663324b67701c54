/*
 * Serves files to other apps through content Uris of the form item/<n> or msitem/<n>, where n is a
 * small id kept in memory. getUriFromPath registers a path in the shared static map and returns a
 * MediaStore Uri when one is found, else an item Uri. Incoming Uris are turned back into a local
 * id by getLocalIdFromUri, and into a path by getPathFromId. query builds a one-row MatrixCursor
 * from that path, and openFile relies on ContentProvider.openFileHelper, which reads the _data
 * column from query and opens that file. The map lives only as long as the process, so ids are not
 * kept across a restart.
 */
package com.dordavio.quicksimplegallery.contentProvider;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

// a custom content provider that allows files from the MediaStore to be reached
public class MyFileProvider extends ContentProvider
{
    public static final String AUTHORITY = "com.dordavio.gallery.elite.pro.contentProvider.MyFileProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    private static final int INTERNAL_DATABASE = 1;
    private static final int MEDIA_STORE_DATABASE = 2;

    /**
     * Each registered path maps to its local id; getPathFromId and getType find a path from an id
     * by scanning every entry.
     */
    static HashMap<String, Integer> mListOfIds = new HashMap<String, Integer>(); // file paths vs their local id
    /**
     * Last id handed out; the first id assigned is 1, so 0 never matches a path and a Uri parsed
     * to 0 resolves to no file.
     */
    static int aCurrentMaxId = 0;
		
    private final static UriMatcher mUriMatcher;
    // prepare the UriMatcher
    static
    {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the msitem match is tested later; item Uris and unmatched Uris both use their
        // parsed number directly as a local id.
        mUriMatcher.addURI(AUTHORITY, "item/#", INTERNAL_DATABASE);
        mUriMatcher.addURI(AUTHORITY, "msitem/#", MEDIA_STORE_DATABASE);
    }

	/**
	 * Fills one cursor row in projection order; the path is looked up once and shared by all
	 * columns, and it is null when the id was never registered.
	 */
	private void addRow(MatrixCursor cursorToAdd, String[] columnNames, int aID)
	{
		Object[] aObjectsArray = new Object[columnNames.length];

		String aPathStr = getPathFromId(aID);
		int i = 0;
		for (String columnName: columnNames)
		{
			aObjectsArray[i] = getValue(columnName, aPathStr, aID);
			++i;
		}

		cursorToAdd.addRow(aObjectsArray);
	}

	// delete is not supported
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
    
    /**
     * Returns the id already bound to a path or binds the next one: registering a.jpg then b.jpg
     * gives 1 and 2, and a.jpg again returns 1. HashMap accepts a null key, so a null path gets an
     * id too.
     */
    private static Integer getId(String aKey)
    {
    	if (mListOfIds.containsKey(aKey))
    	{
    		return mListOfIds.get(aKey);
    	} else
    	{
    		++aCurrentMaxId;
    		mListOfIds.put(aKey, aCurrentMaxId);
    		return aCurrentMaxId;
    	}
    }

    /**
     * Resolves the id the same way query does and derives the MIME type from the path with
     * CommonFunctions; an id with no registered path yields null.
     */
    @Override
    public String getType(Uri uri)
    {
        int aID = getLocalIdFromUri(uri);

        String aPathStr = null;
        for (Map.Entry<String, Integer> entry : mListOfIds.entrySet())
        {
            if (aID == entry.getValue())
            {
                aPathStr = entry.getKey();
            }
        }

        if (aPathStr == null)
        {
            return null;
        } else
        {
            return CommonFunctions.getMimeType(aPathStr);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    // opens the file behind the Uri for another application
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException, SecurityException
    {
        return openFileHelper(uri, mode);
    }
    
    /**
     * ContentUris.parseId reads the last segment, and a non-numeric one makes this return 0. For
     * msitem Uris the number is a MediaStore id: it is turned into a file path and that path is
     * registered, so msitem/42 whose file is the first path seen becomes local id 1.
     */
    private int getLocalIdFromUri(Uri uri)
    {
        int aID;
        try
        {
            aID = (int) ContentUris.parseId(uri);
        } catch (Exception e)
        {
            return 0;
        }

        if (mUriMatcher.match(uri) == MEDIA_STORE_DATABASE)
        {
            String aPath = CommonFunctions.GetMediaStoreImagePathFromId(aID, Globals.mApplicationContext);
            aID = getId(aPath);
        }

        return aID;
    }

    // returns a single row describing the file behind the Uri
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortBy)
    {
        int aID = getLocalIdFromUri(uri);

        // With no projection the row holds _id, _data, mime type, date taken and display name;
        // date taken is not among the columns getValue fills, so it comes back null.
        if (projection == null)
        {
        	projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE , MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DISPLAY_NAME };
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        addRow(cursor, projection, aID);
        return cursor;
    }

    // update is not supported
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    // this is the Uri to reach a file id
    public static Uri getUriFromId(int id)
    {
        return Uri.parse(CONTENT_URI + "/item" + "/" + id);
    }
    
    // this is the Uri to reach a file id that comes from a media store file
    public static Uri getUriFromMediaStoreId(int id)
    {
        return Uri.parse(CONTENT_URI + "/msitem" + "/" + id);
    }
    
    // transforms a full path of a file into a Uri that can be given to another application
    public static Uri getUriFromPath(String pathStr, Activity activity)
    {
    	return getUriFromPath(pathStr, activity, false);
    }
    
    // transforms a full path of a file into a Uri that can be given to another application
    public static Uri getUriFromPath(String pathStr, Activity activity, boolean avoidUsingNewApi)
    {
        // The path is registered before the MediaStore lookup, so it gets a local id even when a
        // MediaStore Uri is returned.
        Integer id = getId(pathStr);

        Uri aMediaStoreUri = null;
        try
        {
            // A failing MediaStore lookup is printed and then treated as no match, which selects
            // the item Uri.
            aMediaStoreUri = CommonFunctions.GetMediaStoreURIFromPath(pathStr, activity);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        Uri uri;
        if (aMediaStoreUri != null)
        {
            uri = aMediaStoreUri;
        } else // return uri to actual file if cannot find media store uri
        {
            uri = getUriFromId(id);
        }
        
		if (uri == null)
		{
		    File file = new File(pathStr);
		    if (file.exists())
		    {
		        uri = CommonFunctions.getFileUriFinal(pathStr, activity);
		    } else
		    {
		        uri = Uri.parse(pathStr);
		    }
		}
		
		if (uri == null)
		{
		    File file = new File(pathStr);
			uri = Uri.fromFile(file);
		}

        return uri;	
    }

    // returns the path registered under the given local id
	public static String getPathFromId(int id)
	{
		for (Map.Entry<String, Integer> entry : mListOfIds.entrySet())
		{
			if (id == entry.getValue())
			{
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Maps one column name to its value; null, empty and unlisted names yield null. SIZE is the
	 * file length, 0 with no path, and File.length also gives 0 for a file that does not exist.
	 */
	private Object getValue(String columnName, String path, int aID)
	{
		if (columnName == null)
		{
			return null;
		}
		else if (columnName.equals(""))
		{
			return null;
		}
		else if (columnName.equals(MediaStore.MediaColumns._ID))
		{
			return aID;
		}
		else if (columnName.equals(MediaStore.MediaColumns.DATA))
		{
			return path;
		}
		else if (columnName.equals(MediaStore.MediaColumns.MIME_TYPE))
		{
			return CommonFunctions.getMimeType(path);
		}
		else if (columnName.equals(MediaStore.MediaColumns.SIZE))
		{
			if (path == null)
			{
				return 0L;
			}
			File file = new File(path);
			return file.length();
		}
		else if (columnName.equals(MediaStore.MediaColumns.DISPLAY_NAME))
		{
			return path == null ? null : (new File(path)).getName();
		}
		return null;
	}
}
