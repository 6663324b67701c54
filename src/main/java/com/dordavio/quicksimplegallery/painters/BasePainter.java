/*
 * Base for painters that lay out and draw a list of DrawItem tiles onto a Canvas for a
 * ListOfSomethingView. Subclasses fill mDrawItems through the recreate and recalculate hooks and
 * draw each item. While drawing they call the shared helpers here to crop and place thumbnails,
 * overlay a selection checkmark and draw a reorder handle. Hit testing, total height and nth-image
 * lookup all read mDrawItems in list order. The source and destination rectangles are scratch
 * fields that each setter call rewrites, so a caller sets both and draws before moving on to the
 * next item.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.drawing.TopImageDrawItem;
import com.dordavio.quicksimplegallery.interfaces.TopImagePainterProcessor;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

public class BasePainter {
    public static final int PLAY_BUTTON_ALPHA = 240; // out of 255
    /**
     * Kept in layout order; getHeight treats the last entry as the lowest one.
     */
    public ArrayList<DrawItem> mDrawItems = new ArrayList<DrawItem>();
    ListOfSomethingView mView;
    /**
     * Set only when the view itself implements TopImagePainterProcessor; stays null otherwise.
     */
    TopImagePainterProcessor mTopImagePainterProcessor;
    /**
     * Icon drawables are created on first use by their getters and cached for the painter's
     * lifetime.
     */
    private Drawable mCheckmarkDrawable = null;
    private Drawable mCustomReorderingDrawable = null;
    /**
     * Reusable scratch rectangles and paints, overwritten on every draw call instead of allocating
     * per item.
     */
    Rect mTempRect = new Rect();
    Paint mPaint = new Paint();
    Paint mHeaderPaint = new Paint();
    Rect mBitmapSourceRect = new Rect();
    Rect mBitmapDestRect = new Rect();
    /**
     * Gates drawCustomReordering: the drag handle is drawn only while this is true.
     */
    public boolean mIsCustomReordering = false;
    /**
     * While picking, drawSelection draws no selection overlay.
     */
    public boolean mIsPicking = false;
    private BitmapDrawable mPlayButtonBitmapDrawable;
    private BitmapDrawable mFavoriteBitmapDrawable;

    BasePainter(ListOfSomethingView view) {
        mView = view;

        if (view instanceof TopImagePainterProcessor) {
            mTopImagePainterProcessor = (TopImagePainterProcessor) view;
        }
    }

    /**
     * Empty in the base; concrete painters supply the drawing loop over the visible range.
     */
    public void draw(Canvas canvas, int visibleViewTop, int visibleViewBottom) {

    }

    void drawCustomReordering(Canvas canvas, DrawItem item) {
        if (!mIsCustomReordering) {
            return;
        }

        // The handle rectangle is computed into the item first, so it is stored on the item as
        // well as used for drawing.
        setDragHandleRect(item);

        Drawable d = getCustomReorderingDrawable();
        d.setBounds(item.dragHandleRect);
        d.draw(canvas);
    }

    public void drawItem(Canvas canvas, FolderDrawItem item) {
    }

    /**
     * Skipped while picking or when the item has no adapter item.
     */
    void drawSelection(Canvas canvas, DrawItem item) {
        if (mIsPicking) {
            return;
        }
        if (item.getAdapterItem() == null) {
            return;
        }

        if (item.getAdapterItem().isSelected) {
            // The paint colour is saved and restored because mPaint is shared with other drawing;
            // alpha is then forced back to opaque.
            int color = mPaint.getColor();
            mPaint.setColor(0x55000000);
            canvas.drawRect(item.imageBounds, mPaint);
            mPaint.setColor(color);
            mPaint.setAlpha(255);

            mTempRect.set(item.imageBounds);

            // The checkmark takes the middle third: a 300 by 300 image is inset by 100 on each
            // side, leaving a 100 by 100 square.
            insetRectForSelection(mTempRect);

            fixIconBoundsToBeSquareForMosaic(mTempRect);

            getCheckmarkDrawable().setBounds(mTempRect);
            getCheckmarkDrawable().draw(canvas);
        }
    }

    /**
     * Empty hook; subclasses may reshape the checkmark rectangle.
     */
    void fixIconBoundsToBeSquareForMosaic(Rect tempRect) {
    }

    Drawable getCheckmarkDrawable() {
        if (mCheckmarkDrawable == null) {
            mCheckmarkDrawable = SvgIconManager.getSvgIcon(Globals.mApplicationContext, R.raw.svg_done, Color.WHITE);
        }

        return mCheckmarkDrawable;
    }

    Drawable getCustomReorderingDrawable() {
        if (mCustomReorderingDrawable == null) {
            mCustomReorderingDrawable = SvgIconManager.getSvgImage(Globals.mApplicationContext, R.raw.svg_reorder_horizontal, (int) CommonFunctions.getPixelsFromDip(20), false);
        }

        return mCustomReorderingDrawable;
    }

    BitmapDrawable getFavoriteDrawable() {
        if (mFavoriteBitmapDrawable == null) {
            // Size here is passed as a raw 40 rather than converted from dip like the reorder
            // icon.
            mFavoriteBitmapDrawable = SvgIconManager.getSvgImage(Globals.mApplicationContext, R.raw.svg_heart4, 40, false);
        }

        return mFavoriteBitmapDrawable;
    }

    /**
     * Height of the whole content: zero when there are no items, otherwise the bottom edge of the
     * last item.
     */
    public int getHeight() {
        if (mDrawItems.size() == 0) {
            return 0;
        }
        DrawItem item = mDrawItems.get(mDrawItems.size() - 1);
        return item.bounds.bottom;
    }

    /**
     * Returns the zero-based index of the first item whose bounds strictly contain the point, so a
     * point exactly on an edge misses; -1 when none does.
     */
    public int getItemIndexOnPosition(float x, float y) {
        int count = 0;

        for (DrawItem item : mDrawItems) {
            if (x > item.bounds.left && x < item.bounds.right && y > item.bounds.top && y < item.bounds.bottom) {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * Same strict-bounds test as getItemIndexOnPosition, returning the item itself or null.
     */
    public DrawItem getItemOnPosition(float x, float y) {
        for (DrawItem item : mDrawItems) {
            if (x > item.bounds.left && x < item.bounds.right && y > item.bounds.top && y < item.bounds.bottom) {
                return item;
            }
        }

        return null;
    }

    public int getListItemHeight() {
        return (int) CommonFunctions.getPixelsFromDip(Globals.mListItemHeight);
    }

    /**
     * nth is zero-based and counts only ImageDrawItem entries, skipping other kinds; null when
     * there are fewer than nth + 1 images.
     */
    public DrawItem getNthImageDrawItem(int nth) {
        int item_count = 0;
        for (DrawItem item : mDrawItems) {
            if (item instanceof ImageDrawItem) {
                if (item_count == nth) {
                    return item;
                }
                item_count++;
            }
        }

        return null;
    }

    Drawable getPlayButtonDrawable() {
        if (mPlayButtonBitmapDrawable == null) {
            mPlayButtonBitmapDrawable = (BitmapDrawable) Globals.mApplicationContext.getResources().getDrawable(R.drawable.media_play_blue);
        }

        return mPlayButtonBitmapDrawable;
    }

    void insetRectForSelection(Rect r) {
        int inset = r.width() / 3;
        r.inset(inset, inset);
    }

    public boolean isGridPainter() {
        return true;
    }

    /**
     * Only the first TopImageDrawItem gets a path; this uses mTopImagePainterProcessor, which the
     * constructor sets only for views implementing that interface.
     */
    void prepareTopImageItem() {
        for (DrawItem item : mDrawItems) {
            if (item instanceof TopImageDrawItem) {
                ((TopImageDrawItem) item).setPath(mTopImagePainterProcessor.getPathForImage());
                break;
            }
        }
    }

    public void recalculateDrawItems(ArrayList<?> items, int width, Context context) {
    }

    public void recreateDrawItems(ArrayList<?> items, int width, int viewPropertiesMode, String folderPath, Context context) {
    }

    public void recreateDrawItems(ArrayList<?> items, int width, Context context) {
    }

    /**
     * Square mode fills imageBounds; otherwise the bitmap is scaled to fit and centred. Example: a
     * 400 by 200 bitmap in 300 by 300 bounds is landscape, so width 300 and height 150, left
     * offset 0 and top offset 75, giving a 300 by 150 rectangle centred vertically.
     */
    void setBitmapDestRectangle(Bitmap bitmap, DrawItem item) {
        if (useSquareThumbnails()) {
            mBitmapDestRect.set(item.imageBounds);
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            float newTargetHeight, newTargetWidth;
            // A square bitmap takes the else branch and fills the height.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                newTargetWidth = item.imageBounds.width();
                newTargetHeight = (float) bitmapHeight / (float) bitmapWidth * newTargetWidth;
            } else {
                newTargetHeight = item.imageBounds.height();
                newTargetWidth = (float) bitmapWidth / (float) bitmapHeight * newTargetHeight;
            }

            int left = (int) (item.imageBounds.width() / 2f - newTargetWidth / 2f);
            int top = (int) (item.imageBounds.height() / 2f - newTargetHeight / 2f);

            mBitmapDestRect.set(item.imageBounds.left + left, item.imageBounds.top + top, (int) (item.imageBounds.left + left + newTargetWidth), (int) (item.imageBounds.top + top + newTargetHeight));
        }
    }

    /**
     * Square mode crops the centred square from the bitmap: a 400 by 300 bitmap has 100 spare
     * pixels, giving source (50, 0, 350, 300). Otherwise the whole bitmap is used.
     */
    void setBitmapSourceRectangle(Bitmap bitmap, DrawItem item) {
        if (useSquareThumbnails()) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                int spareSpace = bitmap.getWidth() - bitmap.getHeight();
                mBitmapSourceRect.set(spareSpace / 2, 0, bitmap.getHeight() + spareSpace / 2, bitmap.getHeight());
            } else {
                int spareSpace = bitmap.getHeight() - bitmap.getWidth();
                mBitmapSourceRect.set(0, spareSpace / 2, bitmap.getWidth(), bitmap.getWidth() + spareSpace / 2);
            }
        } else {
            mBitmapSourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * The handle is a square one fifth of the image width, centred horizontally and a quarter of
     * its own size below the top. For 200 px wide bounds it is 40 by 40, starting 80 px from the
     * left and 10 px down.
     */
    void setDragHandleRect(DrawItem item) {
        int handleLength = (item.imageBounds.right - item.imageBounds.left) / 5;
        int left = item.imageBounds.left + (item.imageBounds.right - item.imageBounds.left) / 2 - handleLength / 2;
        int top = item.imageBounds.top + handleLength / 4;

        item.dragHandleRect.set(left, top, left + handleLength, top + handleLength);
    }

    /**
     * Always true here, so the non-square branches above run only in subclasses that override
     * this.
     */
    boolean useSquareThumbnails() {
        return true;
    }
}
