package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;

import com.dordavio.quicksimplegallery.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

// keeps the bitmaps for the images around the current image displayed, and releases bitmaps that don't match that
// call ImageReader to load the needed items
public class ImageManager {
    // list of images being viewed
    public ArrayList<ImageAdapterItem> mImageItems = null;

    public ImageReaderNew mImageReader;
    // Holds the cached bitmaps, indexed by path
    public HashMap<String, Bitmap> mCachedBitmaps = new HashMap<>();
    // size of the viewer where the image will be displayed, 0 if not set
    public int mImageViewWidth = 0;
    public int mImageViewHeight = 0;

    /**
     * -1 means no current item. centerOnIndex leaves this at -1 only when the list is null or
     * empty; otherwise it is clamped into 0..size-1.
     */
    int mCurrentImageIndex = -1;


    public ImageManager(Activity activity)
    {
        // start() must run before init(): init() builds its Handler from getLooper(), which
        // returns null until the thread has been started.
        mImageReader = new ImageReaderNew(activity);
        mImageReader.start();
        mImageReader.init();
    }

    // adds a bitmap to the cache
    public void addImage(String imagePath, Bitmap bitmap)
    {
        mCachedBitmaps.put(imagePath, bitmap);
    }


    // sets the current index and loads nearby images as needed
    public void centerOnIndex(int index)
    {
        mCurrentImageIndex = index;

        if (mImageItems == null) {
            mCurrentImageIndex = -1;
            return;
        }

        // Clamp the index into the list. With 5 items, 7 becomes 4 and -3 becomes 0. With an empty
        // list, 0 becomes size-1 = -1 on the next check.
        if (index < 0)
            mCurrentImageIndex = 0;

        if (mCurrentImageIndex >= mImageItems.size())
            mCurrentImageIndex = mImageItems.size()-1;

        // Only an empty list gets here, so there is nothing to queue or keep.
        if (mCurrentImageIndex == -1) {
            return;
        }

        // queue current image
        getBitmapIfNeeded(getImageByIndex(mCurrentImageIndex));
        // queue previous image
        getBitmapIfNeeded(getImageByIndex(mCurrentImageIndex - 1));
        // queue next image
        getBitmapIfNeeded(getImageByIndex(mCurrentImageIndex + 1));
        // remove bitmaps that are no longer needed
        releaseUnNeededBitmaps(1);
    }

    public int getBitmapDisplayHeight(ImageAdapterItem imageAdapterItem)
    {
        return getBitmapDisplayHeight(imageAdapterItem, imageAdapterItem.getRotationInImageViewer());
    }

    /**
     * @return Returns the displayed image height
     */
    public int getBitmapDisplayHeight(ImageAdapterItem imageAdapterItem, int rotation)
    {
        if (imageAdapterItem == null)
            return 1;

        int bitmapHeight = getBitmapHeight(imageAdapterItem, rotation);

        // The cached bitmap size times the scale of the item's matrix, truncated. A height of 400
        // at scale 2.5 gives 1000. With no cached bitmap this gives 0.
        return (int) (bitmapHeight * CommonFunctions.getScale(imageAdapterItem.matrix));
    }

    public int getBitmapDisplayWidth(ImageAdapterItem imageAdapterItem)
    {
        return getBitmapDisplayWidth(imageAdapterItem, imageAdapterItem.getRotationInImageViewer());
    }

    /**
     * @return Returns the displayed image width
     */
    public int getBitmapDisplayWidth(ImageAdapterItem imageAdapterItem, int rotation)
    {
        if (imageAdapterItem == null)
            return 1;

        int bitmapWidth = getBitmapWidth(imageAdapterItem, rotation);

        return (int) (bitmapWidth * CommonFunctions.getScale(imageAdapterItem.matrix));
    }

    public int getBitmapHeight(ImageAdapterItem imageAdapterItem)
    {
        return getBitmapHeight(imageAdapterItem, imageAdapterItem.getRotationInImageViewer());
    }

