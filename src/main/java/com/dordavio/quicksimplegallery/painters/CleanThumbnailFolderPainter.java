/*
 * The base layout places square cells. After both recalculateDrawItems and recreateDrawItems,
 * addTextStrips makes each cell taller by one text strip and moves every row down by the strips of
 * the rows above, keeping image bounds square. drawItem then draws the first image or a folder
 * icon in the square, the overlay icons and selection, and two left-aligned lines under the image.
 * Those lines hold the ellipsized name and the item count, cached on the FolderDrawItem on first
 * draw.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

/**
 * Draws each folder as an unmarked square thumbnail, with the folder name and item count in the
 * list text colours on a strip below it. Each grid cell is the square plus that strip.
 */
public class CleanThumbnailFolderPainter extends BaseFolderPainter {
    private TextPaint mTextPaint = new TextPaint();
    private TextPaint mSmallTextPaint = new TextPaint();
    /**
     * Gap above the name line and below the count line, 3 dp.
     */
    private int mTextSpacing = (int) CommonFunctions.getPixelsFromDip(3);

    public CleanThumbnailFolderPainter(ListOfSomethingView view, Context context) {
        super(view, context);

        // Colours and sizes are read once, when the painter is built.
        mTextPaint.setColor(Globals.mThemeItems.getListViewTextDarkerColor(context));
        mTextPaint.setTextSize(CommonFunctions.getPixelsFromDip(14));
        mTextPaint.setAntiAlias(true);

        mSmallTextPaint.setColor(Globals.mThemeItems.getListViewTextLighterColor(context));
        mSmallTextPaint.setTextSize(CommonFunctions.getPixelsFromDip(12));
        mSmallTextPaint.setAntiAlias(true);
    }

    /**
     * Grows every cell by the text strip and moves each row down by the strips above it. Rows are
     * told apart by their top edge, so items laid out before the grid keep their place.
     */
    private void addTextStrips() {
        // Example with a 40 px strip and rows of height 200 at tops 0, 200 and 400: they become 0
        // to 240, 240 to 480 and 480 to 720, so rows stay touching.
        int stripHeight = getTextStripHeight();
        int row = -1;
        // Starts below any real top, so the first folder item opens row 0.
        int lastTop = Integer.MIN_VALUE;

        for (DrawItem item : mDrawItems) {
            // Other draw items are neither counted nor shifted.
            if (!(item instanceof FolderDrawItem))
                continue;

            // Expects the items of a row to come together and rows to come in top-to-bottom order.
            if (item.bounds.top != lastTop) {
                lastTop = item.bounds.top;
                row++;
            }

            item.bounds.offset(0, row * stripHeight);
            item.bounds.bottom += stripHeight;
            // Image bounds move but do not grow, so the strip lies below the image.
            item.imageBounds.offset(0, row * stripHeight);
            // The reorder bounds take the grown, shifted cell.
            item.fixedBoundsWhenReordering.set(item.bounds);
        }
    }

    private int getTextStripHeight() {
        // Two line heights plus the spacing above and below, e.g. (int)(19.5 + 16.4) + 6 = 41 px.
        return (int) (mTextPaint.descent() - mTextPaint.ascent() + mSmallTextPaint.descent() - mSmallTextPaint.ascent()) + mTextSpacing * 2;
    }

    @Override
    public void drawItem(Canvas canvas, FolderDrawItem folderDrawItem) {
        FolderAdapterItem folderItem = folderDrawItem.mFolderItem;
        if (folderItem == null) {
            return;
        }

        Bitmap bitmap = null;
        if (folderItem.mImages.size() > 0) {
            bitmap = getBitmap(folderDrawItem, folderItem.mImages.get(0));
        }

        if (bitmap != null) {
            setBitmapSourceRectangle(bitmap, folderDrawItem);
            setBitmapDestRectangle(bitmap, folderDrawItem);
            canvas.drawBitmap(bitmap, mBitmapSourceRect, mBitmapDestRect, mPaint);
        } else {
            drawFolder(canvas, folderDrawItem);
        }

        drawOverlayIcons(canvas, folderDrawItem);

        drawSelection(canvas, folderDrawItem);

        // The fitted name and the count are worked out once per draw item.
        if (!folderDrawItem.tempValuesCalculated) {
            folderDrawItem.tempValuesCalculated = true;
            folderDrawItem.tempFixedTitle = TextUtils.ellipsize(folderItem.getTitle(), mTextPaint,
                    folderDrawItem.bounds.width(), TextUtils.TruncateAt.END).toString();
            folderDrawItem.tempNumItems = Globals.displayNumbersOnFolderThumbnails ? Integer.toString(folderItem.getNumMedia()) : "";
        }

        // First baseline: image bottom, then the spacing, then the title's ascent (negative, hence
        // subtracted).
        float y = folderDrawItem.imageBounds.bottom + mTextSpacing - mTextPaint.ascent();
        canvas.drawText(folderDrawItem.tempFixedTitle, folderDrawItem.bounds.left, y, mTextPaint);
        // The next baseline lies the title's descent plus the count's ascent further down.
        y += mTextPaint.descent() - mSmallTextPaint.ascent();
        canvas.drawText(folderDrawItem.tempNumItems, folderDrawItem.bounds.left, y, mSmallTextPaint);

        drawCustomReordering(canvas, folderDrawItem);
    }

    @Override
    public void recalculateDrawItems(ArrayList<?> folderItems, int totalWidth, Context context) {
        super.recalculateDrawItems(folderItems, totalWidth, context);
        // Strips are added after the base layout on both the recalculate and recreate paths, so
        // either layout includes them.
        addTextStrips();
    }

    @Override
    public void recreateDrawItems(ArrayList<?> folderItems, int totalWidth, Context context) {
        super.recreateDrawItems(folderItems, totalWidth, context);
        addTextStrips();
    }
}
