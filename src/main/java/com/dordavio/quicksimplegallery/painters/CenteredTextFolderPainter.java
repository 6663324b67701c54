/*
 * Paints one folder cell per drawItem call in a fixed order: cover bitmap or folder icon, a
 * translucent black layer, overlay icons, selection, centred text, then the reorder handle. Text
 * sizes follow the cell width and the folder font setting on every call. The ellipsized title and
 * count string are cached on the FolderDrawItem the first time it is drawn. Bitmap lookup, icons
 * and selection come from BaseFolderPainter.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

/**
 * Draws a folder tile: the first image as cover (or a folder icon), dimmed, with the folder name
 * and its item count centred on it, then the overlay icons, selection and reorder handle.
 */
public class CenteredTextFolderPainter extends BaseFolderPainter {
    /**
     * Indexed by the folder font size setting 1 to 4; a larger divider gives smaller text.
     */
    private static final float[] FONT_SIZE_DIVIDERS = {20f, 15f, 12f, 10f};

    private Paint mOverlayPaint = new Paint();
    private TextPaint mTextPaint = new TextPaint();
    private TextPaint mSmallTextPaint = new TextPaint();

    public CenteredTextFolderPainter(ListOfSomethingView view, Context context) {
        super(view, context);

        // Alpha 0x55 is 85 of 255, about one third black.
        mOverlayPaint.setColor(0x55000000);

        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setShadowLayer(3f, 1f, 1f, 0xFF000000);

        // Copies colour, alignment and shadow; only the size differs, set in drawText.
        mSmallTextPaint.set(mTextPaint);
    }

    private void drawText(Canvas canvas, FolderDrawItem folderDrawItem) {
        FolderAdapterItem folderItem = folderDrawItem.mFolderItem;

        // Text scales with the tile and the folder font size setting, as in BasicFolderPainter: a
        // 300 px tile at setting 1 gives a 15 px title. Unknown settings use the smallest size.
        float divider = Globals.fontSizeForFolders >= 1 && Globals.fontSizeForFolders <= 4 ? FONT_SIZE_DIVIDERS[Globals.fontSizeForFolders - 1] : FONT_SIZE_DIVIDERS[0];
        // Set on every call because all cells share these paints. The count is 1.2 times smaller:
        // at setting 1 a 300 px cell gives a 12.5 px count under the 15 px title.
        mTextPaint.setTextSize(folderDrawItem.bounds.width() / divider);
        mSmallTextPaint.setTextSize(folderDrawItem.bounds.width() / (divider * 1.2f));

        // The fitted title and the count are worked out once per draw item.
        if (!folderDrawItem.tempValuesCalculated) {
            folderDrawItem.tempValuesCalculated = true;
            folderDrawItem.tempFixedTitle = TextUtils.ellipsize(folderItem.getTitle(), mTextPaint,
                    folderDrawItem.bounds.width() - folderDrawItem.textSpacing * 2, TextUtils.TruncateAt.END).toString();
            // An empty count string makes countHeight 0, so the title alone is centred.
            folderDrawItem.tempNumItems = Globals.displayNumbersOnFolderThumbnails ? Integer.toString(folderItem.getNumMedia()) : "";
        }

        // Title and count form one block centred on the tile.
        float titleHeight = mTextPaint.descent() - mTextPaint.ascent();
        float countHeight = folderDrawItem.tempNumItems.isEmpty() ? 0 : mSmallTextPaint.descent() - mSmallTextPaint.ascent();
        // Example: centre 150, title height 20 and count height 16 give top 132; the title fills
        // 132 to 152 and the count 152 to 168.
        float top = folderDrawItem.imageBounds.exactCenterY() - (titleHeight + countHeight) / 2f;
        float centerX = folderDrawItem.imageBounds.exactCenterX();

        // Ascent is negative, so top - ascent puts the baseline that far below top.
        canvas.drawText(folderDrawItem.tempFixedTitle, centerX, top - mTextPaint.ascent(), mTextPaint);
        if (countHeight > 0)
            canvas.drawText(folderDrawItem.tempNumItems, centerX, top + titleHeight - mSmallTextPaint.ascent(), mSmallTextPaint);
    }

    @Override
    public void drawItem(Canvas canvas, FolderDrawItem folderDrawItem) {
        FolderAdapterItem folderItem = folderDrawItem.mFolderItem;
        // A cell without a folder item draws nothing.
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
            // Used when the folder has no images or no bitmap is available for the first one.
            drawFolder(canvas, folderDrawItem);
        }

        // The dim keeps the white text readable on any cover.
        canvas.drawRect(folderDrawItem.imageBounds, mOverlayPaint);

        drawOverlayIcons(canvas, folderDrawItem);

        drawSelection(canvas, folderDrawItem);

        // Text goes after the dim and the selection so neither covers it.
        drawText(canvas, folderDrawItem);

        drawCustomReordering(canvas, folderDrawItem);
    }
}
