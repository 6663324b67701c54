/*
 * Serves thumbnail requests from the database cache on its own background thread. Callers start
 * the thread, call init() to bind a Handler to its Looper, and then queue paths through
 * addItemToGet; each request posts a runnable that drains the queue, newest first. A stored bitmap
 * is used only if its recorded time matches the file's last-modified time; otherwise the entry is
 * deleted and ThumbnailsManager.createBitmap is asked for a new one. Requests are pooled objects,
 * and a map keyed by path keeps a pending path from being queued twice.
 */
package com.dordavio.quicksimplegallery.classes;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.pool.ObjectPool;
import com.dordavio.quicksimplegallery.pool.PoolObject;
import com.dordavio.quicksimplegallery.pool.PoolObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

class ThumbnailReader extends HandlerThread {
    private ThumbnailsManager mThumbnailManager;
    private Handler mHandler;
    private PhotosQueue mPhotosQueue = new PhotosQueue();
    private final Object mMutex = new Object();
    private boolean mMayPostNewRunnable = true;
    /**
     * Reuses request objects instead of allocating one per thumbnail; each one goes back to the
     * pool through freeObject after it is processed.
     */
    private ObjectPool mPhotoToLoadPool = new ObjectPool(new PhotoToLoadPoolObjectFactory(), 50);

    ThumbnailReader(ThumbnailsManager mThumbnailManager) {
        super("ThumbnailReader");
        this.mThumbnailManager = mThumbnailManager;
    }

    private Runnable mCheckBitmapsRunnable = new Runnable() {
        @Override
        public void run() {
            getBitmaps();
        }
    };

    /**
     * Runs on the reader thread and keeps taking the front of the queue until it is empty, so one
     * posted runnable also handles requests added while it works.
     */
    private void getBitmaps() {
        do {
            Bitmap bitmap = null;
            PhotoToLoad photoToLoad;
            synchronized (mPhotosQueue.listOfPhotos) {
                if (mPhotosQueue.listOfPhotos.size() != 0) {
                    photoToLoad = mPhotosQueue.listOfPhotos.get(0);
                    mPhotosQueue.listOfPhotos.remove(0);
                } else {
                    photoToLoad = null;
                }
            }
            if (photoToLoad != null) {
                String path = photoToLoad.fullPath;

                // Element 0 is the stored bitmap and element 1 is the file time recorded with it.
                Object[] dbData = Globals.mDatabaseWrapper.getBitmap(photoToLoad.fullPath, mThumbnailManager, photoToLoad.mInSampleSize);
                // File.lastModified returns 0 for a missing file, which fails to match any nonzero
                // recorded time, so the stored thumbnail is dropped.
                long lastModified = new File(photoToLoad.fullPath).lastModified();
                Bitmap bitmapFromDb = (Bitmap) dbData[0];
                long dbTime = (long) dbData[1];

                // A stored thumbnail is only valid if the file has not been modified since
                if (dbTime != lastModified) {
                    Globals.mDatabaseWrapper.deleteThumbnail(photoToLoad.fullPath);
                } else {
                    bitmap = bitmapFromDb;
                }

                if (bitmap != null) {
                    mThumbnailManager.onBitmapLoaded(photoToLoad.fullPath, bitmap, photoToLoad.sendPathInNotificationIntent, photoToLoad.mInSampleSize);
                }

                // The path stays in the map until this point, so repeat requests made during the
                // database read are merged into this one; after removal the same path can be
                // queued again.
                synchronized (mPhotosQueue.pathIndexMap) {
                    mPhotosQueue.pathIndexMap.remove(photoToLoad.fullPath);
                }
                if (bitmap == null)
                    mThumbnailManager.createBitmap(path);

                mPhotoToLoadPool.freeObject(photoToLoad);
            }

        } while (mPhotosQueue.listOfPhotos.size() != 0);
        synchronized (mMutex) {
            mMayPostNewRunnable = true;
        }
    }

