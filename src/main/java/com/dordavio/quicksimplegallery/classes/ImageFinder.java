/*
 * Runs a favorites lookup on its own thread and hands the result to a callback. With no path it
 * checks every scanned folder and every scanned image against MetadataManager's favorite checks.
 * With a path it returns that folder's images from the scanner data. The callback is invoked on
 * this worker thread, so receivers must switch threads themselves before touching UI.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;

import java.util.ArrayList;

public class ImageFinder extends Thread {
    ImageFinderCallback mImageFinderCallback;
    String mPath = null;
    int mId;

    public static final int ID_LOAD_FAVORITES = 1;

    public ImageFinder(int id, String path, ImageFinderCallback imageFinderCallback) {
        mImageFinderCallback = imageFinderCallback;
        mPath = path;
        mId = id;
    }
    public ImageFinder(int id, ImageFinderCallback imageFinderCallback) {
        mImageFinderCallback = imageFinderCallback;
        mId = id;
    }
    /**
     * Reloads favorite folders from the database first so the isFavorite checks below see current
     * data. With a path, the folder list stays empty and only images are returned.
     */
    public void loadFavorites() {
        Globals.mDatabaseWrapper.loadFavoriteFolders();
        ArrayList<ImageAdapterItem> images = new ArrayList<>();
        ArrayList<FolderAdapterItem> folders = new ArrayList<>();
        if(mPath==null) {
            for (FolderAdapterItem f : Globals.mFolderScannerData.mAllFolders) {
                if (MetadataManager.isFavoriteFolder(f.mFolderPath)) {
                    FolderAdapterItem afi = FolderAdapterItem.getInstance(f.mFolderPath);
                    folders.add(afi);
                }
            }
            ArrayList<ImageAdapterItem> allImages;
            // The image list is taken while holding Globals.mItemsMutex. The favorite filtering
            // then runs on the returned list outside the lock.
            synchronized (Globals.mItemsMutex) {
                allImages = Globals.mFolderScannerData.getAllImages(true);
            }
            for (ImageAdapterItem i : allImages) {
                if (MetadataManager.isFavoriteImage(i.imagePath)) {
                    images.add(i);
                }
            }
        }else{
            images = Globals.mFolderScannerData.getImagesForFolder(mPath, true, true);

        }
        // A null callback means the work is done but nothing is reported.
        if(mImageFinderCallback!=null)
            mImageFinderCallback.onImagesAvailable(folders, images);

    }

    @Override
    public void run() {
        setName("ImageFinder Thread");
        // Only ID_LOAD_FAVORITES does any work; any other id makes the thread exit immediately.
        if (mId == ID_LOAD_FAVORITES) {
            loadFavorites();
        }
    }
    public interface ImageFinderCallback {
        void onImagesAvailable(ArrayList<FolderAdapterItem> folders, ArrayList<ImageAdapterItem> images);
    }
}
