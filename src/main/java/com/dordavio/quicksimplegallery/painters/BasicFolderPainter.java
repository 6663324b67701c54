/*
 * Draws one folder tile. The tile shows the folder's first image as a cropped thumbnail, or a
 * folder graphic via drawFolder when there is no image or no bitmap for it. On top come overlay
 * icons, the selection checkmark, a darkened title strip and the reorder handle, in that order.
 * drawItem copies the tile bounds into mDrawingRect and mThumbSquareRect before calling drawText,
 * which reads both, so that order must be kept. Title truncation and the item count are measured
 * once per FolderDrawItem and cached on it through tempValuesCalculated. Text sizes scale with the
 * tile width and the folder font setting in Globals.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

public class BasicFolderPainter extends BaseFolderPainter {
    /**
     * Copy of mTextPaint made in init, used for the multiline layout.
     */
    TextPaint mFilenameTextPaint;
    private Paint mPaint = new Paint();
    private Rect mTransparencyRect = new Rect();
    private RectF mTempRectF = new RectF();
    private Paint mOverlayPaint;
    private Paint mTextPaint;
    private Paint mSmallTextPaint;
    private Rect mTextBoundsRect = new Rect();
    private Rect mDrawingRect = new Rect();
    private Rect mThumbSquareRect = new Rect();

    public BasicFolderPainter(ListOfSomethingView view, Context context) {
        super(view, context);

        init();
    }

    private void drawText(Canvas canvas, FolderAdapterItem folderItem, FolderDrawItem folderDrawItem) {
        boolean displayNumbersOnFolderThumbnails = Globals.displayNumbersOnFolderThumbnails;

        // Both sizes track the tile width: a 300 px tile with font setting 1 gives 15 px titles
        // and about 16.7 px counts.
        mTextPaint.setTextSize(folderDrawItem.bounds.width() / getFontSizeDivider());
        mSmallTextPaint.setTextSize(folderDrawItem.bounds.width() / 18f);

        // Counts are hidden when their text would fall below 6 dip.
        if ((int) CommonFunctions.getDipFromPixels(mSmallTextPaint.getTextSize()) < 6) {
            displayNumbersOnFolderThumbnails = false;
        }

        // Measurement runs once per draw item; later draws reuse the cached title, count string
        // and widths.
        if (!folderDrawItem.tempValuesCalculated) {
            folderDrawItem.tempValuesCalculated = true;
            folderDrawItem.tempFixedTitle = folderItem.getTitle();
            mTextPaint.getTextBounds(folderDrawItem.tempFixedTitle, 0, folderDrawItem.tempFixedTitle.length(), mTextBoundsRect);

            folderDrawItem.bigTextWidth = mTextBoundsRect.right - mTextBoundsRect.left;

            int numItems = folderItem.getNumMedia();
            // A negative count, or the setting switched off, leaves the count empty, so it takes
            // no width.
            if (numItems >= 0 && displayNumbersOnFolderThumbnails) {
                folderDrawItem.tempNumItems = Integer.toString(numItems);
            } else {
                folderDrawItem.tempNumItems = "";
            }

            mSmallTextPaint.getTextBounds(folderDrawItem.tempNumItems, 0, folderDrawItem.tempNumItems.length(), mTextBoundsRect);
            folderDrawItem.smallTextWidth = mTextBoundsRect.right - mTextBoundsRect.left;

            folderDrawItem.totalWidth = folderDrawItem.bigTextWidth + folderDrawItem.smallTextWidth + folderDrawItem.textSpacing;

            // fix text width to fit view
            if (folderDrawItem.totalWidth > mDrawingRect.right - mDrawingRect.left) {
                // The title is ellipsized into the width left after the count and spacing, then
                // remeasured so the centring below uses the shortened width.
                TextPaint textPaint = new TextPaint(mTextPaint);
                textPaint.setTextSize(mTextPaint.getTextSize());

                folderDrawItem.tempFixedTitle = (String) TextUtils.ellipsize(folderItem.getTitle(), textPaint, mDrawingRect.right - mDrawingRect.left - folderDrawItem.textSpacing - folderDrawItem.smallTextWidth, TextUtils.TruncateAt.END);
                mTextPaint.getTextBounds(folderDrawItem.tempFixedTitle, 0, folderDrawItem.tempFixedTitle.length(), mTextBoundsRect);
                folderDrawItem.bigTextWidth = mTextBoundsRect.right - mTextBoundsRect.left;
                folderDrawItem.totalWidth = folderDrawItem.bigTextWidth + folderDrawItem.smallTextWidth + folderDrawItem.textSpacing;
            }
        }

        // Strip height is the ascent plus six descents, anchored to the bottom of the tile.
        int transparencyHeight = (int) (Math.abs(mTextPaint.ascent()) + mTextPaint.descent() * 6);
        mTransparencyRect.set(mThumbSquareRect.left, mThumbSquareRect.bottom - transparencyHeight, mThumbSquareRect.right, mThumbSquareRect.bottom);
        canvas.drawRect(mTransparencyRect, mOverlayPaint);

        // Title and count are centred as one run of totalWidth within the strip.
        int left = (mTransparencyRect.right - mTransparencyRect.left) / 2 - folderDrawItem.totalWidth / 2;
        // Baseline that centres the glyph box vertically: with ascent -12 and descent 3, top is
        // centre - 3 + 7.5, that is 4.5 px below the strip centre.
        float top = mTransparencyRect.top + mTransparencyRect.height() / 2f - mTextPaint.descent() - (mTextPaint.ascent() - mTextPaint.descent()) / 2f;
        canvas.drawText(folderDrawItem.tempFixedTitle != null ? folderDrawItem.tempFixedTitle : "", mTransparencyRect.left + left, top, mTextPaint);
        // The count follows the title on the same baseline, after textSpacing.
        canvas.drawText(folderDrawItem.tempNumItems, mTransparencyRect.left + left + folderDrawItem.bigTextWidth + folderDrawItem.textSpacing, top, mSmallTextPaint);
    }

    /**
     * Maps Globals.fontSizeForFolders to a divider of tile width: 1 gives 20, 2 gives 15, 3 gives
     * 12 and 4 gives 10. Any other value falls to the default, which shares case 1. A larger
     * setting means a smaller divider and larger text.
     */
    private float getFontSizeDivider() {
        float divider;
        switch (Globals.fontSizeForFolders) {
            default:
            case 1: {
                divider = 20f;
                break;
            }

            case 2: {
                divider = 15f;
                break;
            }

            case 3: {
                divider = 12f;
                break;
            }

            case 4: {
                divider = 10f;
                break;
            }
        }

        return divider;
    }

    private void init() {
        // Translucent black behind the title so white text stays readable over any thumbnail.
        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(0x66000000);
        mOverlayPaint.setStrokeWidth(0);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        int textSize = (int) CommonFunctions.getPixelsFromDip(16);
        // These dip sizes are only starting values; drawText replaces both sizes from the tile
        // width on each draw.
        mTextPaint.setTextSize(textSize);
        mTextPaint.setAntiAlias(true);

        mFilenameTextPaint = new TextPaint(mTextPaint);

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setColor(Color.WHITE);
        int textSize2 = (int) CommonFunctions.getPixelsFromDip(12);
        mSmallTextPaint.setTextSize(textSize2);
        mSmallTextPaint.setAntiAlias(true);
    }

    @Override
    public void drawItem(Canvas canvas, FolderDrawItem folderDrawItem) {
        FolderAdapterItem folderItem = folderDrawItem.mFolderItem;
        // A folder draw item without a folder adapter item draws nothing at all.
        if (folderItem == null) {
            return;
        }

        ImageAdapterItem adapterItem = null;
        if (folderItem.mImages.size() > 0) {
            adapterItem = folderItem.mImages.get(0);
        }

        if (adapterItem != null) {
            // A null bitmap falls back to the folder graphic, the same as a folder with no images.
            Bitmap bitmap = getBitmap(folderDrawItem, adapterItem);

            if (bitmap != null) {
                mTempRectF.set(folderDrawItem.bounds);
                setBitmapSourceRectangle(bitmap, folderDrawItem);
                setBitmapDestRectangle(bitmap, folderDrawItem);

                canvas.drawBitmap(bitmap, mBitmapSourceRect, mBitmapDestRect, mPaint);
            } else {
                drawFolder(canvas, folderDrawItem);
            }
        } else {
            drawFolder(canvas, folderDrawItem);
        }

        mDrawingRect.set(folderDrawItem.bounds);
        mThumbSquareRect.set(folderDrawItem.bounds);
        drawOverlayIcons(canvas, folderDrawItem);

        drawSelection(canvas, folderDrawItem);

        drawText(canvas, folderDrawItem.mFolderItem, folderDrawItem);

        drawCustomReordering(canvas, folderDrawItem);
    }

    /**
     * The layout is built once per item from the folder name at the tile width and cached on the
     * item. The strip starts the layout's height above the bottom and extends 100 px down from
     * there.
     */
    void drawMultilineText(Canvas canvas, FolderDrawItem item) {
        if (item.mMultilineStaticLayout == null) {
            CharSequence text = item.mFolderItem.mFolderName;
            SpannableString ss = new SpannableString("Hello Everyone");

            ss.setSpan(new RelativeSizeSpan(2f), 0, 5, 0); // set size
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, 0);// set color
            item.mMultilineStaticLayout = new MyStaticLayout(text, mFilenameTextPaint,
                    item.bounds.width(), Layout.Alignment.ALIGN_NORMAL, 1, 0,
                    false);
        }

        mTransparencyRect.set(item.bounds.left, item.bounds.bottom - item.mMultilineStaticLayout.getHeight(), item.bounds.left + item.bounds.width(),
                item.bounds.bottom - item.mMultilineStaticLayout.getHeight() + 100);
        canvas.drawRect(mTransparencyRect, mOverlayPaint);

        // Save and restore keep the translation from leaking into later drawing on the shared
        // canvas.
        canvas.save();
        // Text is offset 5 px right of the tile edge and starts 5 px above the top of the strip.
        canvas.translate(item.bounds.left + 5,
                item.bounds.bottom - item.mMultilineStaticLayout.getHeight() - 5);
        item.mMultilineStaticLayout.draw(canvas);
        canvas.restore();
    }

}
