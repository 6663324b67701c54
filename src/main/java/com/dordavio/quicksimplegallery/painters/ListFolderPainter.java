/*
 * Lays out folders as full-width list rows and paints each row. The left side shows a square
 * thumbnail of the folder's first image, or a folder drawing when it has none, and beside it a
 * text block of name, image count and path. recreateDrawItems builds new rows from the folder
 * list, while recalculateDrawItems moves the existing rows in place so their cached text layouts
 * survive. Both use one column, so each row sits one listItemHeight plus one gap below the one
 * before. drawItem builds a row's text layout on first use and keeps it on that row.
 */
package com.dordavio.quicksimplegallery.painters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;
import com.dordavio.quicksimplegallery.classes.Spanny;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.drawing.TopImageDrawItem;
import com.dordavio.quicksimplegallery.views.ListOfSomethingView;

import java.util.ArrayList;

public class ListFolderPainter extends BaseFolderPainter {
    
    private RectF mTempRectF = new RectF();
    /**
     * Shared paint whose size and color are reset on each drawItem call before being copied into a
     * TextPaint.
     */
    private Paint mTextPaint = new Paint();
    /**
     * Theme colors are read once in the constructor: the darker one for the folder name, the
     * lighter one for the count and path.
     */
    private int mLighterTextColor;
    private int mDarkerTextColor;

    public ListFolderPainter(ListOfSomethingView parent, Context context) {
        super(parent, context);
        
        mLighterTextColor = Globals.mThemeItems.getListViewTextLighterColor(context);
        mDarkerTextColor = Globals.mThemeItems.getListViewTextDarkerColor(context);
    }

	@Override
	public int getNumColumns() {		
		return 1;
	}

	@Override
	public float getOverlayIconWidthRatio() {
		return 0.20f;
	}
	
    @Override
    public boolean isGridPainter() {
        return false;
    }
    
    /**
     * Repositions the existing draw items in place instead of creating new ones. mDrawItems holds
     * one entry per item, in the same order, after the top strip when there is one. Cached text
     * layouts stay on the reused items.
     */
    @Override
    public void recalculateDrawItems(ArrayList<?> items, int width, Context activity) {    
        // Only this null check reads items; the loop below walks mDrawItems.
        if (items == null) {
            mDrawItems.clear();
            return;
        }
                            
        int numColumns = getNumColumns();
        int listItemHeight = getListItemHeight();
        int spacing = (int) getHorizontalSpacing();        
        
        // With one column, the row width is the view width less a gap on each side; for example,
        // width 1080 with a 9px gap gives 1062, so rows span x 9 to 1071.
        int imageSize = (int) ((width - (numColumns + 1) *  getHorizontalSpacing()) / numColumns);               
        
        int col = 0;
        int row = 0;
        int top = 0;
    
        int length = mDrawItems.size();
        
        for (int i=0; i < length; i++) {        	
            DrawItem drawItem = mDrawItems.get(i);            

            // The top strip keeps its band; the rows start below it.
            if (drawItem instanceof TopImageDrawItem) {
                top = drawItem.bounds.bottom;
                continue;
            }

            // Update values for next item
            
            drawItem.bounds.left = col * imageSize + ((col+1) * spacing);
            drawItem.bounds.right = drawItem.bounds.left + imageSize;
            // Row r's top is the strip bottom plus r rows and r + 1 gaps. With no strip, 200px
            // rows and 9px gaps, rows start at 9, 218 and 427.
            drawItem.bounds.top = top + row * listItemHeight + ((row + 1) * spacing);
            drawItem.bounds.bottom = drawItem.bounds.top + listItemHeight;
            
            drawItem.imageBounds.set(drawItem.bounds);
            // The image area is a square of listItemHeight at the row's left, and drawItem places
            // the text after it.
            drawItem.imageBounds.right = drawItem.imageBounds.left + listItemHeight;
            
            // A value copy of the slot, unaffected by later changes to bounds.
            drawItem.fixedBoundsWhenReordering.set(drawItem.bounds);
              
            col++;
                       
            if (col >= numColumns) {                
                row++;
                col = 0;                                                               
            }
        }
                
    }

