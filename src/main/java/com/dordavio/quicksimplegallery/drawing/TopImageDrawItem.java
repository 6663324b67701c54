/*
 * Draws a header item: a cover or thumbnail image, blurred and darkened once and cached, cropped
 * to fill the bounds, with a title, folder path and count line stacked and vertically centered
 * over it. Setters only store strings; getBitmap loads the image lazily through the global cover
 * and thumbnail managers, and draw crops it, then calls drawText. Image and text both shift by the
 * same fraction of the caller's topOffset. setPath discards the cached bitmap when the path
 * changes. Text layouts are built on the first drawText and never rebuilt, so setters called after
 * that have no visible effect on the text.
 */
package com.dordavio.quicksimplegallery.drawing;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;

public class TopImageDrawItem extends DrawItem
{
	/**
	 * Blurred, darkened copy of the thumbnail; null until getBitmap first finds a thumbnail, and
	 * cleared again by setPath.
	 */
	private Bitmap mBitmap;

	private String mImagePath = null;
	private Paint mPaint = new Paint();
	
	private StaticLayout mTitleStaticLayout;
	private String mTitle;
	
	private StaticLayout mPathStaticLayout;
	private String mFolderPath;
	
	private StaticLayout mPhotosVideosStaticLayout;
	/**
	 * Replaced by setNumPhotosVideos; a null value before the first draw leaves this line out.
	 */
	private String mNumPhotosVideosText = "1 photos, 2 videos";
	
	private void drawText(Canvas canvas, int yOffset)
	{
		// The margin is applied on both sides, so each layout is bounds.width() minus 20 dip wide.
		int margin = (int)CommonFunctions.getPixelsFromDip(10);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);

