/*
 * Makes BitmapFactory.Options reusable through ObjectPool: newObject calls initializePoolObject,
 * which puts the decode fields back to fixed values, and freeObject calls finalizePoolObject,
 * which clears the references.
 */
package com.dordavio.quicksimplegallery.pool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decode options that are reused through an ObjectPool. Every use starts from the defaults of a
 * new BitmapFactory.Options.
 */
public class BitmapOptionsPoolObject extends BitmapFactory.Options implements PoolObject {

    @Override
    public void initializePoolObject() {
        inBitmap = null;
        inMutable = false;
        inJustDecodeBounds = false;
        // Sample size 1 decodes at full resolution, so a caller that subsamples sets it again
        // after each newObject.
        inSampleSize = 1;
        inPreferredConfig = Bitmap.Config.ARGB_8888;
        inTempStorage = null;
    }

    /**
     * Drops the references so a pooled object keeps no bitmap or buffer alive.
     */
    @Override
    public void finalizePoolObject() {
        inBitmap = null;
        inTempStorage = null;
    }
}
