/*
 * Stores and reads the gallery's persistent state in one SQLite database: cached thumbnails with
 * file modification dates, favorite images, favorite, locked and pinned folders, included and
 * excluded scan folders, folder cover images, a custom folder order, per-view sort and display
 * settings, recycle-bin entries and server-message display counters. Almost every public method
 * first calls isDatabaseConnectionOK, which lazily opens mDatabase through reconnect, so a failed
 * open leaves the wrapper usable and the next call tries again. Reads walk a Cursor from
 * moveToFirst until isAfterLast and close it before returning. Upserts first query for an existing
 * row and then choose insert or update. Thumbnails are JPEG or PNG blobs, decoded into reusable
 * bitmaps with pooled decode options.
 */
package com.dordavio.quicksimplegallery.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.adapters.IncludedExcludedFoldersAdapter.IncludedExcludedFolderItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ServerMessage;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.classes.StorageUtils.StorageInfo;
import com.dordavio.quicksimplegallery.classes.ThumbnailsManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator.TableCoverImage;
import com.dordavio.quicksimplegallery.database.DatabaseCreator.TableIncludedExcludedFolder;
import com.dordavio.quicksimplegallery.database.DatabaseCreator.TableServerMessage;
import com.dordavio.quicksimplegallery.database.DatabaseCreator.TableViewProperties;
import com.dordavio.quicksimplegallery.pool.BitmapOptionsPoolObject;
import com.dordavio.quicksimplegallery.pool.BitmapOptionsPoolObjectFactory;
import com.dordavio.quicksimplegallery.pool.ObjectPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Wraps one database file and keeps it open in mDatabase. Several methods write through
 * Globals.mDatabaseWrapper.mDatabase rather than their own field, so they act on this object's
 * connection only when this instance is the one held in Globals.
 */
public class DatabaseWrapper {
	/**
	 * File path given to the database helper on every reconnect attempt.
	 */
	public String mDatabasePath;
	/**
	 * Null until reconnect succeeds; stays null after a failed open, which makes
	 * isDatabaseConnectionOK retry.
	 */
	public SQLiteDatabase mDatabase = null;
	/**
	 * Quality passed to Bitmap.compress, on the 0 to 100 scale; it matters for the JPEG
	 * thumbnails, while PNG encoding is lossless and ignores it.
	 */
	public static int THUMB_QUALITY = 70;
	/**
	 * A 16 KiB scratch buffer handed to BitmapFactory as inTempStorage on the fresh-decode path.
	 * Being static, it is one buffer for every instance and every decode.
	 */
	public static byte[] mInTempStorage = new byte[16 * 1024]; 
	/**
	 * Decode option objects are taken from this pool for each decode and handed back afterwards,
	 * so a decode does not allocate new options.
	 */
	public static ObjectPool mBitmapOptionsPool = new ObjectPool(new BitmapOptionsPoolObjectFactory(), 50);
	
	/**
	 * The constructor tries to open the database at once; if that fails the object is still built
	 * with mDatabase null.
	 */
	public DatabaseWrapper(String filePath) {
		mDatabasePath = filePath;
		isDatabaseConnectionOK();
	}
	
	/**
	 * Appends one entry per storage root that StorageUtils reports, with id 0 and not a custom
	 * URI, to the given list, or to a new list when null is passed. Duplicates are skipped
	 * according to the element type's equals, and the same list is returned, now changed.
	 */
	private ArrayList<TableIncludedExcludedFolder> getDefaultIncludedFolders(ArrayList<TableIncludedExcludedFolder> destinationFolders) {
		if(destinationFolders == null)
			destinationFolders = new ArrayList<TableIncludedExcludedFolder>();
		for (StorageInfo storageInfo : StorageUtils.getStorageList()) {
			TableIncludedExcludedFolder fd = new TableIncludedExcludedFolder(0, storageInfo.fixedPath, false);
			if(!destinationFolders.contains(fd))
				destinationFolders.add(fd);
		}
		return destinationFolders;
	}
	
	/**
	 * True when FavoriteFolder has at least one row whose FullPath equals the argument exactly;
	 * false also when there is no connection.
	 */
	private boolean isFolderFavorite(String pathToBeCheck){
		
		if(!isDatabaseConnectionOK())
			return false;

		boolean replyval = false;
		Cursor rawQuery = mDatabase.rawQuery("select _ID from FavoriteFolder where FullPath=?", new String[]{pathToBeCheck});
		if (rawQuery == null || !rawQuery.moveToFirst()) 
			replyval = false;
		else 
			replyval = true;
		
		rawQuery.close();
		return replyval;
	}
	
	/**
	 * Same existence check as isFolderFavorite, against LockedFolder.
	 */
	private boolean isFolderLocked(String pathToBeCheck){
		
		if(!isDatabaseConnectionOK())
			return false;

		boolean replyval = false;
		Cursor rawQuery = mDatabase.rawQuery("select _ID from LockedFolder where FullPath=?", new String[]{pathToBeCheck});
		if (rawQuery == null || !rawQuery.moveToFirst()) 
			replyval = false;
		else 
			replyval = true;
		
		rawQuery.close();
		return replyval;
	}
	
	/**
	 * Same existence check as isFolderFavorite, against PinnedFolder.
	 */
	private boolean isFolderPinned(String pathToBeCheck) {
		
		if(!isDatabaseConnectionOK())
			return false;

		boolean replyval = false;
		Cursor rawQuery = mDatabase.rawQuery("select _ID from PinnedFolder where FullPath=?", new String[]{pathToBeCheck});
		if (rawQuery == null || !rawQuery.moveToFirst()) 
			replyval = false;
		else 
			replyval = true;
		
		rawQuery.close();
		return replyval;
	}
	
