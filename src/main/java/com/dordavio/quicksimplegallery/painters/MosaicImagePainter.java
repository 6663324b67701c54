/*
 * Lays out and draws image thumbnails as a mosaic: every image goes into whichever column is
 * currently shortest, and its height follows its aspect ratio. recreateDrawItems builds the draw
 * items in list order, keeping one running bottom offset per column. A date header resets every
 * column to the header's bottom. draw then walks those items and paints the ones overlapping the
 * requested vertical range. getHeight reads the content height back from the same list.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.HeaderDrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

public class MosaicImagePainter extends BaseImagePainter {

    private RectF mTempRectF = new RectF();

    public MosaicImagePainter(ListOfSomethingView view) {
        super(view);
    }

    /**
     * Paints the thumbnail first and then layers selection and overlay icons on top, so they stay
     * visible. A missing thumbnail still gets its overlays drawn.
     */
    private void drawItem(Canvas canvas, ImageDrawItem item) {
        if (item == null) {
            return;
        }

        ImageAdapterItem image = item.mImageItem;

        Bitmap bitmap = Globals.mThumbnailsManager.getThumbnailForPath(image.imagePath, image, 1);

        mPaint.setColor(Color.WHITE);

        if (bitmap != null) {
            mTempRectF.set(item.bounds);

            // The source rectangle must be set before drawBitmap, because it decides whether the
            // whole bitmap or a centered square is shown inside the item's bounds.
            setBitmapSourceRectangle(bitmap, item);
            setBitmapDestRectangle(bitmap, item);

            canvas.drawBitmap(bitmap, mBitmapSourceRect, mBitmapDestRect, mPaint);

        }

        drawSelection(canvas, item);

        drawVideoIconOverlay(canvas, item);
        drawFilename(canvas, item);
        drawTopRightOverlayIcons(canvas, item);
        drawTopLeftOverlayIcons(canvas, item);

    }

    private int getImageSize(int width) {
        // Each column gets an equal share of the width after removing one spacing per gap,
        // including both outer edges. With a width of 1080, 3 columns and spacing 9 this gives
        // (1080 - 4*9)/3 = 348.
        return (int) ((width - (getNumColumns() + 1) * getSpacing()) / (float) getNumColumns());
    }

    private int getNumColumns() {
        // Width greater than height counts as landscape, so a square view uses the portrait
        // setting.
        int numColumns = (mView.getWidth() > mView.getHeight() ? Globals.mNumberOfImagesGridColumnsLandscape : Globals.mNumberOfImagesGridColumnsPortrait);

        // -1 means the count is automatic: one column per 120 dp of width. A result of at least
        // one is stored for the current orientation and saved, so it is only computed once per
        // orientation.
        if (numColumns == -1) {
            numColumns = (int) (mView.getWidth() / CommonFunctions.getPixelsFromDip(120));
            if (numColumns < 1) {
                return 1;
            }

            if (mView.getWidth() > mView.getHeight()) {
                Globals.mNumberOfImagesGridColumnsLandscape = numColumns;
            }
            else {
                Globals.mNumberOfImagesGridColumnsPortrait = numColumns;
            }

            CommonFunctions.savePreferences(Globals.mApplicationContext);
        }

        return numColumns;
    }

    private float getSpacing() {
        // Truncating to int keeps the spacing a whole number of pixels, so column positions built
        // from it don't drift.
        return (int) CommonFunctions.getPixelsFromDip(3);
    }

    @Override
    public void draw(Canvas canvas, int topDraw, int bottomDraw) {

        // All items are checked from the start; drawing stops once the visible items have been passed

        prepareTopImageItem();

        int numItems = mDrawItems.size();

        int skipOffset = 0;

        while(skipOffset < numItems && mDrawItems.get(skipOffset).bounds.bottom < topDraw ) {
            skipOffset += 100;
        }

        int numColumns = getNumColumns();
        DrawItem firstItem = null;
        int numItemsDrawn = 0;
        boolean isVisible = false;

        // When an item lies outside the range, scanning continues until something has been drawn
        // and more than three items have been drawn. Only then does the first item outside the
        // range end the loop. Items before the visible area are still visited but not drawn.
        for (int i = 0; i < numItems; i++) {
            DrawItem item = mDrawItems.get(i);

            boolean isTopVisible = item.bounds.top >= topDraw;
            boolean isTopAboveBottomDraw = item.bounds.top <= bottomDraw;
            boolean isBottomVisible = item.bounds.bottom >= topDraw;
            boolean isBottomAboveBottomDraw = item.bounds.bottom <= bottomDraw;

            // Visible if the top or the bottom lies within the drawn area, or the item spans the whole area
            if ((isTopVisible && isTopAboveBottomDraw) || (isBottomVisible && isBottomAboveBottomDraw)
                    || (!isTopVisible && !isBottomAboveBottomDraw)) {

                numItemsDrawn++;

                if (firstItem == null) {
                    firstItem = item;
                }

                if (item instanceof ImageDrawItem) {
                    drawItem(canvas, (ImageDrawItem) item);
                }
                else {
                    item.draw(canvas, mHeaderPaint, topDraw);
                }

                isVisible = true;
            }
            else if (isVisible && numItemsDrawn > 3) {
                // The visible items have been drawn and this one is outside the drawn area. Abort!
                break;
            }
        }
    }

    /**
     * Makes the bounds for the icon square by shrinking the longer side around its center
     */
    @Override
    void fixIconBoundsToBeSquareForMosaic(Rect theBounds) {
        if (theBounds.width() > theBounds.height()) {
            // For bounds 100 wide and 60 high, the extra 40 is split as 20 per side, so left moves
            // in by 20 and right moves in by 20, leaving 60 by 60.
            float extraWidth = theBounds.width() - (float) theBounds.height();
            extraWidth /= 2;
            theBounds.left = (int) (theBounds.left + extraWidth);
            theBounds.right = (int) (theBounds.right - extraWidth);
        }
        else {
            float extraWidth = (float) (theBounds.height() - theBounds.width());
            extraWidth /= 2;
            theBounds.top = (int) (theBounds.top + extraWidth);
            theBounds.bottom = (int) (theBounds.bottom - extraWidth);
        }
    }

    @Override
    public int getHeight() {
        if (mDrawItems.size() == 0) {
            return 0;
        }

        // Returns 0 for an empty list, otherwise the largest bottom found among the last items.
        // The counter reaches 101 on the 101st item from the end and stops the scan there.
        int highestBottom = 0;

        int skipOffset = 0;

        // We go from the bottom up, since the last images are the ones that will determine the bottom
        for (int i = mDrawItems.size() - 1; i >= 0; i--) {
            DrawItem item = mDrawItems.get(i);

            if (item.bounds.bottom > highestBottom) {
                highestBottom = item.bounds.bottom;
            }

            skipOffset++;

            // The columns can end at different heights, so several of the last items are checked
            if (skipOffset > 100) {
                break;
            }
        }

        return highestBottom;
    }

    @Override
    void insetRectForSelection(Rect theRect) {
        // Shrinks mTempRect horizontally by a third of its width on each side. A 300-pixel-wide
        // rectangle keeps its middle 100 pixels.
        int insetAmount = (mTempRect.right - mTempRect.left) / 3;

        mTempRect.inset(insetAmount, 0);
    }

    @Override
    void insetRectForVideoIcon(Rect theRect) {
        // Same idea with a quarter per side, so a 300-pixel width becomes 150.
        int insetAmount = (mTempRect.right - mTempRect.left) / 4;

        mTempRect.inset(insetAmount, 0);
    }

    /**
     * Uses the already existing adapter items to calculate the bounds for the draw items used for drawing.
     */
    @Override
    public void recreateDrawItems(ArrayList<?> arrayList, int viewWidth, int propertiesId, String propertiesKey, Context context) {
        DatabaseCreator.TableViewProperties viewProperties = Globals.mDatabaseWrapper.loadViewProperties(propertiesId, propertiesKey);

        mHeaderPaint.setTextSize(CommonFunctions.getPixelsFromDip(14));
        mHeaderPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // A null list leaves no items to draw, but the header paint above is configured either
        // way.
        if (arrayList == null) {
            mDrawItems.clear();
            return;
        }
        ArrayList<DrawItem> allDrawItems = new ArrayList<DrawItem>();

        int imageSize = getImageSize(viewWidth);
        int numColumns = getNumColumns();
        int spacing = (int) getSpacing();

        int[] offsets = new int[numColumns];

        for (int i = 0; i < numColumns; i++) {
            offsets[i] = 0;
        }

        ImageAdapterItem previousImageItem = null;

        int numItems = arrayList.size();

        for (int index = 0; index < numItems; index++) {
            // Every element must be an ImageAdapterItem, or this cast throws.
            ImageAdapterItem imageItem = (ImageAdapterItem) arrayList.get(index);

            ImageDrawItem imageDrawItem = new ImageDrawItem(imageItem);

            float scalingFactor = 1;

            // When the dimensions are unknown, the ratio stays 1 and the tile is square.
            // setBitmapSourceRectangle then crops the thumbnail to a matching square.
            if (imageItem.width != 0 && imageItem.height != 0) {
                scalingFactor = (float) imageItem.height / (float) imageItem.width;
            }

            // The tallest column is where a header must start so that it sits below every image
            // placed so far.
            int maxTop = offsets[0];

            // We need the max offset before creating the HeaderDrawItem, since otherwise we won't know where to align it
            for (int i = 0; i < numColumns; i++) {
                if (offsets[i] > maxTop) {
                    maxTop = offsets[i];
                }
            }

            // A header, if one is needed here, spans all columns

            HeaderDrawItem headerTextItem = calculateHeader(previousImageItem, imageItem, spacing, imageSize, maxTop, true, viewProperties, context);
            previousImageItem = imageItem;

            if (headerTextItem != null) {

                // After a header, every column restarts at the header's bottom, so the next images
                // line up evenly beneath it.
                for (int i = 0; i < numColumns; i++) {
                    offsets[i] = headerTextItem.bounds.bottom;
                }

                allDrawItems.add(headerTextItem);
            }

            int minOffsetColumn = 0;

            for (int i = 0; i < numColumns; i++) {
                // The strict comparison sends a tie to the leftmost column, so after a header the
                // images fill columns from left to right.
                if (offsets[i] < offsets[minOffsetColumn]) {
                    minOffsetColumn = i;
                }
            }

            // With column 2, tile size 348 and spacing 9: left = 696 + 27 = 723 and right = 1071.
            // A 4000x3000 image has a ratio of 0.75, so its tile is 261 pixels tall.
            imageDrawItem.bounds.left = minOffsetColumn * imageSize + spacing * (minOffsetColumn + 1);
            imageDrawItem.bounds.right = imageDrawItem.bounds.left + imageSize;
            imageDrawItem.bounds.top = offsets[minOffsetColumn] + spacing;
            imageDrawItem.bounds.bottom = (int) (imageDrawItem.bounds.top + imageSize * scalingFactor);

            // Moving the column's offset to this tile's bottom is what makes the next image pick
            // the shortest column.
            offsets[minOffsetColumn] = imageDrawItem.bounds.bottom;

            imageDrawItem.imageBounds.set(imageDrawItem.bounds);

            allDrawItems.add(imageDrawItem);
        }

        addTopImageDrawItem(allDrawItems, viewWidth);

        // The new list replaces the old one in a single assignment, so drawing keeps using the
        // previous items until the rebuild finishes.
        mDrawItems = allDrawItems;
    }

    @Override
    public void recreateDrawItems(ArrayList<?> arrayList, int viewWidth, Context context) {
        // Passes -1 and null so that the view properties are loaded without a specific id or key.
        recreateDrawItems(arrayList, viewWidth, -1, null, context);
    }

    @Override
    void setBitmapDestRectangle(Bitmap bitmap, DrawItem theImage) {
        // The bounds already carry the image's aspect ratio, or are square when the dimensions are
        // unknown. The chosen source region is stretched to fill them.
        mBitmapDestRect.set(theImage.bounds);
    }

    @Override
    void setBitmapSourceRectangle(Bitmap bitmap, DrawItem theImage) {
        // For any other kind of item, the rectangle keeps whatever value was last set.
        if (theImage.getAdapterItem() == null || !(theImage.getAdapterItem() instanceof ImageAdapterItem)) {
            return;
        }

        ImageAdapterItem imageItem = (ImageAdapterItem) theImage.getAdapterItem();

        if (imageItem.width != 0 && imageItem.height != 0) {
            // With known dimensions the tile already has the image's proportions, so the whole
            // bitmap is used.
            mBitmapSourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        else {

            if (bitmap.getWidth() > bitmap.getHeight()) {
                int extraWidth = bitmap.getWidth() - bitmap.getHeight();

                // Centered square crop. For a 400x300 bitmap the extra 100 is split 50 per side,
                // giving a source of (50, 0, 350, 300).
                mBitmapSourceRect.set(extraWidth / 2, 0, bitmap.getHeight() + extraWidth / 2, bitmap.getHeight());
            }
            else {
                int extraHeight = bitmap.getHeight() - bitmap.getWidth();

                mBitmapSourceRect.set(0, extraHeight / 2, bitmap.getWidth(), bitmap.getWidth() + extraHeight / 2);
            }
        }
    }

    @Override
    boolean useSquareThumbnails() {
        return Globals.useSquareThumbnailsForImages;
    }
}
