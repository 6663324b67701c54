/*
 * Keeps decoded thumbnails in one LRU cache per downscale factor, keyed by full path, with a
 * matching pool of spare bitmaps per factor. Only the factors 1, 2, 4 and 8 have a cache and a
 * pool. A lookup either returns the cached bitmap or queues the path with ThumbnailReader. The
 * reader hands its result back through onBitmapLoaded, which stores it and sends a local
 * broadcast. Evicted or removed bitmaps go into the spare pool while it has room and are recycled
 * otherwise. All cache and pool access locks on mThumbnailsCacheArray, while createBitmap queues
 * paths for ThumbnailGeneratorService under the lock of mMapOfThumbnailsToCreate.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.services.ThumbnailGeneratorService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class ThumbnailsManager {
    private static final int DEFAULT_MAX_CACHED_THUMBNAILS = 200;
    private static final int MAX_IN_SAMPLE_SIZE = 8;

    /**
     * Indexed directly by inSampleSize, so index 3 and others stay null and every caller must pass
     * 1, 2, 4 or 8.
     */
    private final ThumbnailsLRUCache<String,Bitmap>[] mThumbnailsCacheArray = new ThumbnailsLRUCache[MAX_IN_SAMPLE_SIZE+1];
    private ThumbnailReader mThumbnailReader;
    /**
     * Paths waiting for ThumbnailGeneratorService, keyed and valued by the same path so that a
     * repeated request collapses into one entry; built with a size of 100.
     */
    public final MyCommonLRUCache<String, String> mMapOfThumbnailsToCreate =
            new MyCommonLRUCache<String, String>(100);

    /**
     * Paths currently being generated; createBitmap refuses to queue these again. Guarded by the
     * lock of mMapOfThumbnailsToCreate.
     */
    public final HashSet<String> mMapOfThumbnailsBeingProcessed = new HashSet<>();

    private Intent mBitmapLoadedIntent = new Intent("com.dordavio.quicksimplegallery.bitmapLoaded");


    /**
     * Spare bitmaps per sample size, handed out by getAvailableBitmap so decoding can reuse memory
     * instead of allocating.
     */
    private ArrayList<Bitmap>[] mListOfAvailableBitmapsArray;

    public ThumbnailsManager() {
        for(int i=0;i<=MAX_IN_SAMPLE_SIZE;i++) mThumbnailsCacheArray[i] = null;
        mThumbnailsCacheArray[1] = new ThumbnailsLRUCache<>(DEFAULT_MAX_CACHED_THUMBNAILS,1);
        mThumbnailsCacheArray[2] = new ThumbnailsLRUCache<>(DEFAULT_MAX_CACHED_THUMBNAILS,2);
        mThumbnailsCacheArray[4] = new ThumbnailsLRUCache<>(DEFAULT_MAX_CACHED_THUMBNAILS,4);
        mThumbnailsCacheArray[8] = new ThumbnailsLRUCache<>(DEFAULT_MAX_CACHED_THUMBNAILS,8);

        mListOfAvailableBitmapsArray = new ArrayList[9];
        for(int i=0;i<=MAX_IN_SAMPLE_SIZE;i++) mListOfAvailableBitmapsArray[i] = null;
        mListOfAvailableBitmapsArray[1] = new ArrayList<Bitmap>();
        mListOfAvailableBitmapsArray[2] = new ArrayList<Bitmap>();
        mListOfAvailableBitmapsArray[4] = new ArrayList<Bitmap>();
        mListOfAvailableBitmapsArray[8] = new ArrayList<Bitmap>();

        mThumbnailReader = new ThumbnailReader(this);
        mThumbnailReader.start();
        mThumbnailReader.init();
    }


    /**
     * Copies the values and clears the cache under the lock, then recycles outside it so other
     * threads are not held up; these bitmaps are recycled, not pooled.
     */
    private void clearCache(int inSampleSize) {
        ArrayList<Bitmap> tmpBitmaps = new ArrayList<>();
        synchronized(mThumbnailsCacheArray) {
            tmpBitmaps.addAll(mThumbnailsCacheArray[inSampleSize].values());
            mThumbnailsCacheArray[inSampleSize].clear();
        }
        for(Bitmap b : tmpBitmaps)
            if(b != null) b.recycle();
        System.gc();
    }

    /**
     * A key that maps to null, such as a failed load stored by onBitmapLoaded, counts as present,
     * so the path is not queued again and the call keeps returning null until that entry is
     * removed or evicted.
     */
    private Bitmap getThumbnailForPath(String fullPath, ImageAdapterItem imageAdapterItem, boolean sendFullPath, int inSampleSize) {
        if(fullPath == null) return null;
        synchronized(mThumbnailsCacheArray) {
            Bitmap cachedReturnValue = mThumbnailsCacheArray[inSampleSize].get(fullPath);
            if(cachedReturnValue != null) {
                return cachedReturnValue;
            }
            if(!mThumbnailsCacheArray[inSampleSize].containsKey(fullPath))
                mThumbnailReader.addItemToGet(fullPath,imageAdapterItem,sendFullPath,inSampleSize);
            return null;
        }
    }

    /**
     * The bitmap is offered to the spare pool after removal; addAvailableBitmap ignores null, so
     * an absent path changes nothing.
     */
    private void removeFromCache(String fullPath, int inSampleSize) {
        synchronized (mThumbnailsCacheArray) {
            Bitmap removedBitmap =  mThumbnailsCacheArray[inSampleSize].get(fullPath);
            if (removedBitmap != null) {
                mThumbnailsCacheArray[inSampleSize].remove(fullPath);
            }
            addAvailableBitmap(removedBitmap, inSampleSize);
        }
    }

    public void addAvailableBitmap(Bitmap bitmap, int inSampleSize) {
        synchronized (mThumbnailsCacheArray) {
            if(bitmap == null)
                return;
            // Keeps the pool plus cache below capacity plus 10: if getCapacity reports 200 and the
            // cache holds 195 entries, a bitmap is kept while the pool has at most 14, so the pool
            // tops out at 15, and further ones are recycled.
            if (mThumbnailsCacheArray[inSampleSize].getCapacity() + 10 >
                    mListOfAvailableBitmapsArray[inSampleSize].size() +
                            mThumbnailsCacheArray[inSampleSize].size()) {
                mListOfAvailableBitmapsArray[inSampleSize].add(bitmap);
            } else {
                bitmap.recycle();
            }
        }
    }


    public void clearCache() {
        clearCache(1);
        clearCache(2);
        clearCache(4);
        clearCache(8);
    }

    /**
     * A path already being processed is skipped. A queued path is kept even when the service fails
     * to start, because the put happens before the start attempt.
     */
    public void createBitmap(String fullPathBitmapToCreate) {
        synchronized (mMapOfThumbnailsToCreate) {
            if(mMapOfThumbnailsBeingProcessed.contains(fullPathBitmapToCreate)) {
                return;
            }
            mMapOfThumbnailsToCreate.put(fullPathBitmapToCreate,
                    fullPathBitmapToCreate);
        }
        try {
            // The service start runs outside the lock; an IllegalStateException from startService
            // is printed and swallowed.
            if(!ThumbnailGeneratorService.isRunning()) {
                Intent startThumbIntent =
                        new Intent(Globals.mApplicationContext, ThumbnailGeneratorService.class);
                Globals.mApplicationContext.startService(startThumbIntent);
            }
        }catch (IllegalStateException e) {
                 e.printStackTrace();
        }
    }

    /**
     * Hands out the oldest spare first and returns null on an empty pool, so the caller must
     * allocate its own bitmap.
     */
    public Bitmap getAvailableBitmap(int inSampleSize) {
        synchronized(mThumbnailsCacheArray) {
            if (mListOfAvailableBitmapsArray[inSampleSize].size() > 0) {
                Bitmap returnBitmap = mListOfAvailableBitmapsArray[inSampleSize].get(0);
                mListOfAvailableBitmapsArray[inSampleSize].remove(0);
                return returnBitmap;
            }
            return null;
        }
    }


    public Bitmap getThumbnailForPath(String fullPath, ImageAdapterItem imageAdapterItem, int inSampleSize) {
        return getThumbnailForPath(fullPath,imageAdapterItem,false,inSampleSize);
    }


    /**
     * Declared as an inner, non-static class so that eviction can reach the outer
     * addAvailableBitmap and return bitmaps to the pool of its own sample size.
     */
    public class ThumbnailsLRUCache<A,B> extends LRUCache<A,B> {

        static final long serialVersionUID = 41L;
        int mInSampleSize;

        ThumbnailsLRUCache(int maxCachedThumbnails, int thumbInSampleSize) {
            super(maxCachedThumbnails);
            mInSampleSize = thumbInSampleSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<A,B> eldest) {
            synchronized (this) {
                if (size() > mCapacity) {
                    Bitmap removedBitmap = (Bitmap) eldest.getValue();
                    if (removedBitmap != null) {
                        addAvailableBitmap(removedBitmap, mInSampleSize);
                    }
                }
                return size() > mCapacity;
            }
        }
    }

    /**
     * Sends the shared intent with no path extra.
     */
    public void onBitmapInserted(String fullPath) {
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).
                sendBroadcast(mBitmapLoadedIntent);
    }

    /**
     * Stores the result even when it is null, which stops getThumbnailForPath from queuing the
     * path again. A null path is not stored, so containsKey fails and no broadcast goes out.
     */
    void onBitmapLoaded(String fullPath, Bitmap resultBitmap, boolean sendFullPath, int inSampleSize) {
        synchronized(mThumbnailsCacheArray) {
            if(fullPath != null) {
                mThumbnailsCacheArray[inSampleSize].put(fullPath, resultBitmap);
            }
            if(mThumbnailsCacheArray[inSampleSize].containsKey(fullPath)) {
                if(!sendFullPath) {
                    LocalBroadcastManager.getInstance(Globals.mApplicationContext).
                            sendBroadcast(mBitmapLoadedIntent);
                } else {
                    // A fresh intent is built so that the fullPath extra never sticks to the
                    // shared mBitmapLoadedIntent.
                    Intent bitmapLoadedIntent = new Intent("com.dordavio.quicksimplegallery.bitmapLoaded");
                    Bundle extras = new Bundle();
                    extras.putString("fullPath", fullPath);
                    bitmapLoadedIntent.putExtras(extras);
                    LocalBroadcastManager.getInstance(Globals.mApplicationContext).
                            sendBroadcast(bitmapLoadedIntent);
                }
            }
        }
    }


    /**
     * Entries are dropped without being offered to the spare pool or recycled.
     */
    void removeFromCache(int inSampleSize, ArrayList<String> fullPathsList) {
        ThumbnailsLRUCache<String, Bitmap> sampleSizeCache = mThumbnailsCacheArray[inSampleSize];
        synchronized(this.mThumbnailsCacheArray) {
            for (String fullPathToRemove : fullPathsList)
                sampleSizeCache.remove(fullPathToRemove);
        }
    }

    public void removeFromCache(String fullPath) {
        // One lock spans all four sizes, so no other thread sees a path removed from some caches
        // but not others.
        synchronized(mThumbnailsCacheArray) {
            removeFromCache(fullPath,1);
            removeFromCache(fullPath,2);
            removeFromCache(fullPath,4);
            removeFromCache(fullPath,8);
        }
    }

    /**
     * Each sample size is locked separately, so readers may see the list gone from some sizes
     * only.
     */
    public void removeFromCache(ArrayList<String> fullPathsList) {
        removeFromCache(1,fullPathsList);
        removeFromCache(2,fullPathsList);
        removeFromCache(4,fullPathsList);
        removeFromCache(8,fullPathsList);
    }

}
