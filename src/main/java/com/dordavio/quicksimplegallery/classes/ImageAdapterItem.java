/*
 * Holds one gallery image or video entry. It carries the stored file data (location, dimensions,
 * dates, orientation, recycle-bin and storage details) alongside viewer state such as the pan/zoom
 * matrices and rotation. The viewer-only fields are marked transient. copyDataFromAfterRescan
 * carries that viewer state over to a freshly scanned entry, so a rescan does not reset what the
 * user was viewing.
 */
package com.dordavio.quicksimplegallery.classes;

import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;

import com.dordavio.quicksimplegallery.Globals;

public class ImageAdapterItem extends AdapterItem {
    public Uri uri = null;
    public int width = 0;
    public int height = 0;
    public long dateTaken;
    public long lastModificationDate;
    public String imageName;
    public String folderPath;
    public String imagePath;
    public int originalOrientation;
    public int fixedOrientation;
    public long deleteDate = -1;
    public String recycleBinUuid = null;
    public String recycleBinPath = null;
    public String originalPath = null;
    public int isVideo;
    public Boolean isFilteredOut = null;
    public int extensionId = 0;
    public int mCurrentSampleSize = 1;
    /**
     * Transient fields are skipped by Java serialization, so after deserializing they hold Java
     * defaults and their initializers do not run.
     */
    public transient Point bitmapRealSize = new Point();
    public transient Matrix matrix = new Matrix();
    public transient Matrix savedMatrix = new Matrix();
    public transient boolean isMatrixSet = false;
    public transient Integer rotationInImageViewer = null;
    public long size = 0;
    public long duration = 0;
    public String documentId = null;
    public boolean isFromCustomUri = false;

    public transient MetadataInformation metadataInformation;
    public Globals.StorageLocationType storageLocationType = Globals.StorageLocationType.UNKNOWN;
    public transient int sizeGroupIndex = -1;

    public transient boolean infoPanelDataLoaded = false;
    public transient boolean mIsFilledByDefault = false;
    /**
     * Moves viewer state from the previous entry onto this rescanned one. The matrix is shared by
     * reference, not copied. width, height and size keep the rescanned values unless those are 0,
     * in which case the saved values fill them in.
     */
    public void copyDataFromAfterRescan(ImageAdapterItem saved) {
        originalOrientation = saved.originalOrientation;
        fixedOrientation = saved.fixedOrientation;
        matrix = saved.matrix;
        isMatrixSet = saved.isMatrixSet;
        rotationInImageViewer = saved.rotationInImageViewer;
        mIsFilledByDefault = saved.mIsFilledByDefault;
        isSelected = saved.isSelected;
        if(width==0)
            width = saved.width;
        if(height==0)
            height = saved.height;
        if(size == 0)
            size = saved.size;

    }

    /**
     * Returns null when no viewer rotation has been set, unlike getRotationInImageViewer.
     */
    public Integer getRawRotationInImageViewer() {
        return rotationInImageViewer;
    }

    /**
     * Falls back to originalOrientation until setRotationInImageViewer has been called.
     */
    public int getRotationInImageViewer() {
        if(rotationInImageViewer==null)
            return originalOrientation;
        else
            return rotationInImageViewer;
    }

    public void setRotationInImageViewer(int rotationInImageViewer) {
        this.rotationInImageViewer = rotationInImageViewer;
    }
}
