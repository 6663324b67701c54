package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.dordavio.quicksimplegallery.activity.ViewImageActivity;

import java.util.ArrayList;

// processes the queue to get bitmaps and notifies them back when done
public class ImageReaderNew extends HandlerThread {
    /**
     * Decoding runs on this HandlerThread, and results are handed back on the activity's UI
     * thread.
     */
    PhotosQueue photosQueue = new PhotosQueue();
    boolean mIsFirstLoad = true;

    Activity mActivity;
    Handler mHandler;
    /**
     * Written on the reader thread and read in addItemToGet without a lock.
     */
    private String mCurrentItemBeingProcessed = null;

    public ImageReaderNew(Activity activity) {
        super("ImageReader");
        mActivity = activity;
    }

    // this puts an item on the image hit queue
    public void addItemToGet(String fullPath, boolean addAtFront, int isVideo, ImageAdapterItem imageAdapterItem)
    {
        if (fullPath == null)
            return;

        // don't add to queue if that's the current item being processed
        if (mCurrentItemBeingProcessed != null && mCurrentItemBeingProcessed.equals(fullPath))
            return;

        // if the item is in the queue, remove it, then re-add it at the front or at the end of the queue
        synchronized (photosQueue.listOfPhotos) {
            // Remove any earlier entry first, so a path is queued at most once.
            photosQueue.clean(fullPath);

            PhotoToLoad photoToLoad = new PhotoToLoad(fullPath, isVideo, imageAdapterItem);

            if (addAtFront)
                photosQueue.listOfPhotos.add(0, photoToLoad);
            else
                photosQueue.listOfPhotos.add(photoToLoad);
        }

        // Each add posts one runnable, but each run drains the whole queue. Later runnables
        // usually find the queue empty and return at once.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception ends this run's draining. Items still queued are taken up by
                    // the next posted runnable.
                    getBitmaps();
                } catch (IllegalArgumentException e) {
                } catch (GalleryAppException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // processes the queue one by one until its empty
    public void getBitmaps() throws GalleryAppException {
        while (true) {
            final PhotoToLoad photoToLoad;
            synchronized (photosQueue.listOfPhotos) {
                if (photosQueue.listOfPhotos.size() == 0)
                    return;

                // Take the head of the queue and mark it as in progress under the same lock, so
                // addItemToGet cannot re-add it in between.
                photoToLoad = photosQueue.listOfPhotos.get(0);
                mCurrentItemBeingProcessed = photoToLoad.fullPath;
                photosQueue.listOfPhotos.remove(0);
            }

            Point bitmapRealSize = new Point();

            final String fullPath = photoToLoad.fullPath;
            final Pair<Bitmap, Boolean> pair;
            final Bitmap finalBitmap;
            try {
                pair = CommonFunctions.getBitmapNew(mActivity, fullPath, bitmapRealSize, photoToLoad.isVideo == 1, photoToLoad.imageAdapterItem);
                finalBitmap = pair.first;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }

            // reset itemBeingProcessed so it can be added by other threads if others want this image
            mCurrentItemBeingProcessed = null;

            final String originalPath = photoToLoad.fullPath;
            final ImageAdapterItem finalItem = photoToLoad.imageAdapterItem;

            final Point finalBitmapRealSize = bitmapRealSize;

            // The cast requires mActivity to be a ViewImageActivity.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewImageActivity)mActivity).onImageLoaded(finalBitmap, originalPath, finalBitmapRealSize, pair.second, finalItem);
                }
            });
        }
    }

    public void init()
    {
        mHandler = new Handler(this.getLooper());

    }

    public void removeItem(String fullPath)
    {
        synchronized(photosQueue.listOfPhotos) {
            photosQueue.clean(fullPath);
        }
    }


    // Used to keep a list of items being added to the queue
    private class PhotoToLoad {
        public String fullPath;
        public int isVideo;
        public ImageAdapterItem imageAdapterItem;

        public PhotoToLoad(String m_fullPath,
                           int m_isVideo,
                           ImageAdapterItem m_imageAdapterItem) {
            fullPath = m_fullPath;
            isVideo = m_isVideo;
            imageAdapterItem = m_imageAdapterItem;
        }
    }

    // Holds the queue of items being queued up to get bitmaps
    class PhotosQueue {
        private final ArrayList<PhotoToLoad> listOfPhotos = new ArrayList<PhotoToLoad>();

        // Removes all queued entries for this path
        public synchronized void clean(String fullPath) {
            // The index advances only when nothing was removed, because a removal shifts the later
            // entries down into slot j.
            for (int j = 0; j < listOfPhotos.size(); ) {
                if (listOfPhotos.get(j).fullPath.equals(fullPath)) {
                    listOfPhotos.remove(j);
                } else {
                    ++j;
                }
            }
        }
    }
}