		// The same paint feeds all three layouts, so the shadow applies to every line, and the
		// 0xCCFFFFFF color set for the path carries over to the count line.
		paint.setShadowLayer(5.0f, 2f, 2f, 0xFF000000);
		// The title layout is built unconditionally and its height is always counted below, unlike
		// the two optional lines.
		if(mTitleStaticLayout == null)
		{
			paint.setTextSize(CommonFunctions.getPixelsFromDip(30));
			TextPaint textPaint = new TextPaint(paint); // Uses StaticLayout to draw multiline text. 
			mTitleStaticLayout = new MyStaticLayout(mTitle, textPaint, 
					bounds.width() - margin*2, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		if(mPathStaticLayout == null && mFolderPath != null)
		{
			paint.setTextSize(CommonFunctions.getPixelsFromDip(15));
			paint.setColor(0xCCFFFFFF);
			TextPaint textPaint = new TextPaint(paint); // Uses StaticLayout to draw multiline text. 
			mPathStaticLayout = new MyStaticLayout(mFolderPath, textPaint, 
					bounds.width() - margin*2, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		if(mPhotosVideosStaticLayout == null && mNumPhotosVideosText != null)
		{
			paint.setTextSize(CommonFunctions.getPixelsFromDip(15));
			paint.setColor(0xCCFFFFFF);
			TextPaint textPaint = new TextPaint(paint); // Uses StaticLayout to draw multiline text. 
			mPhotosVideosStaticLayout = new MyStaticLayout(mNumPhotosVideosText, textPaint, 
					bounds.width() - margin*2, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}
		
		int textSpacing = (int)CommonFunctions.getPixelsFromDip(5);
		// Spacing is counted after each optional line, e.g. title 80, path 20, count 20, spacing 5
		// gives 80+25+25 = 130; with bounds height 400 the block starts at 200-65 = 135.
		int textHeight = mTitleStaticLayout.getHeight() + 
				(mPathStaticLayout == null ? 0 : (mPathStaticLayout.getHeight() + textSpacing)) +
				(mPhotosVideosStaticLayout == null ? 0 : (mPhotosVideosStaticLayout.getHeight() + textSpacing));
		int texttop = (bounds.height()/2 - textHeight/2);
		// yOffset is the same shift applied to the image, so the text moves with it.
		int y = texttop + yOffset;	
		
		// A StaticLayout draws at the canvas origin, so each line is translated into place and the
		// canvas restored before the next.
		canvas.save();
		canvas.translate(margin, y);
		mTitleStaticLayout.draw(canvas);
		canvas.restore();
		
		y += mTitleStaticLayout.getHeight();
		y += textSpacing;
		if(mPathStaticLayout != null)
		{
			canvas.save();
			canvas.translate(margin, y);
			mPathStaticLayout.draw(canvas);
			canvas.restore();
			y += mPathStaticLayout.getHeight();
			y += textSpacing;
		}
		if(mPhotosVideosStaticLayout != null)
		{
			canvas.save();
			canvas.translate(margin, y);
			mPhotosVideosStaticLayout.draw(canvas);
			canvas.restore();
			y += mPhotosVideosStaticLayout.getHeight();
		}
	}
	
	/**
	 * Blurs with a RenderScript intrinsic at radius 10 into a new ARGB_8888 bitmap; if any step
	 * throws, the input bitmap is returned unblurred.
	 */
	Bitmap blurImage(Bitmap bitmap)
	{
		try
		{
			RenderScript rs = RenderScript.create(Globals.mApplicationContext);
			
			final Allocation input = Allocation.createFromBitmap(rs, bitmap);
			// U8_4 is four unsigned bytes per pixel, matching the ARGB_8888 layout.
			final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(10f); 
			script.setInput(input);
			
			/*
			 * After blurring the results will be in the separate allocation, 
			 * so you need to create it and bind to it (you will need to create 
			 * it to the same size and configuration as your initial bitmap).
			 */
			Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
			
			Allocation output = Allocation.createFromBitmap(rs, newBitmap);

			// The blur writes into the output allocation, and copyTo moves those pixels into
			// newBitmap.
			script.forEach(output);
			output.copyTo(newBitmap);
		    
			rs.destroy();
			
			return newBitmap; 
		}
		catch(Exception e)
		{
		}
		return bitmap; 
		
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, int topOffset) {
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setColor(Color.RED);
		mPaint.setColor(Color.YELLOW);
		mPaint.setFilterBitmap(true);
		Bitmap bitmap = getBitmap();
		canvas.save();
		canvas.clipRect(bounds);		

		// Divides topOffset by 1.8, e.g. 90 becomes 50, so image and text move less than the
		// offset itself.
		int itemTopOffset = (int)(topOffset / 1.8f);
		
		if (bitmap != null)
		{
			final Rect destRect = new Rect(0, 0, bounds.right, bounds.bottom);
			destRect.top += itemTopOffset;
			destRect.bottom += itemTopOffset;
			float scrollPercent = 0f;
			// With scrollPercent at 0 this inset leaves destRect unchanged.
			destRect.inset((int)-(((float)destRect.width()/(float)destRect.height())*scrollPercent), (int)-scrollPercent);
			// The part of the bitmap that is drawn into destRect.
			final Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			
			// Fill the view as best by zooming in towards the center. 
			float bitmapRatio = (float)bitmap.getWidth()/(float)bitmap.getHeight();
			float viewRatio = (float)bounds.width()/(float)bounds.height();
			// Crops the source to the view's aspect ratio around its center, e.g. a 1000x500
			// bitmap in a square view takes (250,0)-(750,500); a 500x1000 bitmap takes
			// (0,250)-(500,750).
			if(bitmapRatio > viewRatio)
			{
				// Bitmap is wider than view. Then we want to trim horizontally off left and right. 
				int newHeight = bitmap.getHeight();
				int newWidth = (int)(bitmap.getHeight() * viewRatio);
				int leftRightGap = (int)(((float)bitmap.getWidth() - (float)newWidth)/2.0); 
				sourceRect.set(leftRightGap, 0, leftRightGap + newWidth, newHeight);
			}
			else
			{
				// Image is taller than view. Remove from top and bottom. 
				int newWidth = bitmap.getWidth();
				int newHeight = (int)(newWidth / viewRatio); 
				int topBottomGap = (int)(((float)bitmap.getHeight() - (float)newHeight)/2.0); 
				sourceRect.set(0, topBottomGap, newWidth,  topBottomGap + newHeight);
			}
			
			canvas.drawBitmap(bitmap, sourceRect, destRect, mPaint);
		}

		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(CommonFunctions.getPixelsFromDip(35));
		drawText(canvas, itemTopOffset);

		canvas.restore();
	}
	
	/**
	 * Prefers the folder's cover image over mImagePath; when no thumbnail is available it returns
	 * null without caching, so the next draw tries again.
	 */
	Bitmap getBitmap()
	{
		if (mBitmap == null)
		{
			Bitmap bitmap = null; 
			String coverImage = Globals.mCoverImageManager.getCoverImageForPath(this.mFolderPath);
			if (coverImage != null)
			{
				bitmap = Globals.mThumbnailsManager.getThumbnailForPath(coverImage, null, 1);
			}
			else
			{
				bitmap = Globals.mThumbnailsManager.getThumbnailForPath(mImagePath, null, 1);
			}
			
			if (bitmap == null)
				return null; 
			
			mBitmap = blurImage(bitmap);
			if (mBitmap != null)
			{			
				// Darken
				Canvas canvas = new Canvas(mBitmap);
				Paint paint = new Paint();
				// Translucent black overlay drawn once over the blurred image to darken it behind
				// the white text.
				paint.setColor(0x44000000);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight(), paint);  
			}
		}
		return mBitmap; 
	}
	
	public void setTitle(String fixedTitle)
	{
		mTitle = fixedTitle;
	}
	
	/**
	 * Changing the folder path does not clear the cached bitmap, though getBitmap uses it to look
	 * up the cover image.
	 */
	public void setFolderPath(String folderPath)
	{
		mFolderPath = folderPath;
	}
	
	public void setNumPhotosVideos(String numPhotosVideosText)
	{
		mNumPhotosVideosText = numPhotosVideosText;
	}
	
	/**
	 * Null and unchanged paths are ignored; a new path drops the cached bitmap so the next
	 * getBitmap reloads and blurs again.
	 */
	public void setPath(String path)
	{
		if (path == null)
			return;
		
		if (mImagePath == null || mImagePath.equals(path) == false)
		{
			mImagePath = path;
			mBitmap = null;
		}
	}
}