    /**
     * A path that is already pending is not queued again; a later request can only switch
     * sendPathInNotificationIntent on for it, never off, and its photoImage and inSampleSize are
     * dropped.
     */
    void addItemToGet(String pathToPhoto, ImageAdapterItem photoImage, boolean sendPathInNotificationIntent, int inSampleSize) {
        synchronized (mPhotosQueue.pathIndexMap) {
            if (mPhotosQueue.pathIndexMap.containsKey(pathToPhoto)) {
                if (sendPathInNotificationIntent) {
                    PhotoToLoad photoToLoad = mPhotosQueue.pathIndexMap.get(pathToPhoto);
                    photoToLoad.sendPathInNotificationIntent = true;
                }
                return;
            }
        }

        synchronized (mPhotosQueue.listOfPhotos) {
            PhotoToLoad photoToLoad = (PhotoToLoad) mPhotoToLoadPool.newObject();
            photoToLoad.set(pathToPhoto, photoImage, sendPathInNotificationIntent, inSampleSize);

            // Inserting at index 0 makes the queue last-in-first-out, so the most recently
            // requested thumbnail is read first.
            mPhotosQueue.listOfPhotos.add(0, photoToLoad);
            mPhotosQueue.pathIndexMap.put(pathToPhoto, photoToLoad);
            synchronized (mMutex) {
                mMayPostNewRunnable = false;
                // Removing before posting keeps at most one copy of the runnable waiting in the
                // handler's queue.
                mHandler.removeCallbacks(mCheckBitmapsRunnable);
                mHandler.post(mCheckBitmapsRunnable);
            }
        }
    }

    /**
     * Must run after start(), since getLooper only returns the Looper of a started thread;
     * addItemToGet uses mHandler, so it must come after this call.
     */
    void init() {
        this.mHandler = new Handler(getLooper());
    }

    public class PhotoToLoadPoolObjectFactory implements PoolObjectFactory {
        @Override
        public PoolObject createPoolObject() {
            return new PhotoToLoad();
        }
    }

    private class PhotoToLoad implements PoolObject {
        String fullPath;
        ImageAdapterItem imageItem;
        boolean sendPathInNotificationIntent;
        int mInSampleSize;

        PhotoToLoad() {

        }

        @Override
        public void finalizePoolObject() {

        }

        @Override
        public void initializePoolObject() {
            // Only the reference fields are cleared here; set() overwrites all four fields, so
            // leftover flag and sample-size values never reach a new request.
            fullPath = null;
            imageItem = null;
        }

        public void set(String pathToPhoto, ImageAdapterItem photoImage, boolean sendPathInNotificationIntent, int inSampleSize) {
            fullPath = pathToPhoto;
            imageItem = photoImage;
            this.sendPathInNotificationIntent = sendPathInNotificationIntent;
            mInSampleSize = inSampleSize;
        }
    }

    class PhotosQueue {
        private final ArrayList<PhotoToLoad> listOfPhotos = new ArrayList<>();
        private final Hashtable<String, PhotoToLoad> pathIndexMap = new Hashtable<>();

        /**
         * Removes every queued entry for the path; j advances only when nothing was removed, so
         * the element that shifts into position j is checked too.
         */
        void clean(String fullPath) {
            synchronized (listOfPhotos) {
                for (int j = 0; j < listOfPhotos.size(); ) {
                    if (listOfPhotos.get(j).fullPath.equals(fullPath)) {
                        PhotoToLoad fileToLoad = listOfPhotos.get(j);
                        listOfPhotos.remove(j);
                    } else {
                        ++j;
                    }
                }
            }
        }

        PhotoToLoad getPhotoByPath(String fullPath) {
            for (int j = 0; j < listOfPhotos.size(); ++j) {
                if (listOfPhotos.get(j).fullPath.equals(fullPath)) {
                    return listOfPhotos.get(j);
                }
            }

            return null;
        }
    }
}
