/*
 * Delivers the choices of a save dialog: size factor, format, quality and whether to copy
 * metadata.
 */
package com.dordavio.quicksimplegallery.interfaces;

import android.graphics.Bitmap;

public interface SaveImageDialogProcessor {
    /**
     * sizeFactor is the chosen size as a fraction of the original (0.75 for 75%), quality 0..100.
     */
    void onSaveImage(float sizeFactor, Bitmap.CompressFormat format, int quality, boolean copyMetadata);
}
