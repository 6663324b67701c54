/*
 * Holds one gallery folder entry: its path, name, optional display path, flags, and the list of
 * media items shown for it. Instances come from a File, from a plain or custom-URI path string,
 * from encoded names decoded through FolderPermissionsHelper, or as a filtered copy of another
 * entry. The last-modification date is cached lazily in mLastModificationDate and, while it is
 * zero, is recomputed from the newest item date under Globals.mItemsMutex.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapterItem extends AdapterItem
{
	public String mFolderPath, mFolderName, mDisplayPath;
	public ArrayList<ImageAdapterItem> mImages = new ArrayList<ImageAdapterItem>();
	public boolean mIsHidden = false, mIsNewFolder = false;
	public Globals.StorageLocationType mStorageLocationType = Globals.StorageLocationType.INTERNAL_STORAGE;
	
	private long mLastModificationDate = 0;
	public boolean mIsRecycleBin = false, mIsFavorite = false;
	
	/**
	 * Copies the metadata fields and builds a new list holding the same item objects, dropping any
	 * item the active global media filter rejects. With both flags false the list ends up empty,
	 * and items whose isVideo is neither 0 nor 1 are never added.
	 */
	public FolderAdapterItem(FolderAdapterItem folderItem, boolean includePhotos, boolean includeVideos)
	{
		mFolderPath = folderItem.mFolderPath;
		mFolderName = folderItem.mFolderName;
		mDisplayPath = folderItem.mDisplayPath;
		mIsHidden = folderItem.mIsHidden;
		mIsNewFolder = folderItem.mIsNewFolder;
		mStorageLocationType = folderItem.mStorageLocationType;
		mLastModificationDate = folderItem.mLastModificationDate;
		mIsRecycleBin = folderItem.mIsRecycleBin;
		
		for(ImageAdapterItem imageItem : folderItem.mImages)
		{
			if(Globals.mMediaFilter.isAnyFilterEnabled())
			{
				if(Globals.mMediaFilter.filterOutItem(imageItem))
					continue;
			}
			
			if(includePhotos && imageItem.isVideo == 0)
				mImages.add(imageItem);
			if(includeVideos && imageItem.isVideo == 1)
				mImages.add(imageItem);
		}
	}
	
	public FolderAdapterItem(File folderPath)
	{
		mFolderPath = folderPath.getAbsolutePath();
		mFolderName = folderPath.getName();
	}
	
	public FolderAdapterItem(String folderPath, String folderNameEnc)
	{
		mFolderPath = folderPath;
		mFolderName = FolderPermissionsHelper.decodePath(folderNameEnc);
	}
	
	/**
	 * Custom-URI paths keep the raw string and take their name from the storage-access helper,
	 * decoded. Other strings are normalised to an absolute file path.
	 */
	public FolderAdapterItem(String folderPath)
	{
		if(CommonFunctions.isFromCustomUri(folderPath))
		{
			String folderName = StorageAccessFrameworkManager.getFolderNameFromPath(folderPath);
			mFolderPath = folderPath;
			mFolderName = FolderPermissionsHelper.decodePath(folderName);
		}
		else
		{
			File filePath = new File(folderPath);
			mFolderPath = filePath.getAbsolutePath();
			mFolderName = filePath.getName();
		}
	}
	
	public FolderAdapterItem(String folderPath, String displayPathEnc, String folderNameEnc)
	{
		mFolderPath = folderPath;
		mFolderName = FolderPermissionsHelper.decodePath(folderNameEnc);
		mDisplayPath = FolderPermissionsHelper.decodePath(displayPathEnc);
	}
	
	public static FolderAdapterItem getInstance(String folderPath)
	{
		if(CommonFunctions.isFromCustomUri(folderPath))
			return new FolderAdapterItem(folderPath);
		else
		{
			File filePath = new File(folderPath);
			return new FolderAdapterItem(filePath);
		}
	}
	
	private long getLatestModificationDateOfImages()
	{
		long latestDate = 0;
		// Starting with the flag false makes the first item always win, so an empty list yields 0
		// and a single item yields its own date.
		boolean firstImageItem = false;
		
		synchronized(Globals.mItemsMutex)
		{
			for(ImageAdapterItem imageItem : mImages)
			{
				if(firstImageItem == false || imageItem.lastModificationDate > latestDate)
				{
					latestDate = imageItem.lastModificationDate;
					firstImageItem = true;
				}
			}
		}
		
		return latestDate;
	}
	
	@Override
	public String getTitle()
	{
		if(mIsRecycleBin)
			return CommonFunctions.getString(R.string.general_recycleBin);
		else
			return mFolderName;
	}
	
	public String getDisplayPath()
	{
		if(mDisplayPath != null)
			return mDisplayPath;
		else
			return mFolderPath;
	}
	
	/**
	 * Zero doubles as the not-yet-computed marker, so a folder whose items all have date 0, or
	 * which has no items, recomputes on every call.
	 */
	public long getLastModificationDate()
	{
		if(mLastModificationDate == 0)
			mLastModificationDate = getLatestModificationDateOfImages();
		return mLastModificationDate;
	}
	
	public void setLastModificationDate(long lastModificationDate)
	{
		mLastModificationDate = lastModificationDate;
	}
	
	@Override
	public int getNumMedia()
	{
		return mImages.size();
	}
	
}
