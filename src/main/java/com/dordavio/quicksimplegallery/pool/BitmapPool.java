/*
 * Reuses mutable bitmaps of a single size: recycle keeps a bitmap that qualifies, getBitmap takes
 * the most recently kept one out, and clearPool recycles whatever is still held. Every method that
 * touches the list is synchronized on the pool, and the no-argument getBitmap goes through the
 * synchronized two-argument one.
 */
package com.dordavio.quicksimplegallery.pool;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Keeps up to maxBitmaps mutable bitmaps of one size (width x height) that are no longer shown,
 * so a later decode or draw of that size reuses one instead of allocating. A bitmap the pool
 * cannot keep (immutable, of another size, or the pool is full) is recycled at once. Safe to use
 * from several threads.
 */
public class BitmapPool {
    private final int mWidth;
    private final int mHeight;
    private final int mMaxBitmaps;
    private final ArrayList<Bitmap> mBitmaps = new ArrayList<>();

    public BitmapPool(int width, int height, int maxBitmaps) {
        mWidth = width;
        mHeight = height;
        mMaxBitmaps = maxBitmaps;
    }

    /**
     * A pooled bitmap of the pool's size, or null when the pool is empty.
     */
    public Bitmap getBitmap() {
        return getBitmap(mWidth, mHeight);
    }

    /**
     * Takes a pooled bitmap of exactly width x height out of the pool, or returns null when there
     * is none.
     */
    public synchronized Bitmap getBitmap(int width, int height) {
        if (width != mWidth || height != mHeight || mBitmaps.isEmpty())
            return null;
        // Taking from the end shifts nothing and returns the bitmap pooled last.
        return mBitmaps.remove(mBitmaps.size() - 1);
    }

    /**
     * Hands a bitmap that is no longer used to the pool; it must not be used after this.
     */
    public synchronized void recycle(Bitmap bitmap) {
        // The contains check stops one bitmap from being listed twice, which would hand it to two
        // callers; a bitmap that is already recycled is ignored.
        if (bitmap == null || bitmap.isRecycled() || mBitmaps.contains(bitmap))
            return;
        if (bitmap.isMutable() && bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight
                && mBitmaps.size() < mMaxBitmaps)
            mBitmaps.add(bitmap);
        else
            bitmap.recycle();
    }

    public synchronized void clearPool() {
        for (Bitmap bitmap : mBitmaps)
            bitmap.recycle();
        mBitmaps.clear();
    }
}