    // orientations 6 and 8 are turned by 90 degrees, so width and height are swapped
    public int getBitmapHeight(ImageAdapterItem imageAdapterItem, int rotation)
    {
        Bitmap bitmap = getCachedBitmap(imageAdapterItem.imagePath);
        if (bitmap == null)
            return 0;

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
            return bitmap.getWidth();
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
            return bitmap.getWidth();
        else
            return bitmap.getHeight();
    }

    // if its not cached fire a message off to the image reader to process as needed
    public void getBitmapIfNeeded(ImageAdapterItem imageAdapterItem)
    {
        if (imageAdapterItem == null)
            return;

        // The cache check and the enqueue happen under the cache lock. The reader also skips a
        // path it is already decoding, so repeat calls do not queue duplicates.
        synchronized (mCachedBitmaps) {
            Bitmap bitmap = getCachedBitmap(imageAdapterItem.imagePath);
            if (bitmap == null)
                mImageReader.addItemToGet(imageAdapterItem.imagePath, false, imageAdapterItem.isVideo, imageAdapterItem);
        }
    }

    public int getBitmapWidth(ImageAdapterItem imageAdapterItem)
    {
        return getBitmapWidth(imageAdapterItem, imageAdapterItem.getRotationInImageViewer());
    }

    /**
     * Mirror of getBitmapHeight: with rotation 6 or 8, a 4000x3000 bitmap reports a width of 3000.
     */
    public int getBitmapWidth(ImageAdapterItem imageAdapterItem, int rotation)
    {
        Bitmap bitmap = getCachedBitmap(imageAdapterItem.imagePath);
        if (bitmap == null)
            return 0;

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
            return bitmap.getHeight();
        else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
            return bitmap.getHeight();
        else
            return bitmap.getWidth();
    }

    /**
     * Returns null both for an unknown path and for a path mapped to null.
     */
    public Bitmap getCachedBitmap(String imagePath)
    {
        synchronized (mCachedBitmaps)
        {
            if (mCachedBitmaps.containsKey(imagePath))
            {
                return mCachedBitmaps.get(imagePath);
            }

            return null;
        }
    }

    public int getCurrentIndex()
    {
        return mCurrentImageIndex;
    }

    // returns the ImageAdapterItem of the current item being shown
    public ImageAdapterItem getCurrentItem()
    {
        if (mImageItems == null)
            return null;

        if (mCurrentImageIndex < 0)
            return null;

        if (mCurrentImageIndex >= mImageItems.size())
            return null;

        return mImageItems.get(mCurrentImageIndex);
    }

    public Bitmap getImageBitmap(ImageAdapterItem imageAdapterItem)
    {
        return getCachedBitmap(imageAdapterItem.imagePath);
    }

    /**
     * Expects mImageItems to be non-null. Out-of-range indexes give null, so centerOnIndex can
     * pass index-1 and index+1 at either end of the list.
     */
    ImageAdapterItem getImageByIndex(int index)
    {
        if (index < 0)
            return null;

        if (mImageItems.size() == 0)
            return null;

        if (index >= mImageItems.size())
            return null;
        return mImageItems.get(index);
    }

    ImageAdapterItem getItemByPath(String imagePath)
    {
        if (mImageItems == null)
            return null;

        if (imagePath == null)
            return null;

        synchronized (mImageItems) {
            for (ImageAdapterItem item : mImageItems)
            {
                if (item.imagePath.equals(imagePath))
                    return item;
            }
        }

        return null;
    }

    public void onImageLoaded(final Bitmap bitmap, final String originalPath, final Point bitmapRealSize, final Boolean isVideo, final ImageAdapterItem imageAdapterItem)
    {
        onImageLoadedInternal(bitmap, originalPath, bitmapRealSize, isVideo, imageAdapterItem);
    }

