/*
 * Lays out image items as full-width list rows, each with a square thumbnail at the left and the
 * file name beside it, with header rows between groups, and paints the rows inside the visible
 * vertical band. recreateDrawItems positions every header and row once and then swaps the finished
 * list into mDrawItems. draw scans that list from an estimated index, paints the visible rows
 * itself and leaves headers and other items to paint themselves. Row height comes from
 * getListItemHeight and the gap from getSpacing, and everything relies on a single column.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.HeaderDrawItem;
import com.dordavio.quicksimplegallery.drawing.ImageDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

public class ListImagePainter extends BaseImagePainter {
    
    private RectF mTempRectF = new RectF();
    private Paint mTextPaint = new Paint();
    private int mTextColor;

    public ListImagePainter(ListOfSomethingView parent, Context context) {
        super(parent);
        
        mTextColor = Globals.mThemeItems.getListViewTextLighterColor(context);
    }
    
    private int getNumColumns() {    	
        return 1;
    }
    
    private float getSpacing() { 
    	return ((int) CommonFunctions.getPixelsFromDip(3));
    }
    
    /**
     * Paints one row: thumbnail, selection, overlay icons and video marker, then the file name to
     * the right of the image square. The icons and name are drawn even when no thumbnail is
     * returned.
     */
    private void drawItem(Canvas canvas, ImageDrawItem drawItem) {
    	
        if (drawItem == null)
            return;

        ImageAdapterItem item = drawItem.mImageItem;        
        Bitmap thumb = Globals.mThumbnailsManager.getThumbnailForPath(item.imagePath, item, 1);

        mPaint.setColor(Color.WHITE);

        if (thumb != null) {            
        	
        	mTempRectF.set(drawItem.bounds);

        	setBitmapSourceRectangle(thumb, drawItem);
        	setBitmapDestRectangle(thumb, drawItem);
    
            canvas.drawBitmap(thumb, mBitmapSourceRect, mBitmapDestRect, mPaint);
        }

        drawSelection(canvas, drawItem);
        
        drawTopRightOverlayIcons(canvas, drawItem);
        drawTopLeftOverlayIcons(canvas, drawItem);
    	drawVideoIconOverlay(canvas, drawItem);
    	
    	mTextPaint.setColor(mTextColor);
    	
        float minFontSize = CommonFunctions.getPixelsFromDip(14); // pixels
        
    	// Text size is a tenth of the image square but never below 14dp; for example, a 200px
    	// square at 3px per dp gives max(20, 42) = 42px.
    	int textSize = (int) Math.max(drawItem.imageBounds.width() / 10.0f, minFontSize);
    	
    	mTextPaint.setTextSize(textSize);

    	TextPaint textPaint = new TextPaint(mTextPaint);    	    
    	
    	// The layout is built once per row and cached on it, with a wrap width of the row width
    	// less the image square and four gaps.
    	if (drawItem.mStaticLayout == null)
    		drawItem.mStaticLayout = new MyStaticLayout(drawItem.mImageItem.imageName, textPaint, 
    				(int)(drawItem.bounds.width() - drawItem.imageBounds.width() - getSpacing() * 4),
    				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        
        canvas.save();
        
        // The clip is set before the translation, in view coordinates, so text that does not fit
        // is cut at the row's edges, and restore undoes both.
        canvas.clipRect(drawItem.bounds);
 
        int heightAtIcon = (drawItem.imageBounds.bottom - drawItem.imageBounds.top);
        // Centers on the image square, with each half rounded down separately; for example, a
        // 201px square and a 101px layout give 100 - 50 = 50.
        int yOfTextOfMiddle = heightAtIcon / 2 - drawItem.mStaticLayout.getHeight() / 2;
        
        // The text starts four gaps after the image, and its width was reduced by four gaps, so
        // the wrap width ends exactly at the row's right edge.
        canvas.translate(drawItem.imageBounds.right + getSpacing() * 4, 
        		drawItem.imageBounds.top + yOfTextOfMiddle
        );
        
        drawItem.mStaticLayout.draw(canvas);                 
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas, int visibleViewTop, int visibleViewBottom) {
    
    	prepareTopImageItem();  
    	
        int numDrawItems = mDrawItems.size();               
        
        int firstVisibleItem = 0;
                
        boolean added = false;
        
        // Todo: could use binary search
        for (int i = 0; i < numDrawItems; i+=100) {
        	DrawItem drawItem = mDrawItems.get(i);
        	
        	if (drawItem.bounds.bottom >= visibleViewTop) {
        		firstVisibleItem = i;        		
        		break;
        	}
        }

        // Always go back one step for headers
        firstVisibleItem -= 100;

        // Also, go back one row
        firstVisibleItem -= getNumColumns();
        
        // With one column, the scan steps back 100 items and then one more; for example, a first
        // match at index 300 starts at 199, and a match at 0 is clamped to 0.
        if (firstVisibleItem < 0)
        	firstVisibleItem = 0;        	
                               
        DrawItem firstDrawItem = null;

        // Loop through rest                
        for (int i = firstVisibleItem; i < numDrawItems; i++) {            
            DrawItem drawItem = mDrawItems.get(i);
                                        
            boolean topInView = (drawItem.bounds.top >= visibleViewTop);            
            boolean topInView2 = (drawItem.bounds.top <= visibleViewBottom);
    		boolean bottomInView = (drawItem.bounds.bottom >= visibleViewTop);
    		boolean bottomInView2 = (drawItem.bounds.bottom <= visibleViewBottom);

    		// An item is drawn when its top or bottom lies between visibleViewTop and
    		// visibleViewBottom, or when it spans that whole band.
    		if ((topInView && topInView2) 
    				|| (bottomInView && bottomInView2)
    				|| (!topInView && !bottomInView2)) {
    			
    			if (firstDrawItem == null)
    				firstDrawItem = drawItem;    			
    			
    			// Rows are painted here, and headers and other item types paint themselves with
    			// the header paint and the visible top.
    			if (drawItem instanceof ImageDrawItem)
    				drawItem(canvas, (ImageDrawItem) drawItem);
    			else
    				drawItem.draw(canvas, mHeaderPaint, visibleViewTop);
    			
    			added = true;
    		}
            // If no longer items in view, then we're done
    		else if (added) {    			    						
    			// recreateDrawItems appends headers and rows in increasing vertical order, so once
    			// a drawn run ends, nothing further down is visible.
    			return;
    		}
        }        
    }
    
    @Override
    public boolean isGridPainter() {
        return false;
    }

    @Override
    public void recreateDrawItems(ArrayList<?> items, int width, int viewPropertiesMode, String folderPath, Context activity) {    	
    	// The view properties for this mode and folder go to calculateHeader, and the header paint
    	// is set before the null check.
    	DatabaseCreator.TableViewProperties viewProperties = Globals.mDatabaseWrapper.loadViewProperties(viewPropertiesMode, folderPath);
    	
    	mHeaderPaint.setTextSize(CommonFunctions.getPixelsFromDip(14));
    	mHeaderPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    	
        if (items == null) {
            mDrawItems.clear();
            return;
        }

        ArrayList<DrawItem> drawItems = new ArrayList<DrawItem>();
    
        int numColumns = getNumColumns();
        int listItemHeight = getListItemHeight();
        int spacing = (int) getSpacing();
        
        // Row width is the view width less a gap on each side; with width 1080 and a 9px gap, rows
        // run from x 9 to 1071.
        int imageSize = (int) ((width -(numColumns + 1) * getSpacing()) / numColumns);
        
        int nextX = 0;
        int currentY = 0;
        int col = 0;
        
        boolean nextRow = false;
        
        int length = items.size();
        
        ImageAdapterItem prevImageItem = null;
         
        for (int i=0; i < length; i++) {
        	ImageAdapterItem imageItem = (ImageAdapterItem) items.get(i);            
            ImageDrawItem drawItem = new ImageDrawItem(imageItem);

            HeaderDrawItem headerDrawItem = calculateHeader(prevImageItem, imageItem, spacing, listItemHeight,
            		currentY, nextRow, viewProperties, activity);

            if (headerDrawItem != null) {
            	currentY = headerDrawItem.bounds.bottom;
            	
            	drawItems.add(headerDrawItem);
            	
            	nextX = 0;                                            
            	col = 0;
            }
            
            // Update values for next item
            drawItem.bounds.left = nextX + spacing;
            drawItem.bounds.right = drawItem.bounds.left + imageSize;
            drawItem.bounds.top = currentY + spacing;
            // Each row sits one gap below currentY; with 200px rows, 9px gaps and no headers, rows
            // span 9 to 209, then 218 to 418.
            drawItem.bounds.bottom = drawItem.bounds.top + listItemHeight;
                        
            nextX = drawItem.bounds.right;
              
            // Save image bounds for later
            drawItem.imageBounds.set(drawItem.bounds);
            // The image area is the row's left square, listItemHeight on each side.
            drawItem.imageBounds.right = drawItem.imageBounds.left + listItemHeight;

            drawItems.add(drawItem);
            
            col++;
                       
            // With one column, this branch runs for every item, so each row closes at once, nextX
            // returns to 0 and nextRow is true for every item after the first.
            if (col >= numColumns) {                
                currentY = drawItem.bounds.bottom;
                
                nextX = 0;
                nextRow = true;
                
                col = 0;
            }
            else {
                nextRow = false;
            }
            
           	prevImageItem = imageItem;
        }
        
        // The top strip item is added after all rows, and the live list is replaced only once
        // complete.
        addTopImageDrawItem(drawItems, width);
        
        mDrawItems = drawItems;
    }

    @Override
    public void recreateDrawItems(ArrayList<?> items, int width, Context activity) {
    	recreateDrawItems(items, width, -1, null, activity);   
    }

	@Override
	boolean useSquareThumbnails() {
		return Globals.useSquareThumbnailsForImages;
	}
}
