/*
 * Decodes rectangular tiles of one large image on its own HandlerThread and hands them to a
 * BitmapTilesManager. addItemToGet puts a request at the front of a shared list and posts a
 * runnable that drains the list on this thread. Each popped request is skipped if its tile already
 * exists; otherwise it is decoded through CommonFunctions.getBitmapRegion and stored, and
 * ViewImageActivity is told on the UI thread. Callers must call start() and then init() before
 * adding work, and set the decoder and bitmap pool before decoding. Request objects are recycled
 * through an ObjectPool created with a size of 50.
 */
package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.dordavio.quicksimplegallery.activity.ViewImageActivity;
import com.dordavio.quicksimplegallery.pool.BitmapPool;
import com.dordavio.quicksimplegallery.pool.ObjectPool;
import com.dordavio.quicksimplegallery.pool.PoolObject;
import com.dordavio.quicksimplegallery.pool.PoolObjectFactory;

import java.util.ArrayList;

public class TileReader extends HandlerThread {

    BitmapRegionDecoder mDecoder;
    RegionsQueue regionsQueue = new RegionsQueue();
    Handler mHandler;
    Activity mActivity;
    public BitmapTilesManager mTilesManager = new BitmapTilesManager();
    BitmapPool mBitmapPool;
    /**
     * Time of the most recent tile delivery, written only after each decode.
     */
    long mLastCallOnTileLoaded = 0;

    ObjectPool mRegionToLoadPool = new ObjectPool(new RegionToLoadPoolObjectFactory(),50);

    public TileReader(Activity activity) {
        super("TileReader");
        mActivity = activity;
    }

    public void init() {
        // getLooper needs the thread already started, so start() must precede init(), and init()
        // must precede addItemToGet, which posts to mHandler.
        mHandler = new Handler(getLooper());
    }

    public void addItemToGet(String fullPath, Rect region, int xTile, int yTile, int inSampleSize) {
        synchronized(regionsQueue.listOfPhotos) {
            RegionToLoad regionToLoad = (RegionToLoad) mRegionToLoadPool.newObject();
            regionToLoad.set(fullPath,region,xTile,yTile,inSampleSize);
            // Inserting at index 0 makes the newest request decode first. set() copies the Rect,
            // so the caller may reuse its own.
            regionsQueue.listOfPhotos.add(0, regionToLoad);
        }
        // Posting outside the lock is enough even when several posts pile up, because getBitmaps
        // returns as soon as the list is empty.
        mHandler.post(mGetBitmapsRunnable);

    }

    /**
     * Drops pending requests; a decode already in progress still completes and is delivered.
     */
    public void clearScheduledItems() {
        synchronized(regionsQueue.listOfPhotos) {
            regionsQueue.listOfPhotos.clear();
        }
    }

    public void clearTiles() {
       if (mBitmapPool != null) mBitmapPool.clearPool();
       mTilesManager.clearAllBitmaps();
       synchronized(regionsQueue.listOfPhotos) {
           regionsQueue.listOfPhotos.clear();
       }
    }

    Runnable mGetBitmapsRunnable = () -> {
        getBitmaps();
    };

    public class RegionToLoadPoolObjectFactory implements PoolObjectFactory {
        /**
         *
         * creates and returns a new pool object
         * @return {@link PoolObject}
         */
        @Override
        public PoolObject createPoolObject() {
            return new RegionToLoad();
        }
    }

    private class RegionToLoad implements PoolObject{
        public String fullPath;
        public Rect region;
        public int xTile;
        public int yTile;
        /**
         * Holds the inSampleSize passed to addItemToGet.
         */
        public int scaleDown=1;
        public int orientation;

        public RegionToLoad() {
        }

        @Override
        public void initializePoolObject() {

        }

        @Override
        public void finalizePoolObject() {

        }

        public void set(String mFullPath, Rect mRegion, int mXTile, int mYTile, int mScaleDown) {
            fullPath = mFullPath;
            region = new Rect(mRegion);
            xTile = mXTile;
            yTile = mYTile;
            scaleDown = mScaleDown;
        }
    }


/**
 * The list inside doubles as the lock object for every queue access; neither method here locks, so
 * callers must hold it.
 */
class RegionsQueue {
    private final ArrayList<RegionToLoad> listOfPhotos = new ArrayList<>();

    public void clean(String photoPath) {
            // The index advances only when nothing was removed: for [a, a, b], clean(a) removes at
            // index 0 twice and then steps past b.
            for (int i = 0; i < listOfPhotos.size(); ) {
                if (listOfPhotos.get(i).fullPath.equals(photoPath)) {
                    RegionToLoad deletedPhoto = listOfPhotos.get(i);
                    listOfPhotos.remove(i);
                } else {
                    i++;
                }
            }
        }

    /**
     * Returns the first request for the path, or null when none is queued.
     */
    public RegionToLoad getPhotoByPath(String fullPath) {
            for (int i=0;i<listOfPhotos.size();i++) {
                if(listOfPhotos.get(i).fullPath.equals(fullPath)) {
                    return listOfPhotos.get(i);
                }
            }
            return null;
        }
}

    public void getBitmaps() {
        while(true) {
            RegionToLoad regionToLoad = null;
            // Only the pop happens under the lock, so decoding does not block addItemToGet on
            // other threads.
            synchronized (regionsQueue.listOfPhotos) {
                if(regionsQueue.listOfPhotos.size() == 0)
                    return;
                regionToLoad = regionsQueue.listOfPhotos.get(0);
                regionsQueue.listOfPhotos.remove(0);
            }
            if (mTilesManager.tileExists(regionToLoad.xTile,regionToLoad.yTile)) {
                continue;
            }
            if (regionToLoad != null) {
                Bitmap resultBitmap = null;
                try {
                    resultBitmap = CommonFunctions.getBitmapRegion(regionToLoad.region,
                            mDecoder, mBitmapPool,
                            regionToLoad.orientation, regionToLoad.scaleDown);

                } catch (OutOfMemoryError error) {
                    mTilesManager.clearAllBitmaps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mTilesManager.onRegionLoaded(resultBitmap,regionToLoad.fullPath,
                        regionToLoad.xTile,regionToLoad.yTile, regionToLoad.scaleDown);
                mLastCallOnTileLoaded = System.currentTimeMillis();
                if(mActivity instanceof ViewImageActivity) {
                    mActivity.runOnUiThread(() ->((ViewImageActivity) mActivity).onTileLoaded());
                }
                // The request goes back to the pool only after the UI call is queued; that lambda
                // does not touch it.
                mRegionToLoadPool.freeObject(regionToLoad);
            }
        }
    }

    public void setDecoder(BitmapRegionDecoder decoder) {
        mDecoder = decoder;
    }


    public void setBitmapPool(BitmapPool bitmapPool) {
        mBitmapPool = bitmapPool;
    }
}
