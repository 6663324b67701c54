/*
 * Shows the folders of one directory for explorer-style browsing, optionally hiding those the
 * shared scanner data has no entry for, and fills each folder item with the images the scanner
 * data holds for it. A caller passes a directory and its folders to switchToExplorerPath, which
 * filters them, replaces the item list and refreshes the view. getExplorerParent then gives the
 * directory to go up to. addImagesToFolders reads Globals.mFolderScannerData under its mutex and
 * redraws.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.util.AttributeSet;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.GestureDetector2;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class NestedFoldersView extends ListOfFoldersView
{
    public boolean mShowOnlyFoldersWithImages = true;

    /**
     * Holds the current explorer directory and the storage root that StorageUtils derives from it.
     */
    public class FoldersState
    {
        private String mCurrentExplorerModeRoot = null;
        private File mCurrentExplorerPath = null;

        public File getPath()
        {
            return mCurrentExplorerPath;
        }

        public String getRoot()
        {
            return mCurrentExplorerModeRoot;
        }

        /**
         * The root is recomputed on each call; path must not be null, since its absolute path is
         * read.
         */
        public void setPath(File path)
        {
            mCurrentExplorerPath = path;
            mCurrentExplorerModeRoot = StorageUtils.getRootOfPath(mCurrentExplorerPath.getAbsolutePath());
        }
    }
    public FoldersState mExplorerFoldersState = new FoldersState();

    public NestedFoldersView(Context context)
    {
        super(context);
        init(context);
    }

    public NestedFoldersView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public NestedFoldersView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void init(Context context)
    {
        // The cast requires the context to be a MainFragmentActivity, otherwise construction
        // throws ClassCastException.
        mGestureDetector = new GestureDetector2(context, new MyGestureListener());
        mActivity = (MainFragmentActivity) context;
    }

    /**
     * Current folder items, returned by getItems; switchToExplorerPath replaces the whole list
     * instead of editing it.
     */
    public ArrayList<FolderAdapterItem> mItems = new ArrayList<FolderAdapterItem>();
    @Override
    public ArrayList<?> getItems()
    {
        return mItems;
    }

    /**
     * Returns the given list itself when filtering is off, otherwise a new list; a folder is kept
     * when folderOrSubfolderExists passes for its path or when it is marked mIsNewFolder, and
     * empty input gives an empty list.
     */
    public ArrayList<FolderAdapterItem> filterFoldersForExplorerView(ArrayList<FolderAdapterItem> folders)
    {
        if(!mShowOnlyFoldersWithImages)
            return folders;

        // Remove folders that does not contain images.
        ArrayList<FolderAdapterItem> filteredFolders = new ArrayList<>();
        for(FolderAdapterItem folder: folders)
        {
            // Add all folders that have files and their subfolders. Even if some of the subfolders are empty.
            if( Globals.mFolderScannerData.folderOrSubfolderExists(folder.mFolderPath) ||
                folder.mIsNewFolder)
            {
                filteredFolders.add(folder);
            }
        }

        return filteredFolders;
    }
    public void switchToExplorerPath(File toPath, ArrayList<FolderAdapterItem> folders)
    {
        if(mShowOnlyFoldersWithImages)
            folders = filterFoldersForExplorerView(folders);

        // Assigns the path field directly, so unlike setPath this leaves the stored root as it
        // was.
        mExplorerFoldersState.mCurrentExplorerPath = toPath;
        // Copying means later changes to the caller's list do not alter the items shown.
        mItems = new ArrayList<>(folders);
        notifyChanges();
    }

    public File getExplorerParent()
    {
        // Before the first switch there is no path and so no parent; getParentFile also returns
        // null at a filesystem root.
        if(mExplorerFoldersState.mCurrentExplorerPath == null)
            return null;
        return mExplorerFoldersState.mCurrentExplorerPath.getParentFile();
    }

    public void addImagesToFolders()
    {
        // Each item's image list is cleared and then refilled while the mutex is held, so a folder
        // with no scanner entry ends with an empty list.
        synchronized (Globals.mFolderScannerData.mutex)
        {
            int count = mItems.size();
            for(int i = 0; i < count; i++)
            {
                FolderAdapterItem item = mItems.get(i);
                item.mImages.clear();
                ArrayList<ImageAdapterItem> images = Globals.mFolderScannerData.getImagesForFolder(item.mFolderPath);
                if(images != null)
                    item.mImages.addAll(images);
            }
        }
        // Redraws once, after the lock is released.
        invalidate();
    }
}