	/**
	 * Decodes a stored thumbnail blob at the given inSampleSize, for example 2 to halve width and
	 * height. It first tries to decode into a bitmap that the ThumbnailsManager can spare for that
	 * scale; if that does not produce a bitmap, it decodes into a fresh mutable bitmap. It returns
	 * null when there is no connection or the bytes cannot be decoded.
	 */
	private Bitmap loadBitmapFromArray(byte[] fileBytes, ThumbnailsManager mImageWorker, int imgScale) {
		if(!isDatabaseConnectionOK())
			return null;
		Bitmap bm = null;
        Bitmap recycledBm = mImageWorker.getAvailableBitmap(imgScale);
        if(recycledBm != null) {

            // inBitmap asks the decoder to reuse the spare bitmap's memory; the decoder rejects it
            // with an exception when the bitmap is not compatible, and the catch below absorbs
            // that so the code falls through to the fresh decode.
            BitmapOptionsPoolObject options = (BitmapOptionsPoolObject) mBitmapOptionsPool.newObject();
            options.inBitmap = recycledBm;
            options.inSampleSize = imgScale;
            try {
                bm = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);

                // If the decoder returned some other bitmap, the spare one was not used, so it is
                // recycled here rather than left alive.
                if (bm != recycledBm) {
                    recycledBm.recycle();
                }
            } catch (Exception e) {
                // bitmap couldn't be decoded. Must be a corrupt file.
            }
            mBitmapOptionsPool.freeObject(options);
        }
		// Reached when there was no spare bitmap, reuse threw, or decoding returned null.
		if(bm == null) {
            BitmapOptionsPoolObject options = (BitmapOptionsPoolObject) mBitmapOptionsPool.newObject();
            // The options come from a shared pool and may still hold an earlier caller's inBitmap,
            // so each field this decode relies on is set explicitly.
            options.inMutable = true;
            options.inBitmap = null;
            options.inSampleSize = imgScale;
            options.inPreferredConfig = Globals.THUMBS_BITMAP_CONFIG;
            options.inTempStorage = mInTempStorage;
            bm = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
            // The decoder may ignore inMutable, so an immutable result is copied into a mutable
            // bitmap and the original freed. Callers can then draw on the result or reuse it as a
            // later inBitmap.
            if(bm != null && !bm.isMutable()) {
                Bitmap tempBm = bm.copy(Globals.THUMBS_BITMAP_CONFIG, true); // need a mutable bitmap for later
                bm.recycle();
                bm = tempBm;
            }

			if(options != null) {
                mBitmapOptionsPool.freeObject(options);
            }
		}
        return bm;
	}
	
	/**
	 * Records a file moved into the recycle bin, keyed by uuid, with the deletion time in
	 * milliseconds since the epoch. The column really is named RecacledPath, and
	 * loadRecycleBinItems reads it back under that name.
	 */
	public void addImageToRecycleBin(String uuid, String originalPath, String recycleBinPath) {
		
		if (!isDatabaseConnectionOK()) 
			return;
		
		ContentValues values = new ContentValues();
		values.put("OriginalPath", originalPath);
		values.put("RecacledPath", recycleBinPath);
		values.put("Uuid", uuid);
		values.put("DateDeleted", System.currentTimeMillis());
		
		mDatabase.insert("RecycleBin", null, values);
	}
	
	/**
	 * Clears every cached thumbnail but keeps the Image rows and their IsFavorite flags. VACUUM
	 * then rebuilds the file so the freed blob space is returned. Unlike most methods this one
	 * does no connection check, so mDatabase must already be open.
	 */
	public void deleteAllThumbnail() {
		mDatabase.execSQL("update Image set Thumbnail = null");
		mDatabase.execSQL("vacuum");
	}

	/**
	 * For each item, deletes the recycle-bin file and, only when that file is gone afterwards, its
	 * RecycleBin row, so a row is never dropped while its file still exists. Returns false if any
	 * file could not be removed. An exception stops the loop, and the method returns whatever
	 * result it had reached by then.
	 */
	public boolean deleteImagesFromRecycleBin(ArrayList<ImageAdapterItem> items ) {
		
		if (!isDatabaseConnectionOK()) 
			return false;
		
		boolean replyval = true;
		try {
			for (ImageAdapterItem imageAdapterItem : items) {
				
				String pathToBeDeleted = imageAdapterItem.recycleBinPath;
				File fileToBeDeleted = new File(pathToBeDeleted);
				boolean result = fileToBeDeleted.delete();
				
				// File.delete reports false for a file that was already missing; the exists check
				// counts that case as success, so its stale row is still removed.
				if(!result) {
					if(!fileToBeDeleted.exists())
						result = true;
					
					if(!result)
						replyval = false;
				}
				
				if(result) 
					mDatabase.execSQL("delete from RecycleBin where Uuid = ?", new String[]{imageAdapterItem.recycleBinUuid});
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return replyval;
	}
	
	/**
	 * Nulls only the blob for one path; the row and its IsFavorite flag remain. Requires an open
	 * connection.
	 */
	public void deleteThumbnail(String filepath) {
		mDatabase.execSQL("update Image set Thumbnail = null where FullPath = ?", new String[]{filepath});
	}
	
	/**
	 * Runs every deleteThumbnail inside one transaction, so the updates commit together; an
	 * exception skips setTransactionSuccessful and endTransaction then rolls all of them back.
	 */
	public void deleteThumbnails(ArrayList<String> filespath){
		mDatabase.beginTransaction();
		try {
			for (String filePath : filespath) {
				deleteThumbnail(filePath);
			}
			mDatabase.setTransactionSuccessful();
		}finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * A null folder is ignored instead of being bound as a query argument.
	 */
	public void deleteViewPropertiesForImagesFolder(String folderPath) {
		if(folderPath == null) return;
		mDatabase.execSQL("delete from ViewProperties where FolderFullPath = ?", new String[]{folderPath});
	}
	
	/**
	 * The mode is bound as its decimal string, for example 3 becomes "3", and SQLite compares it
	 * against the stored ViewMode.
	 */
	public void deleteViewPropertiesForPropertiesMode(int propertiesMode) {
		mDatabase.execSQL("delete from ViewProperties where ViewMode = ?", new String[]{Integer.toString(propertiesMode)});
	}
	
	/**
	 * Adds each given path to ExcludedFolder unless the excluded list read at the start already
	 * holds it, compared without regard to case. A null or empty list does nothing.
	 */
	public void excludeFolders(ArrayList<String> pathsToBeExcludedFromDb) {
		if(pathsToBeExcludedFromDb == null || pathsToBeExcludedFromDb.size() == 0)
			return;
		
		ArrayList<TableIncludedExcludedFolder> excludedFolders = getIncludedExcludedFoldersFromDB(false,true,false);
		
		for (String basePath : pathsToBeExcludedFromDb) {
			
			if(existsIncludedExcludedFolder(excludedFolders, basePath))
				continue;
			
			ContentValues cv = new ContentValues();
			cv.put("FullPath", basePath);
			Globals.mDatabaseWrapper.mDatabase.insert("ExcludedFolder", null, cv);
		}
	}
	
	/**
	 * Case-insensitive match on full path, so "/Storage/DCIM" matches "/storage/dcim". newPath
	 * must not be null.
	 */
	public boolean existsIncludedExcludedFolder(ArrayList<TableIncludedExcludedFolder> folders, String newPath){
		for (TableIncludedExcludedFolder tableIncludedExcludedFolder : folders) {
			if(tableIncludedExcludedFolder.fullPath.toLowerCase().equals(newPath.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * Returns every CoverImage row, or null when there is no connection; an empty table gives an
	 * empty list.
	 */
	public ArrayList<TableCoverImage> getAllCoverImages(){
		if(!isDatabaseConnectionOK())
			return null;

		ArrayList<TableCoverImage> coverImages = new ArrayList<TableCoverImage>();
		Cursor rawQuery = mDatabase.rawQuery("select * from CoverImage", null);
		
		rawQuery.moveToFirst();

		String FolderPath,ImagePath;
        int id, idColumnIndex, folderPathColumnIndex, imagePathColumnIndex;
		
		// Column indexes are looked up once before the loop, because "select *" does not fix their
		// positions.
		idColumnIndex = rawQuery.getColumnIndex("_ID");
		folderPathColumnIndex = rawQuery.getColumnIndex("FolderPath");
		imagePathColumnIndex = rawQuery.getColumnIndex("ImagePath");

		while (!rawQuery.isAfterLast()){
			FolderPath = rawQuery.getString(folderPathColumnIndex);
			ImagePath = rawQuery.getString(imagePathColumnIndex);
			id = rawQuery.getInt(idColumnIndex);

			coverImages.add(new TableCoverImage(id, FolderPath, ImagePath));
			
			rawQuery.moveToNext();
		}
		
		rawQuery.close();
		return coverImages;
	}
	
	/**
	 * Shorthand for reading only the included folders that are not custom URIs.
	 */
	public ArrayList<TableIncludedExcludedFolder> getAllFoldersToScan(boolean appendDefaultFilesToo){
		return getAllFoldersToScan(appendDefaultFilesToo, true, false);
	}
	
	/**
	 * Reads included folders filtered by the two URI flags. The default storage roots are then
	 * added when the global scanDefaultStorageLocations setting is on or the caller asks for them.
	 */
	public ArrayList<TableIncludedExcludedFolder> getAllFoldersToScan(boolean appendDefaultFilesToo, boolean isDefaultUri, boolean isCustomUri) {	
		ArrayList<TableIncludedExcludedFolder> foldersToScans = getIncludedExcludedFoldersFromDB(true, isDefaultUri, isCustomUri);
		return (Globals.scanDefaultStorageLocations || appendDefaultFilesToo) ? getDefaultIncludedFolders(foldersToScans) : foldersToScans;
	}
	
	/** Tries to get the image thumbnail from database.
	 * 
	 * @param filepath
	 * @param mImageWorker
	 * @param imgScale
	 * @return the thumbnail bitmap (or null) and its stored last modification date
	 */
	public Object[] getBitmap(String filepath, ThumbnailsManager mImageWorker, int imgScale) {
		if(!isDatabaseConnectionOK()) return null;
		
		if(filepath == null || filepath.equals("")) return null;
		
		Bitmap bm = null;
		long lastModificationDate = 0;
		
		try {
			Cursor rawQuery = mDatabase.rawQuery("select Thumbnail, LastModificationDate from Image where FullPath = ?", new String[]{filepath});
		
			if(rawQuery == null)
				return null;
			
			rawQuery.moveToFirst();
			
			int thumbColumnIndex = rawQuery.getColumnIndex("Thumbnail");
			int lastModificationColumnIndex = rawQuery.getColumnIndex("LastModificationDate");
			
			// FullPath is expected to be unique. If several rows match, every blob is decoded and
			// the last row's bitmap and date are returned.
			while (!rawQuery.isAfterLast()) {
				byte[] fileBytes = rawQuery.getBlob(thumbColumnIndex);
				lastModificationDate = rawQuery.getLong(lastModificationColumnIndex);
				
				// A row whose thumbnail was cleared still returns its date, with a null bitmap.
				if(fileBytes != null)
                    try {
                        bm = loadBitmapFromArray(fileBytes, mImageWorker, imgScale);
                    } catch(OutOfMemoryError e) {
                        // On OutOfMemoryError the shared thumbnail cache is emptied and no bitmap
                        // is returned for this row. Other exceptions are swallowed by the outer
                        // catch, which returns whatever had been read before the failure.
                        Log.d("BI", "Our of memory in getBitmap(), clearing thumbnails cache.");
                        // clear images if memory is getting low
                        Globals.mThumbnailsManager.clearCache();
                    }

				rawQuery.moveToNext();
			}
			rawQuery.close();
		}catch (Exception e) {
		}
		
		return new Object[]{bm, lastModificationDate}; 
	}
	
	/**
	 * Returns the first CoverImage row for the folder, or null when there is none or no
	 * connection. setCoverImageForFolder uses this to choose between insert and update.
	 */
	public TableCoverImage getCoverImageForPath(String categoryPath) {
		if(!isDatabaseConnectionOK())
			return null;
		TableCoverImage coverImage = null;
		Cursor rawQuery = mDatabase.rawQuery("select * from CoverImage where FolderPath=?", new String[]{categoryPath});
		
		rawQuery.moveToFirst();
		
		String FolderPath,ImagePath;
        int id, idColumnIndex, folderPathColumnIndex, imagePathColumnIndex;
		
		idColumnIndex = rawQuery.getColumnIndex("_ID");
		folderPathColumnIndex = rawQuery.getColumnIndex("FolderPath");
		imagePathColumnIndex = rawQuery.getColumnIndex("ImagePath");
		
		if (!rawQuery.isAfterLast()){
			FolderPath = rawQuery.getString(folderPathColumnIndex);
			ImagePath = rawQuery.getString(imagePathColumnIndex);
			id = rawQuery.getInt(idColumnIndex);
			
			coverImage = new TableCoverImage(id, FolderPath, ImagePath);
		}
		
		rawQuery.close();
		return coverImage;
	}
	
	/**
	 * getInclFolders picks IncludedFolder or ExcludedFolder. For included folders, (true, false)
	 * adds " where IsCustomUri = 0" and (false, true) adds " where IsCustomUri = 1", while (true,
	 * true) or (false, false) applies no filter. Excluded rows are never filtered and always
	 * report isCustomUri false. With no connection the list is empty, not null.
	 */
	public ArrayList<TableIncludedExcludedFolder> getIncludedExcludedFoldersFromDB(boolean getInclFolders, boolean isDefaultUri, boolean isCustomUri) {
		ArrayList<TableIncludedExcludedFolder> replyval = new ArrayList<TableIncludedExcludedFolder>();
		if(!isDatabaseConnectionOK())
			return replyval;
			
		
		String condition = "";
		if(getInclFolders)
			if(isDefaultUri && !isCustomUri)
				condition = " where IsCustomUri = 0";
			else if(!isDefaultUri && isCustomUri)
				condition = " where IsCustomUri = 1";
		
		Cursor rawQuery = mDatabase.rawQuery("select * from " + (getInclFolders ? "IncludedFolder" : "ExcludedFolder") + condition, null);
		
		rawQuery.moveToFirst();
		
		int fullPathColumnIndex;
        int idColumnIndex;
        int isCustomUriColumnIndex = 0;
		idColumnIndex = rawQuery.getColumnIndex("_ID");
		if(getInclFolders)
			isCustomUriColumnIndex = rawQuery.getColumnIndex("IsCustomUri");

		fullPathColumnIndex = rawQuery.getColumnIndex("FullPath");
		
		while (!rawQuery.isAfterLast()){
			
			int id = rawQuery.getInt(idColumnIndex);
            String folderPath = rawQuery.getString(fullPathColumnIndex);
            
            boolean isCustomUriTemp = false;
            if(getInclFolders)
				isCustomUriTemp = !rawQuery.isNull(isCustomUriColumnIndex) && rawQuery.getInt(isCustomUriColumnIndex) != 0;
            
			replyval.add(new TableIncludedExcludedFolder(id, folderPath, isCustomUriTemp));
			
			rawQuery.moveToNext();
		}
		rawQuery.close();
		
		return replyval;
	}

	/**
	 * Looks up a message's display record by id; null when no row exists or there is no
	 * connection. The finally block closes the cursor on every return path.
	 */
	public TableServerMessage getServerMessage(String messageId) {
		if(!isDatabaseConnectionOK())
			return null;
		
		Cursor rawQuery = null;
		String query = "select * from ServerMessage where _ID = ?";
		TableServerMessage replyval = null;
		
		try {
			rawQuery = mDatabase.rawQuery(query, new String[]{String.valueOf(messageId)});
			
			if(rawQuery == null)
				return replyval;
	
			int idIndex = rawQuery.getColumnIndex("_ID");
			int numTimesDisplayedIndex = rawQuery.getColumnIndex("NumTimesDisplayed");
			int lastDisplayimeIndex = rawQuery.getColumnIndex("LastDisplayTime");
			int percentageIndex = rawQuery.getColumnIndex("Percentage");
			int showMessageForPercentageIndex = rawQuery.getColumnIndex("ShowMessageForPercentage");
			
			rawQuery.moveToFirst();
			
			if (!rawQuery.isAfterLast()){
				String id = rawQuery.getString(idIndex);
				int numTimesDisplayed = rawQuery.getInt(numTimesDisplayedIndex);
				long lastDisplayTime = rawQuery.getLong(lastDisplayimeIndex);
				// A NULL Percentage becomes -1, and ShowMessageForPercentage is true only when the
				// stored value is exactly 1; a NULL counts as false.
				int percentage = rawQuery.isNull(percentageIndex) ? -1 : rawQuery.getInt(percentageIndex);
				boolean showMessageForPercentage = rawQuery.isNull(showMessageForPercentageIndex) ? false : rawQuery.getInt(showMessageForPercentageIndex) == 1;
				
				replyval = new TableServerMessage(id, numTimesDisplayed, lastDisplayTime, percentage, showMessageForPercentage);
			}
		}finally{
			if(rawQuery != null)
				rawQuery.close();
		}
		
		return replyval;
	}

	/**
	 * Adds the folder only when no row with the same exact path exists, so calling it again does
	 * not create duplicates.
	 */
	public void insertFavoriteFolder(String fullPath){
		if(!isDatabaseConnectionOK())
			return;
		ContentValues cv = new ContentValues();
		cv.put("FullPath", fullPath);
		if(!isFolderFavorite(fullPath))
			mDatabase.insert("FavoriteFolder", null, cv);
	}
	
	/**
	 * Same insert-if-absent pattern as insertFavoriteFolder, for LockedFolder.
	 */
	public void insertLockedFolder(String fullPath){
		if(!isDatabaseConnectionOK())
			return;
		ContentValues cv = new ContentValues();
		cv.put("FullPath", fullPath);
		if(!isFolderLocked(fullPath))
			mDatabase.insert("LockedFolder", null, cv);
	}
	
	/**
	 * Stores or replaces the thumbnail blob and the file's current modification time for a path,
	 * keeping any other columns such as IsFavorite. A null bitmap stores a NULL blob.
	 * File.lastModified gives 0 for a missing file, so 0 is stored then.
	 */
	public void insertOrReplaceThumbnail(String filePath, Bitmap thumbnail) {
		if(!isDatabaseConnectionOK())
			return;
		byte[] data = null;
		
		if(thumbnail != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Bitmaps one pixel wide or less are stored as PNG and all others as JPEG at
			// THUMB_QUALITY.
			if(thumbnail.getWidth() <= 1) 
				thumbnail.compress(Bitmap.CompressFormat.PNG, THUMB_QUALITY, baos);
			else
				thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, baos);
			data = baos.toByteArray();
		}
		
		File file = new File(filePath);
		long modificationDate = file.lastModified();
		
		ContentValues cv = new ContentValues();
		
		cv.put("FullPath", filePath);
		cv.put("Thumbnail", data);
		cv.put("LastModificationDate", modificationDate);
		
		Cursor rawQuery = mDatabase.rawQuery("select _ID from Image where FullPath=?" , new String[]{filePath});
		// Insert when no Image row exists for the path; otherwise update that row in place, so the
		// existing row keeps its _ID.
		if(rawQuery.getCount() == 0 || !rawQuery.moveToFirst())
			mDatabase.insert("Image", null, cv);
		else
			mDatabase.updateWithOnConflict("Image", cv, "FullPath=?", new String[]{filePath}, SQLiteDatabase.CONFLICT_IGNORE);
		
		rawQuery.close();
	}
	
	/**
	 * Same insert-if-absent pattern as insertFavoriteFolder, for PinnedFolder.
	 */
	public void insertPinnedFolder(String fullPath){
		if(!isDatabaseConnectionOK())
			return;
		ContentValues cv = new ContentValues();
		cv.put("FullPath", fullPath);
		if(!isFolderPinned(fullPath))
			mDatabase.insert("PinnedFolder", null, cv);
	}

	/**
	 * Creates a ServerMessage row with a zero display count and a zero last display time, copying
	 * the message's percentage settings.
	 */
	public void insertServerMessage(ServerMessage message){
		if(!isDatabaseConnectionOK())
			return;
		ContentValues cv = new ContentValues();
		cv.put("_ID", message.mMessageId);
		cv.put("NumTimesDisplayed", 0);
		cv.put("LastDisplayTime", 0);
		cv.put("Percentage", message.mPercentageOfUsersToShowMessageTo);
		cv.put("ShowMessageForPercentage", message.mShowThisMessageForPercentage);
		mDatabase.insert("ServerMessage", null, cv);
	}
	
	/**
	 * The connection gate used by almost every method. It attempts a reconnect only when mDatabase
	 * is null, using the application context kept in Globals, and reports whether a connection
	 * exists afterwards.
	 */
	public boolean isDatabaseConnectionOK(){
		
		if(mDatabase == null)
			reconnect(Globals.mApplicationContext);
			
		return (mDatabase != null);
	}
	
	/**
	 * Returns an empty set, never null, when there is no connection.
	 */
	public HashSet<String> loadFavoriteFolders(){
		
		HashSet<String> replyval= new HashSet<String>();
		
		if(!isDatabaseConnectionOK())
			return replyval;
		
		Cursor rawQuery = mDatabase.rawQuery("select * from FavoriteFolder", null);
		rawQuery.moveToFirst();
		
		int fullPathColumnIndex;
		fullPathColumnIndex = rawQuery.getColumnIndex("FullPath");
		
		while (!rawQuery.isAfterLast()){
			String folderPath = rawQuery.getString(fullPathColumnIndex);
			replyval.add(folderPath);
			rawQuery.moveToNext();
		}
		rawQuery.close();
		
		return replyval;
	}
	
	/**
	 * Returns null when there is no connection or no cursor. An exception is logged, and the paths
	 * gathered before it are returned.
	 */
	public HashSet<String> loadFavoriteImages() {
		
		if(!isDatabaseConnectionOK())
			return null;

		HashSet<String> replyval = new HashSet<String>();
		try {
			String query = "select FullPath from Image where IsFavorite = 1";
			Cursor rawQuery = mDatabase.rawQuery(query, null);
		
			if(rawQuery == null) 
				return null;
			
			int fullPathIndex = rawQuery.getColumnIndex("FullPath");
			
			rawQuery.moveToFirst();
			while (!rawQuery.isAfterLast()){
				replyval.add(rawQuery.getString(fullPathIndex));
				rawQuery.moveToNext();
			}
			rawQuery.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return replyval;
	}
	

	/**
	 * Paths are returned in the order the cursor yields them; the query has no ORDER BY.
	 * saveFolderCustomOrder inserts them in sequence after clearing the table. Returns null when
	 * there is no connection or no cursor.
	 */
	public ArrayList<String> loadFolderCustomOrder(){
		
		if(!isDatabaseConnectionOK())
			return null;

		ArrayList<String> replyval = new ArrayList<String>();
		try {
			String query = "select Path from FoldersCustomOrder";
			Cursor rawQuery = mDatabase.rawQuery(query, null);
		
			if(rawQuery == null) 
				return null;
			
			int pathColumnIndex = rawQuery.getColumnIndex("Path");
			
			rawQuery.moveToFirst();
			while (!rawQuery.isAfterLast()){
				replyval.add(rawQuery.getString(pathColumnIndex));
				rawQuery.moveToNext();
			}
			rawQuery.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return replyval;
	}
	
	/**
	 * Builds one adapter item per RecycleBin row. imagePath points at the recycle-bin copy, while
	 * the name and folder come from the original path.
	 */
	public ArrayList<ImageAdapterItem> loadRecycleBinItems() {
		if(!isDatabaseConnectionOK())
			return null;
		ArrayList<ImageAdapterItem> replyval = new ArrayList<ImageAdapterItem>();
		
		Cursor rawQuery = mDatabase.rawQuery("select * from RecycleBin" , null);
		
		rawQuery.moveToFirst();

        int id;
		String originalPath, recycleBinPath, uuid;
        long dateDeleted;
        int idColumnIndex, originalPathColumnIndex, recycledPathColumnIndex, uuidColumnIndex, dateDeletedColumnIndex;
        
        idColumnIndex = rawQuery.getColumnIndex("_ID");
        originalPathColumnIndex = rawQuery.getColumnIndex("OriginalPath");
		recycledPathColumnIndex = rawQuery.getColumnIndex("RecacledPath");
		uuidColumnIndex = rawQuery.getColumnIndex("Uuid");
		dateDeletedColumnIndex = rawQuery.getColumnIndex("DateDeleted");
		
		while (!rawQuery.isAfterLast()){
			
			originalPath = rawQuery.getString(originalPathColumnIndex);
			recycleBinPath = rawQuery.getString(recycledPathColumnIndex);
			uuid = rawQuery.getString(uuidColumnIndex);
			id = rawQuery.getInt(idColumnIndex);
			dateDeleted = rawQuery.getLong(dateDeletedColumnIndex);
			ImageAdapterItem item = new ImageAdapterItem();
			
			// isVideo is set to 1 only when CommonFunctions.getFileType returns 2, and to 0 for
			// every other value.
			item.isVideo = CommonFunctions.getFileType(originalPath) == 2 ? 1 : 0;
			item.deleteDate = dateDeleted;
			item.recycleBinUuid = uuid;
			item.recycleBinPath = recycleBinPath;
			item.originalPath = originalPath;
			File file = new File(originalPath);
			item.imageName = file.getName();
			item.imagePath = recycleBinPath;
			// getParentFile returns null for a path with no parent directory, so a bare file name
			// would throw here.
			item.folderPath = file.getParentFile().getAbsolutePath();
			replyval.add(item);
			
			rawQuery.moveToNext();
		}
		
		rawQuery.close();
		return replyval;
	}
	
	/**
	 * Returns the ViewProperties row for a view mode, or null. With a null categoryPath the folder
	 * is not part of the query, so the first row of that mode for any folder matches. This checks
	 * only that mDatabase is not null and never tries to reconnect.
	 */
	public TableViewProperties loadViewProperties(int pageType, String categoryPath) {
		
		TableViewProperties replyval = null;
		
		if(mDatabase == null)
			return replyval;
		
		Cursor rawQuery; 
		
		if(categoryPath == null)
			rawQuery = mDatabase.rawQuery("select * from ViewProperties where ViewMode = ? ", new String[]{Integer.toString(pageType)});
		else
			rawQuery = mDatabase.rawQuery("select * from ViewProperties where ViewMode = ? and FolderFullPath = ?", new String[]{Integer.toString(pageType), categoryPath});
		
		rawQuery.moveToFirst();

        int id, viewMode, sortStyle, isAscending, viewStyle;
		String categoryFullPath;
		boolean showGroups;
        int idColumnIndex, propertiesModeColumnIndex, categoryPathColumnIndex, sortStyleColumnIndex, isAscitColumnIndex, showGroupsColumnIndex, viewStyleColumnIndex, groupTypeColumnIndex;
        int groupType;

		idColumnIndex = rawQuery.getColumnIndex("_ID");
		propertiesModeColumnIndex = rawQuery.getColumnIndex("ViewMode");
		categoryPathColumnIndex = rawQuery.getColumnIndex("FolderFullPath");
		sortStyleColumnIndex = rawQuery.getColumnIndex("SortStyle");
		isAscitColumnIndex = rawQuery.getColumnIndex("IsAscending");
		viewStyleColumnIndex = rawQuery.getColumnIndex("ViewStyle");
		showGroupsColumnIndex = rawQuery.getColumnIndex("ShowGroups");
		groupTypeColumnIndex = rawQuery.getColumnIndex("GroupType");
		
		if (!rawQuery.isAfterLast()){
			
			id = rawQuery.getInt(idColumnIndex);
			categoryFullPath = rawQuery.getString(categoryPathColumnIndex);
			viewMode = rawQuery.getInt(propertiesModeColumnIndex); 
			sortStyle = rawQuery.getInt(sortStyleColumnIndex);
			isAscending = rawQuery.getInt(isAscitColumnIndex);
			viewStyle = rawQuery.getInt(viewStyleColumnIndex);
			// ShowGroups is true only when the stored value is exactly 1.
			showGroups = rawQuery.getInt(showGroupsColumnIndex) == 1 ? true : false;
			groupType = rawQuery.getInt(groupTypeColumnIndex);
			
			replyval = new TableViewProperties(id, viewMode, categoryFullPath, sortStyle, isAscending, viewStyle, showGroups, groupType);
		}
		
		rawQuery.close();
		return replyval;
	}
	
	/**
	 * Does nothing when a connection is already open. Otherwise it opens the file through
	 * DatabaseCreator and turns on write-ahead logging, which lets reads run while a write is in
	 * progress. Any failure is logged and leaves mDatabase null, so later calls try again.
	 */
	public void reconnect(Context context){
		
		if(mDatabase != null)
			return;
		
		try {
			DatabaseCreator mDatabaseCreator = new DatabaseCreator(context, mDatabasePath);
			mDatabase = mDatabaseCreator.getWritableDatabase();
			mDatabase.enableWriteAheadLogging();
		}catch (Exception e) {
			e.printStackTrace();
			mDatabase = null;
		}
	}
	
	/**
	 * The global set is cleared before the connection check, so when the database cannot be opened
	 * the app ends up with no locked folders rather than stale ones.
	 */
	public void reloadLockedFolders() {
		Globals.mLockedFolders.clear();
		
		if(!isDatabaseConnectionOK())
			return;
		
		Cursor rawQuery = mDatabase.rawQuery("select * from LockedFolder", null);
		rawQuery.moveToFirst();
		
		int fullPathColumnIndex;
		fullPathColumnIndex = rawQuery.getColumnIndex("FullPath");
		
		while (!rawQuery.isAfterLast()){
			String folderPath = rawQuery.getString(fullPathColumnIndex);
			Globals.mLockedFolders.add(folderPath);
			rawQuery.moveToNext();
		}
		rawQuery.close();
		
	}
	
	/**
	 * Same clear-then-reload as reloadLockedFolders, for the global pinned set.
	 */
	public void reloadPinnedFolders(){
		Globals.mPinnedFolders.clear();
		
		if(!isDatabaseConnectionOK())
			return;
		
		Cursor rawQuery = mDatabase.rawQuery("select * from PinnedFolder", null);
		rawQuery.moveToFirst();
		
		
		int fullPathColumnIndex;
		fullPathColumnIndex = rawQuery.getColumnIndex("FullPath");
		
		while (!rawQuery.isAfterLast()){
			String folderPath = rawQuery.getString(fullPathColumnIndex);
			Globals.mPinnedFolders.add(folderPath);
			rawQuery.moveToNext();
		}
		rawQuery.close();
	}

	/**
	 * Deletes every included folder, custom or not. Requires an open connection.
	 */
	public void removeAllIncludedFolders() {
		mDatabase.execSQL("delete from IncludedFolder");
	}
	
	public void removeFavoriteFolder(String folderPathToBeDeleted) {
		if(!isDatabaseConnectionOK())
			return;
		
		mDatabase.execSQL("delete from FavoriteFolder where FullPath=?", new String[]{folderPathToBeDeleted});
	}
	
	public void removeLockedFolder(String folderPathToBeDeleted){
		if(!isDatabaseConnectionOK())
			return;
		
		mDatabase.execSQL("delete from LockedFolder where FullPath=?", new String[]{folderPathToBeDeleted});
	}
	
	public void removePinnedFolder(String folderPathToBeDeleted){
		if(!isDatabaseConnectionOK())
			return;
		
		mDatabase.execSQL("delete from PinnedFolder where FullPath=?", new String[]{folderPathToBeDeleted});
	}
	
	/**
	 * Removes only the database row; the recycle-bin file itself is untouched.
	 */
	public void removeRecycleBinItemFromDatabase(String uuid) {
		if (!isDatabaseConnectionOK()) 
			return;
		
		mDatabase.execSQL("delete from RecycleBin where Uuid = ?" , new String[]{uuid});
	}

	/**
	 * Deletes whole Image rows, so favorites are lost too, unlike deleteThumbnail, which only
	 * nulls the blob. A non-exclusive transaction lets readers continue in WAL mode while the
	 * deletions commit together.
	 */
	public void removeThumbnails(ArrayList<String> filePaths){
		
		if (!isDatabaseConnectionOK()) 
			return;
		
		try {
			mDatabase.beginTransactionNonExclusive();
			for (String path : filePaths) {	
				mDatabase.execSQL("delete from Image where FullPath = ? ", new String[]{path} );
			}
			mDatabase.setTransactionSuccessful();
		}finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * Moves the cached thumbnail, date and favorite flag to the new path. Requires an open
	 * connection.
	 */
	public void renameImage(String oldFilePath, String newFilePath){
		mDatabase.execSQL("update Image set FullPath = ? where FullPath = ?", new String[]{newFilePath, oldFilePath});
	}
	
	public void resetCoverImageForFolder(String folderPath) {

		if(!isDatabaseConnectionOK()) 
			return;
		
		mDatabase.execSQL("delete from CoverImage where FolderPath=?", new String[]{folderPath});
	}
	
	public void resetFolderCustomOrder() {

		if(!isDatabaseConnectionOK()) 
			return;
		
		mDatabase.execSQL("delete from FoldersCustomOrder");
	}
	
	
	/**
	 * Replaces the whole stored order inside one transaction, so the clear and the inserts become
	 * visible together. The ContentValues object is cleared and refilled for each path instead of
	 * being rebuilt.
	 */
	public void saveFolderCustomOrder(ArrayList<String> pathsInCusotmSequence) {
		
		if(!isDatabaseConnectionOK())
			return;

		mDatabase.beginTransaction();
		mDatabase.execSQL("delete from FoldersCustomOrder");
		
		ContentValues cv = new ContentValues();
		for(String path : pathsInCusotmSequence) {
			cv.clear();
			cv.put("Path", path);
			mDatabase.insert("FoldersCustomOrder", null, cv);
		}
		
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
	}
	
	/**
	 * Upserts the view settings for a mode and folder: it inserts when loadViewProperties finds
	 * nothing and otherwise updates the found row by _ID. The boolean is stored as 1 or 0. Because
	 * a null folder path matches any row of the mode, a null FolderFullPath updates the first such
	 * row.
	 */
	public void saveOrUpdateViewPropertiesForImageFolder(int ViewMode, String FolderFullPath, int SortStyle, int IsAscending, int ViewStyle, boolean showGroups, int groupType){
		
		ContentValues values = new ContentValues();
		
		values.put("ViewMode", ViewMode);
		values.put("FolderFullPath", FolderFullPath);
		values.put("SortStyle", SortStyle);
		values.put("IsAscending", IsAscending);
		values.put("ViewStyle", ViewStyle);
		values.put("ShowGroups",(showGroups ? 1 : 0));
		values.put("GroupType", groupType);
		
		TableViewProperties viewProperties = loadViewProperties(ViewMode, FolderFullPath);

		if(viewProperties == null)
			Globals.mDatabaseWrapper.mDatabase.insert("ViewProperties", null, values);
		else
			Globals.mDatabaseWrapper.mDatabase.update("ViewProperties", values, "_ID=" + viewProperties.id, null);
		
	}
	
	/**
	 * Keeps at most one row per folder through this method: it updates the existing cover row by
	 * its _ID or inserts a new one.
	 */
	public void setCoverImageForFolder(String folderPath, String coverImagePath) {
		
		if(!isDatabaseConnectionOK()) 
			return;
		
		TableCoverImage currentCoverImage = getCoverImageForPath(folderPath);
		ContentValues cv = new ContentValues();
		cv.put("FolderPath", folderPath);
		cv.put("ImagePath", coverImagePath);
		if(currentCoverImage == null)
			mDatabase.insert("CoverImage", null, cv);
		else
			mDatabase.update("CoverImage", cv , " _ID="+currentCoverImage.id, null);
	}
	
	/**
	 * Marks a path as favorite. It updates only FullPath and IsFavorite on an existing Image row,
	 * so a cached thumbnail stays. With no row it inserts one without a thumbnail, which getBitmap
	 * then reports with a null bitmap.
	 */
	public void setFavorite(String path) {
		if(!isDatabaseConnectionOK())
			return;
		ContentValues cv = new ContentValues();
		
		cv.put("FullPath", path);
		cv.put("IsFavorite", 1);
		
		Cursor rawQuery = mDatabase.rawQuery("select _ID from Image where FullPath=?" , new String[]{path});
		if(rawQuery.getCount() == 0 || !rawQuery.moveToFirst()) 
			mDatabase.insert("Image", null, cv);
		else 
			mDatabase.updateWithOnConflict("Image", cv, "FullPath=?", new String[]{path}, SQLiteDatabase.CONFLICT_IGNORE);
		
		rawQuery.close();
	}
	
	/**
	 * Clears the flag but keeps the row and its thumbnail; a path with no row is unaffected.
	 */
	public void unsetFavorite(String path) {
		if (!isDatabaseConnectionOK()) 
			return;

		mDatabase.execSQL("update Image set IsFavorite = 0  where FullPath = ?", new String[]{path});
	}
	
	/**
	 * Makes the stored list match the adapter list. Paths missing from the table are inserted, and
	 * included ones are marked IsCustomUri 1. Table rows whose path is not in the adapter list are
	 * deleted by _ID. Both flags are true in the read, so every included row takes part, whether
	 * custom or not. Paths are compared exactly here, including case, unlike
	 * existsIncludedExcludedFolder.
	 */
	public void updateIncludedExcludedFolders(ArrayList<IncludedExcludedFolderItem> adapterItems, boolean isIncludedFoldersAdapter) {

		ArrayList<TableIncludedExcludedFolder> tableItems = getIncludedExcludedFoldersFromDB(isIncludedFoldersAdapter, true, true);
		
		HashMap<String, Long> existingItems = new HashMap<String, Long>();
		
		for (TableIncludedExcludedFolder tableItem : tableItems)
			existingItems.put(tableItem.fullPath, tableItem.id);
		
		for (IncludedExcludedFolderItem adapterItem : adapterItems) {
			
			if(existingItems.containsKey(adapterItem.mPath)) // if the adapter item already existed
				continue;
			ContentValues cv = new ContentValues();
			cv.put("FullPath", adapterItem.mPath);
			if(isIncludedFoldersAdapter)
				cv.put("IsCustomUri", 1);
			Globals.mDatabaseWrapper.mDatabase.insert(isIncludedFoldersAdapter ? "IncludedFolder" : "ExcludedFolder", null, cv);
		}
				
		HashSet<String> adapterItemsPath = new HashSet<String>();
		for (IncludedExcludedFolderItem item : adapterItems)
			adapterItemsPath.add(item.mPath);
		
		for (TableIncludedExcludedFolder tableItem : tableItems)
			if(!adapterItemsPath.contains(tableItem.fullPath)) // remove existing item that is not for the new model
				Globals.mDatabaseWrapper.mDatabase.delete(isIncludedFoldersAdapter ? "IncludedFolder" : "ExcludedFolder", "_ID=" + tableItem.id, null);
	}

	
	/**
	 * Creates the message row if it is missing, then adds one to its display count and stores the
	 * current time in milliseconds since the epoch. Starting from the inserted zero, the first
	 * call leaves the count at 1.
	 */
	public void updateServerMessageStatusDisplayTime(ServerMessage message) {
		
		if(!isDatabaseConnectionOK())
			return;
		
		TableServerMessage tableServerMessage = getServerMessage(message.mMessageId);
		
		if(tableServerMessage == null)
			insertServerMessage(message);
		
		Date dt = new Date();
		long lastDisplayTime = dt.getTime();
		
		mDatabase.execSQL("update ServerMessage set NumTimesDisplayed = NumTimesDisplayed + 1, LastDisplayTime = " + lastDisplayTime + " where _ID = ?", new Object[]{message.mMessageId});
	}
	
	/**
	 * Creates the message row if it is missing, then overwrites its percentage settings with the
	 * message's current values. The two values are written into the SQL text as their string
	 * forms; only the id is bound.
	 */
	public void updateServerMessageStatusPerentage(ServerMessage message) {
		
		if(!isDatabaseConnectionOK())
			return;
		
		TableServerMessage tableServerMessage = getServerMessage(message.mMessageId);
		
		if(tableServerMessage == null)
			insertServerMessage(message);
		
		Date dt = new Date();
		long lastDisplayTime = dt.getTime();
		
		mDatabase.execSQL("update ServerMessage set Percentage = " + message.mPercentageOfUsersToShowMessageTo + ", ShowMessageForPercentage = " + message.mShowThisMessageForPercentage + " where _ID = ?", new Object[]{message.mMessageId});
	}
	
}
