/*
 * Keeps the scanned folder list in memory and starts the background folder scanner service that
 * fills it. Most methods that walk mAllFolders hold mutex, and the image lookups return new lists
 * that still share the item objects. A full rescan replaces the list through setItems(folders). A
 * partial rescan merges through setItems(folders, foldersToProcess), carrying per-item state over
 * from the old items and dropping folders that vanished. The recycle-bin entry is re-added after
 * each replacement when Globals.useRecycleBin is set, and mLatestImage holds only what
 * setLatestImage last found.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.services.FolderScannerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FolderScannerData
{
	// Data
	public boolean mDataIsLoaded = false, mHiddenFilesAreLoaded = false;
	
	// Mutex
	public final Object mutex = new Object();
	
	public ArrayList<FolderAdapterItem> mAllFolders = new ArrayList<FolderAdapterItem>();
	
	// Latest image
	ImageAdapterItem mLatestImage = null;
	
	/**
	 * Wraps the single path in a one-element list for a targeted rescan; the result is always true
	 * whether or not the service started.
	 */
	public static boolean restartFolderScannerService(String folderPath)
	{
		ArrayList<String> folderPaths = new ArrayList<String>();
		folderPaths.add(folderPath);
		FolderScannerData.startFolderScannerService(folderPaths);
		
		return true;
	}
	
	/**
	 * A null list starts the service without the foldersToProcess extra. Any exception from
	 * startService is swallowed, so callers get no sign of failure.
	 */
	public static void startFolderScannerService(ArrayList<String> folderPathList)
	{
		Intent intent = new Intent(Globals.mApplicationContext, FolderScannerService.class);
		if(folderPathList != null)
			intent.putStringArrayListExtra("foldersToProcess", folderPathList);
		
		try
		{
			Globals.mApplicationContext.startService(intent);
		}
		catch(Exception e)
		{
		}
	}
	
	public void deselectAllItems()
	{
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				folderItem.isSelected = false;
				for(ImageAdapterItem imageItem : folderItem.mImages)
					imageItem.isSelected = false;
			}
		}
	}
	
	/**
	 * Indexes old items by imagePath so each new item looks up its predecessor in constant time.
	 * If two old items share a path, the later one wins, and new items without a match keep their
	 * scanned values.
	 */
	void fixValuesForFolders(ArrayList<ImageAdapterItem> oldItems, ArrayList<ImageAdapterItem> newItems)
	{
		Map<String, ImageAdapterItem> oldPaths = new HashMap<String, ImageAdapterItem>();
		
		for(ImageAdapterItem imageItem : oldItems)
			oldPaths.put(imageItem.imagePath, imageItem);
		
		int count = newItems.size();
		for(int a = 0; a < count; a++)
		{
			ImageAdapterItem newImageItem = newItems.get(a);
			
			// get the old values for this image
			ImageAdapterItem foundOldImageItem = oldPaths.get(newImageItem.imagePath);
			if(foundOldImageItem != null)
				newImageItem.copyDataFromAfterRescan(foundOldImageItem);
		}
	}
	
	public boolean folderHasImages(String folderPath)
	{
		ArrayList<ImageAdapterItem> foundImages = getImagesForFolder(folderPath);
		if(foundImages == null || foundImages.size() == 0)
			return false;
		return true;
	}
	
	/**
	 * Plain string prefix test on the path. Folders marked hidden are passed over only while
	 * Globals.followNomediaFile is on.
	 */
	public boolean folderOrSubfolderExists(String folderPath)
	{
		synchronized(mutex)
		{
			for(FolderAdapterItem item : mAllFolders)
			{
				if(item.mFolderPath.startsWith(folderPath))
				{
					if(item.mIsHidden && Globals.followNomediaFile)
						continue;
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * With skipHiddenFolders set, folders whose path is in Globals.mLockedFolders are left out;
	 * the recycle bin is always left out.
	 */
	public ArrayList<ImageAdapterItem> getAllImages(boolean skipHiddenFolders)
	{
		ArrayList<ImageAdapterItem> allImages = new ArrayList<ImageAdapterItem>();
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderItem.mIsRecycleBin)
					continue;
				else if(skipHiddenFolders && Globals.mLockedFolders.contains(folderItem.mFolderPath))
					continue;
				
				allImages.addAll(folderItem.mImages);
			}
		}
		
		return allImages;
	}
	
	public FolderAdapterItem getFolderByPath(String folderPath)
	{
		synchronized(mutex)
		{
			for(FolderAdapterItem item : mAllFolders)
			{
				if(item.mFolderPath.equals(folderPath))
					return item;
			}
			
			return null;
		}
	}
	
	public ArrayList<ImageAdapterItem> getImagesForFolder(String folderPath)
	{
		return getImagesForFolder(folderPath, true, true);
	}
	
	/**
	 * A null path returns an empty list. Every folder with an equal path contributes, and items
	 * whose isVideo is neither 0 nor 1 are never included.
	 */
	public ArrayList<ImageAdapterItem> getImagesForFolder(String folderPath, boolean includePhotos, boolean includeVideos)
	{
		ArrayList<ImageAdapterItem> foundImages = new ArrayList<ImageAdapterItem>();
		
		if(folderPath == null)
			return foundImages;
		
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderPath.equals(folderItem.mFolderPath))
				{
					ArrayList<ImageAdapterItem> images = folderItem.mImages;
					for(ImageAdapterItem imageItem : images)
					{
						if(includePhotos && imageItem.isVideo == 0)
							foundImages.add(imageItem);
						if(includeVideos && imageItem.isVideo == 1)
							foundImages.add(imageItem);
					}
				}
			}
		}
		
		return foundImages;
	}
	
	public ImageAdapterItem getLatestImage()
	{
		return mLatestImage;
	}
	
	public int getNumAllImages()
	{
		int numImages = 0;
		
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderItem.mIsRecycleBin)
					continue;
				numImages += folderItem.mImages.size();
			}
		}
		
		return numImages;
	}
	
	public void resetAllIsFilteredOutStates()
	{
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				for(ImageAdapterItem imageItem : folderItem.mImages)
					imageItem.isFilteredOut = null;
			}
		}
	}
	
	/**
	 * rfdReloadAlways always scans. The two conditional types scan only until their flag is set,
	 * and otherwise just broadcast the scanned action so listeners proceed. Any other type
	 * broadcasts without scanning. The result is true when a scan was requested or a
	 * RuntimeException was caught, and false when only the broadcast went out.
	 */
	public boolean restartFolderScannerService(Globals.ReloadFolderDataType reloadFolderDataType)
	{
		boolean reloadedData = false;
		
		try
		{
			switch(reloadFolderDataType)
			{
				case rfdReloadAlways:
					break;
					
				case rfdReloadIfHiddenFilesNotLoaded:
					if(mHiddenFilesAreLoaded)
					{
						// notify listeners that the data has been scanned already
						Intent intent = new Intent("com.dordavio.quicksimplegallery.foldersScanned");
						LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
						return reloadedData;
					}
					break;
					
				case rfdReloadIfEmpty:
					if(mDataIsLoaded)
					{
						// notify listeners that the data has been scanned already
						Intent intent = new Intent("com.dordavio.quicksimplegallery.foldersScanned");
						LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
						return reloadedData;
					}
					break;
					
				default:
				{
					// notify listeners that the data has been scanned already
					Intent intent = new Intent("com.dordavio.quicksimplegallery.foldersScanned");
					LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
					return reloadedData;
				}
			}
			
			startFolderScannerService(null);
			reloadedData = true;
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
			reloadedData = true;
		}
		
		return reloadedData;
	}
	
	public void setItems(ArrayList<FolderAdapterItem> folders)
	{
		synchronized(mutex)
		{
			// Setting the loaded flag here makes later rfdReloadIfEmpty requests answer with the
			// broadcast instead of rescanning.
			mDataIsLoaded = true;
			mAllFolders.clear();
			mAllFolders.addAll(folders);
			
			if(Globals.useRecycleBin)
				CommonFunctions.addRecycleBinFolder(mAllFolders);
		}
	}
	
	void setItems(ArrayList<FolderAdapterItem> folders, ArrayList<String> foldersToProcess)
	{
		for(FolderAdapterItem folderItem : folders)
		{
			FolderAdapterItem currFolder = getFolderByPath(folderItem.mFolderPath);
			if(currFolder == null)
			{
				// the folder doesn't exist, so add it
				mAllFolders.add(folderItem);
			}
			else
			{
				// Resetting to zero clears the cached date so the next getLastModificationDate
				// call recomputes it from the replacement items.
				currFolder.setLastModificationDate(0);
				
				// fix values for the folders that existed
				fixValuesForFolders(currFolder.mImages, folderItem.mImages);
				
				// update this folder with the new image stuff
				currFolder.mImages = folderItem.mImages;
			}
		}
		
		// A targeted rescan removes only listed paths absent from the new result; a full merge
		// removes every kept folder absent from it.
		if(foldersToProcess != null)
		{
			for(String folderPath : foldersToProcess)
			{
				FolderAdapterItem foundFolderItem = CommonFunctions.getFolder(folderPath, folders);
				FolderAdapterItem folderItem = getFolderByPath(folderPath);
				
				if(foundFolderItem == null && folderItem != null)
				{
					// remove the folder since it no longer exists
					folderItem.mImages.clear();
					mAllFolders.remove(folderItem);
				}
			}
		}
		else
		{
			// check for possible subfolders that don't exist anymore
			ArrayList<FolderAdapterItem> allFolders = new ArrayList<FolderAdapterItem>();
			// Iterating a copy lets the loop remove from mAllFolders without a
			// ConcurrentModificationException.
			allFolders.addAll(mAllFolders);
			
			for(FolderAdapterItem folderItem : allFolders)
			{
				FolderAdapterItem foundFolderItem = CommonFunctions.getFolder(folderItem.mFolderPath, folders);
				if(foundFolderItem == null)
				{
					// remove the folder since it no longer exists
					mAllFolders.remove(folderItem);
				}
			}
		}
		
		if(Globals.useRecycleBin)
		{
			// Remove recycle bin folder from arraylist, and re-add if needed
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderItem.mIsRecycleBin)
				{
					mAllFolders.remove(folderItem);
					// Breaking right after the removal keeps the for-each from touching the
					// modified list again.
					break;
				}
			}
			
			// Readd recycle bin
			CommonFunctions.addRecycleBinFolder(mAllFolders);
		}
	}
	
	public void setLatestImage()
	{
		// The strict comparison keeps the first item met when dates tie; with no items outside the
		// recycle bin the result stays null.
		mLatestImage = null;
		
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderItem.mIsRecycleBin)
					continue;
				
				for(ImageAdapterItem imageItem : folderItem.mImages)
				{
					if(mLatestImage == null || mLatestImage.lastModificationDate < imageItem.lastModificationDate)
						mLatestImage = imageItem;
				}
			}
		}
	}
	
	public void sortImagesInsideFolders()
	{
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
				ImageAdapterItemSorts.sortItems(folderItem.mImages, folderItem.mFolderPath, 6);
		}
	}
	
	/**
	 * True when any folder's path is longer than folderPath and starts with it, e.g. /a/b for /a;
	 * the folders' item lists are not consulted.
	 */
	public boolean subfolderHasImages(String folderPath)
	{
		int folderPathLen = folderPath.length();
		
		synchronized(mutex)
		{
			for(FolderAdapterItem folderItem : mAllFolders)
			{
				if(folderItem.mFolderPath == null)
					continue;
				if(folderItem.mFolderPath.length() > folderPathLen && folderItem.mFolderPath.startsWith(folderPath))
					return true;
			}
		}
		
		return false;
	}
	
}