    @Override
    public void recreateDrawItems(ArrayList<?> items, int width, Context activity) {
        if (items == null) {
            mDrawItems.clear();
            return;
        }

        // A new FolderDrawItem is made per folder, so cached text layouts are dropped. Rows start
        // at y 0 and use the same row arithmetic as recalculateDrawItems.
        ArrayList<DrawItem> drawItems = new ArrayList<DrawItem>();
    
        int numColumns = getNumColumns();
        int listItemHeight = getListItemHeight();
        int spacing = (int) getHorizontalSpacing();
        
        int imageSize = (int) ((width -(numColumns + 1) * getHorizontalSpacing()) / numColumns);
        
        int col = 0;
        int row = 0;
    
        int length = items.size();
        
        for (int i=0; i < length; i++) {
        	FolderAdapterItem folderItem = (FolderAdapterItem) items.get(i);            
            FolderDrawItem drawItem = new FolderDrawItem(folderItem);

            // Update values for next item
            
            drawItem.bounds.left = col * imageSize + ((col+1) * spacing);
            drawItem.bounds.right = drawItem.bounds.left + imageSize;
            drawItem.bounds.top = row * listItemHeight + ((row + 1) * spacing);
            drawItem.bounds.bottom = drawItem.bounds.top + listItemHeight;
            
            drawItem.imageBounds.set(drawItem.bounds);
            drawItem.imageBounds.right = drawItem.imageBounds.left + listItemHeight;
            
            drawItem.fixedBoundsWhenReordering.set(drawItem.bounds);
            
            drawItems.add(drawItem);
              
            col++;
                       
            if (col >= numColumns) {                
                row++;
                col = 0;                
            }
        }

        // The top strip item is added after all rows, and mDrawItems is replaced only once the new
        // list is complete.
        addTopImageDrawItem(drawItems, width);
        
        mDrawItems = drawItems;
    }

	@Override
	public void drawItem(Canvas canvas, FolderDrawItem drawItem) {
		
		if (drawItem == null)
    		return;

    	FolderAdapterItem item = drawItem.mFolderItem;
    	    	
    	ImageAdapterItem imageAdapterItem = null;
    	
    	// The folder's first image stands for it, and an empty folder falls through to drawFolder.
    	if (item.mImages.size() > 0)
    		imageAdapterItem = item.mImages.get(0);
        
        if (imageAdapterItem != null) {
        
        	Bitmap thumb = getBitmap(drawItem, imageAdapterItem);
	        mPaint.setColor(Color.WHITE);
	
	        if (thumb != null) {            
	        	
	        	mTempRectF.set(drawItem.bounds);
	
	        	setBitmapSourceRectangle(thumb, drawItem);
	        	setBitmapDestRectangle(thumb, drawItem);
	        	        
	            canvas.drawBitmap(thumb, mBitmapSourceRect, mBitmapDestRect, mPaint);  
	        }
        }
        else {
        	// Show an empty folder representation
        	drawFolder(canvas, drawItem);
        }
        
        drawSelection(canvas, drawItem);
        
        drawOverlayIcons(canvas, drawItem);
       
        drawCustomReordering(canvas, drawItem);
    	
    	mTextPaint.setColor(mDarkerTextColor);
    	
        float minFontSize = CommonFunctions.getPixelsFromDip(15); // pixels    	
        
    	// Text size is a tenth of the image square but never below 15dp; for example, a 200px
    	// square at 3px per dp gives max(20, 45) = 45px.
    	int textSize = (int) Math.max(drawItem.imageBounds.width() / 10.0f, minFontSize);
    	
    	mTextPaint.setTextSize(textSize);

    	TextPaint textPaint = new TextPaint(mTextPaint);    	    
    	
    	// Built once and cached on the row, so the name, count and path stay as first shown until
    	// recreateDrawItems makes new rows. recalculateDrawItems keeps the cached layout.
    	if (drawItem.mStaticLayout == null) {
    		Spanny text = new Spanny();
    		    			
    		text.append(item.mFolderName);
    		text.append(" (" + item.mImages.size() + ")\n", new ForegroundColorSpan(mLighterTextColor));
    		
			// A newline at 5dp adds a small gap between the name line and the path.
			text.append("\n", new ForegroundColorSpan(mLighterTextColor), 
        			new AbsoluteSizeSpan((int) CommonFunctions.getPixelsFromDip(5))
			);
    		
    		text.append(item.mFolderPath, 
    				new ForegroundColorSpan(mLighterTextColor), 
    				new AbsoluteSizeSpan((int) CommonFunctions.getPixelsFromDip(11))
    				);    			
        	
        	// Wrap width is the row width less the image square and five gaps. The text starts
        	// four gaps after the image, which leaves one gap before the row's right edge.
        	drawItem.mStaticLayout = new MyStaticLayout(text,
                	textPaint,
                    (int)(drawItem.bounds.width() - drawItem.imageBounds.width() - getHorizontalSpacing() * 5),
                    Layout.Alignment.ALIGN_NORMAL, 
                    1.0f, 
                    0.0f, 
                    false);
		}                          
    
        canvas.save();
 
        // Centers the text block in the row height; for example, a 200px row with a 120px layout
        // gives an offset of 40.
        int yOfTextOfMiddle = (drawItem.bounds.height() - drawItem.mStaticLayout.getHeight()) / 2;
        
        canvas.translate(drawItem.imageBounds.right + getHorizontalSpacing() * 4, 
        		drawItem.imageBounds.top + yOfTextOfMiddle);
        
        drawItem.mStaticLayout.draw(canvas);         
        
        canvas.restore();
	}    

}