    // images that have been already loaded we process on the main thread
    public void onImageLoadedInternal(final Bitmap bitmap, final String imagePath, final Point bitmapRealSize, final Boolean isVideoOrig, final ImageAdapterItem imageAdapterItemOrig)
    {
        // if the file has been deleted from the phone
        if (bitmap == null)
            return;

        // Prefer the item currently in the list for this path. The item that was queued is only a
        // fallback for when the path is no longer listed.
        ImageAdapterItem itemByPath = getItemByPath(imagePath);
        ImageAdapterItem imageAdapterItem = imageAdapterItemOrig;
        if (itemByPath != null)
            imageAdapterItem = itemByPath;

        if (imageAdapterItem != null) {
            imageAdapterItem.bitmapRealSize.set(bitmapRealSize.x, bitmapRealSize.y);
            // The bitmap and its real size have changed, so the item's matrix is flagged as not
            // set.
            imageAdapterItem.isMatrixSet = false;
        }

        mCachedBitmaps.put(imagePath, bitmap);

        // Best fit is applied only when the path is still in the list; a null item is ignored
        // there.
        rotateImageForBestFit(itemByPath);
    }

    // stops the image reader thread
    public void quit() {
        // Ends the reader thread's loop. After this the manager must not queue more images,
        // because mImageReader is null.
        mImageReader.getLooper().quit();
        mImageReader = null;
    }

    // cycle through the cache and release the bitmaps no longer needed
    public void releaseUnNeededBitmaps(int radius)
    {
        // Expects mImageItems to be non-null. At index 0 with radius 1, only items 0 and 1 are
        // kept.
        HashSet<String> needed_paths = new HashSet<String>();

        for (int i = mCurrentImageIndex-radius; i <= mCurrentImageIndex+radius; i++) {
            if (i < 0)
                continue;

            if (i >= mImageItems.size())
                continue;

            needed_paths.add(mImageItems.get(i).imagePath);
        }


        Iterator<Map.Entry<String, Bitmap>> iter = mCachedBitmaps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            // if the hashmap is not one we need, remove it, and recycle it
            if (!needed_paths.contains(entry.getKey())) {
                // Cached bitmaps are recycled before removal, so no other code may keep drawing a
                // bitmap taken from this cache once it leaves the window.
                entry.getValue().recycle();
                iter.remove();
            }
        }
    }

    // rotates image if needed for the best fit display
    public void rotateImageForBestFit(ImageAdapterItem imageAdapterItem)
    {
        if (!Globals.useBestFit)
            return;

        if (imageAdapterItem == null)
            return;

        // if image has not been loaded, return
        if (imageAdapterItem.bitmapRealSize.x <= 0 || imageAdapterItem.bitmapRealSize.y <= 0)
            return;

        // return if the view size is not set
        if (mImageViewWidth == 0 || mImageViewHeight == 0)
            return;

        // Only a view strictly taller than wide counts as portrait; a square view counts as
        // landscape. For example 1920/1080 = 1.78 is portrait.
        boolean viewPortrait = ((float) mImageViewHeight / mImageViewWidth > 1) ? true : false;
        boolean imagePortrait;
        int width = imageAdapterItem.bitmapRealSize.x;
        int height = imageAdapterItem.bitmapRealSize.y;
        // if the image orientation is turned by 90 degrees, swap height and width to get the real portrait/landscape orientation
        if (imageAdapterItem.originalOrientation == ExifInterface.ORIENTATION_ROTATE_270 || imageAdapterItem.originalOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            width = imageAdapterItem.bitmapRealSize.y;
            height = imageAdapterItem.bitmapRealSize.x;
        }

        // the image is in portrait mode
        imagePortrait = ((float) height / width > 1) ? true : false;

        // if best fit is on, and the image is different orientation than the view, rotate the picture, and not a video
        if (imagePortrait != viewPortrait && imageAdapterItem.isVideo == 0)
            imageAdapterItem.rotationInImageViewer = CommonFunctions.getNewOrientation(imageAdapterItem.originalOrientation, Globals.RotateType.ROTATE_LEFT);
        else
            imageAdapterItem.rotationInImageViewer = imageAdapterItem.originalOrientation;
    }

}
