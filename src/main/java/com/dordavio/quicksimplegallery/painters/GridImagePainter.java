/*
 * Lays out image items as a grid of equal square cells, with header rows between groups, and
 * paints only the cells inside the visible vertical band. recreateDrawItems builds the whole
 * positioned list once per data or width change and then swaps it into mDrawItems. The column
 * count comes from the view's orientation and a stored setting. draw scans that list from an
 * estimated index and paints each visible thumbnail with its selection, icons and filename, while
 * headers and other items paint themselves. Layout and drawing share getNumColumns and getSpacing,
 * so cell positions and the scan's step-back agree.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class GridImagePainter extends BaseImagePainter {
    
    private RectF mTempRectF = new RectF();

    public GridImagePainter(ListOfSomethingView parent) {
        super(parent);
    }
    
    /**
     * Paints one cell: the thumbnail scaled into the rectangles the base class computes, then the
     * selection, overlay icons, video marker and filename. Everything after the bitmap is drawn
     * even when no thumbnail is returned, and the icons and text land on top of the selection.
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
        drawFilename(canvas, drawItem);
    }
    
    private int getNumColumns() {
    	int numColumns;
    	
    	if (mView.getWidth() > mView.getHeight())
            numColumns = Globals.mNumberOfImagesGridColumnsLandscape;
    	else
    		numColumns = Globals.mNumberOfImagesGridColumnsPortrait;
    	    	
    	// -1 means compute it: one column per 120dp of view width, truncated. For example, 1080px
    	// at 3px per dp gives 1080 / 360 = 3. A result of at least one is written back to the
    	// setting and saved, so later calls reuse it instead of recomputing.
    	if (numColumns == -1)  {
    		// Calculate
            numColumns = (int) (mView.getWidth() / CommonFunctions.getPixelsFromDip(120));
            // A view narrower than 120dp gives zero columns, so one column is used but not stored,
            // and it is computed again on the next call.
            if (numColumns < 1)
            	return 1;
            
        	// Orientation is tested again so only the setting that was -1 is replaced.
        	if (mView.getWidth() > mView.getHeight())
                Globals.mNumberOfImagesGridColumnsLandscape = numColumns;
        	else
        		Globals.mNumberOfImagesGridColumnsPortrait = numColumns;
         	        
            CommonFunctions.savePreferences(Globals.mApplicationContext);
    	}
    	
    	return numColumns;
    }
    
    /**
     * Three dp truncated to whole pixels; this gap goes before every column and after the last
     * one.
     */
    private float getSpacing() { 
    	return ((int) CommonFunctions.getPixelsFromDip(3));
    }
    
    /**
     * Cell side is the width left after numColumns + 1 gaps, split evenly and rounded down. For
     * example, width 1080, three columns and a 9px gap give (1080 - 36) / 3 = 348, which fills the
     * row exactly. When the column setting is -1, getNumColumns may also save preferences.
     */
    private int getImageSize(int width) {
    	// Subtract spacing for last column as well
        int numColumns = getNumColumns();
        float spacing = getSpacing();        
        width -= (numColumns + 1) * spacing;
               
        int imageSize = width / numColumns;
        
        return imageSize;
    }
    
    @Override
    public void draw(Canvas canvas, int visibleViewTop, int visibleViewBottom) {
    
    	prepareTopImageItem();
    	
        int numDrawItems = mDrawItems.size();               
        
        // The coarse scan samples every 100th item for the first one whose bottom reaches
        // visibleViewTop. If none does, the full scan starts at 0.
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
        
        // Stepping back covers the items between the previous sample and the matching one. For
        // example, a first match at index 300 with three columns starts the scan at 300 - 100 - 3
        // = 197, and a match at index 0 goes negative and is clamped to 0.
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
    			
    			// Image cells are painted here, and any other item type paints itself with the
    			// header paint and the visible top.
    			if (drawItem instanceof ImageDrawItem)
    				drawItem(canvas, (ImageDrawItem) drawItem);
    			else
    				drawItem.draw(canvas, mHeaderPaint, visibleViewTop);
    			
    			added = true;
    		}
            // If no longer items in view, then we're done
    		else if (added) {    			
    			// recreateDrawItems adds headers and cells in increasing vertical order, so the
    			// first miss after a drawn run ends the pass without testing the rest.
    			return;
    		}
        }        
    }

    @Override
    public void recreateDrawItems(ArrayList<?> items, int width, int viewPropertiesMode, String folderPath, Context activity) {
    	// The stored properties for this mode and folder go to calculateHeader. The header paint
    	// is set before the null check, so it is ready even when the list is cleared.
    	DatabaseCreator.TableViewProperties viewProperties = Globals.mDatabaseWrapper.loadViewProperties(viewPropertiesMode, folderPath);
    	
    	mHeaderPaint.setTextSize(CommonFunctions.getPixelsFromDip(14));
    	mHeaderPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        if (items == null) {
            mDrawItems.clear();
            return;
        }

        ArrayList<DrawItem> drawItems = new ArrayList<DrawItem>();
    
        int imageSize = getImageSize(width);        
        int numColumns = getNumColumns();        
        // nextX is the right edge of the last cell placed in the row, currentY the bottom of the
        // last completed row or header, and col the slot the next cell takes.
        int nextX = 0;
        int currentY = 0;
        int col = 0;
        
        boolean nextRow = false;
    
        int spacing = (int) getSpacing();        
        
        int length = items.size();
        
        ImageAdapterItem prevImageItem = null;
        
        for (int i=0; i < length; i++) {
        	ImageAdapterItem imageItem = (ImageAdapterItem) items.get(i);            
            ImageDrawItem drawItem = new ImageDrawItem(imageItem);

            HeaderDrawItem headerDrawItem = calculateHeader(prevImageItem, imageItem, spacing, imageSize,
            		currentY, nextRow, viewProperties, activity);

            // If a header was added, start a new row below it
            if (headerDrawItem != null) {            	
            	currentY = headerDrawItem.bounds.bottom;
            	drawItems.add(headerDrawItem);
            	
            	nextX = 0;
            	col = 0;                
            }
           
            // Update values for next item
            drawItem.bounds.left = nextX + spacing;
            // Each cell starts one gap right of nextX and one gap below currentY. With 348px cells
            // and 9px gaps, one row's lefts are 9, 366 and 723, and its last right edge is 1071.
            drawItem.bounds.right = drawItem.bounds.left + imageSize;
            drawItem.bounds.top = currentY + spacing;
            drawItem.bounds.bottom = drawItem.bounds.top + imageSize;                          

            nextX = drawItem.bounds.right;
        
            // Save image bounds for later
            drawItem.imageBounds.set(drawItem.bounds);

            drawItems.add(drawItem);
            
            col++;
              
            // After the last column, the next row starts below this cell, and the next header
            // check is told that a row has just closed.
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
        
        // The top strip item is added after all cells are placed, and mDrawItems is replaced only
        // once the new list is complete.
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
