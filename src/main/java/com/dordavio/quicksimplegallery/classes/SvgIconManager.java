/*
 * Renders icon resources into square ARGB bitmaps sized in dp, converted through the display
 * density, and wraps them as BitmapDrawables. getPngIcon stretches a drawable resource onto the
 * bitmap, and the SVG methods load the resource with AndroidSVG and set its document size to the
 * bitmap size before rendering. getSvgIcon then tints the result in one of two ways: a SRC_ATOP
 * color filter with the color's alpha moved to the drawable, or a SRC_IN mask bitmap when maskOnly
 * is set. getSvgImage renders the same way with no tint. The overload chain defaults to white, 24
 * dp, density scaling and no mask.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/** SvgIconManager
 * An icon manager which can load svg files and png files
 */
public class SvgIconManager
{
	Integer mDensityBucket = null;

	// pixels = dps * (density / 160);
	public static int getIconSize(Context context, int iconSize)
	{
		// -1 means the default 24 dp; for example 24 dp at density 2.0 gives 48 px, and any
		// fraction is truncated.
		if(iconSize == -1) { iconSize = 24; }
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int px = (int)(iconSize * metrics.density);
		return px;
	}

	public static Drawable getPngIcon(Context context, int resource)
	{
		int size = getIconSize(context, -1);
    	Drawable d = context.getResources().getDrawable(resource);
    	Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	// A density of 0 means the bitmap is not rescaled for screen density when drawn.
    	bitmap.setDensity(0);
    	Canvas canvas = new Canvas(bitmap);
    	canvas.setDrawFilter(null);
    	// The resource is stretched to the full size-by-size square.
    	d.setBounds(0, 0, size, size); 
    	d.draw(canvas);
    	
    	BitmapDrawable bd = new BitmapDrawable(bitmap);
    	int colorToSet = 0xFFFFFFFF;
    	int alpha = Color.alpha(colorToSet);
    	// SRC_ATOP recolors every drawn pixel opaque white while keeping its coverage; the alpha
    	// is 0xFF, so the drawable stays fully opaque.
    	bd.setColorFilter(Color.argb(0xFF, Color.red(colorToSet), Color.green(colorToSet), Color.blue(colorToSet)), PorterDuff.Mode.SRC_ATOP);
    	bd.setAlpha(alpha);
    	
    	return bd;
	}
	
	public static BitmapDrawable getSvgIcon(Context context, int resID) { return getSvgIcon(context, resID, null); }
	public static BitmapDrawable getSvgIcon(Context context, int resID, Integer colorToSet) { return getSvgIcon(context, resID, colorToSet, -1); }
    public static BitmapDrawable getSvgIcon(Context context, int resID, Integer colorToSet, int iconSize) { return getSvgIcon(context, resID, colorToSet, iconSize, false); }
    public static BitmapDrawable getSvgIcon(Context context, int resID, Integer colorToSet, int iconSize, boolean rawPixelSize) { return getSvgIcon(context, resID, colorToSet, iconSize, rawPixelSize, false); }
    public static BitmapDrawable getSvgIcon(Context context, int resID, Integer colorToSet, int iconSize, boolean rawPixelSize, boolean maskOnly)
    {
    	// A null color means opaque white.
    	if(colorToSet == null) { colorToSet = 0xFFFFFFFF; }
    	// With rawPixelSize, iconSize is already in pixels; otherwise it is treated as dp, with -1
    	// meaning 24 dp.
    	int pixels = rawPixelSize ? iconSize : getIconSize(context, iconSize);

    	Canvas canvas;
    	BitmapDrawable bd;
    	Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
    	bitmap.setDensity(0);
    	canvas = new Canvas(bitmap);
    	canvas.setDrawFilter(null);

    	SVG svg = null;
    	try { svg = SVG.getFromResource(context, resID); }
    	catch(SVGParseException e) { e.printStackTrace(); }

    	// Setting the document size to the bitmap size makes the SVG fill the square.
    	svg.setDocumentHeight(pixels);
    	svg.setDocumentWidth(pixels);
    	if(svg.getDocumentWidth() != -1)
    	{
    	    // Rendering errors are ignored, which leaves the bitmap transparent.
    	    try { svg.renderToCanvas(canvas); }
    		catch(Exception e) { }
    	}

    	if(maskOnly)
    	{
    		Paint paint = new Paint();
    	    // SRC_IN paints colorToSet, with its own alpha, wherever the rendered icon has
    	    // coverage, and copies the result to a new bitmap.
    	    paint.setColorFilter(new PorterDuffColorFilter(colorToSet, PorterDuff.Mode.SRC_IN));
    	    Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    	    Canvas c = new Canvas(mask);
    	    c.drawBitmap(bitmap, 0, 0, paint);
    	    bd = new BitmapDrawable(mask);
    	}
    	else
    	{
        	bd = new BitmapDrawable(bitmap);
        	int alpha = Color.alpha(colorToSet);
        	// The filter uses the color forced to full opacity, and the color's alpha goes to the
        	// drawable instead; for example 0x80FF0000 gives red at alpha 128.
        	bd.setColorFilter(Color.argb(0xFF, Color.red(colorToSet), Color.green(colorToSet), Color.blue(colorToSet)), PorterDuff.Mode.SRC_ATOP);
        	bd.setAlpha(alpha);
    	}
      
    	return bd;
    }

    public static BitmapDrawable getSvgImage(Context context, int resID, int iconSize, boolean rawPixelSize)
    {
    	// Same sizing and rendering as getSvgIcon, but the colors are kept as drawn and no filter
    	// or alpha is applied.
    	int pixels = rawPixelSize ? iconSize : getIconSize(context, iconSize);

    	Canvas canvas;
    	BitmapDrawable bd;
    	Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
    	bitmap.setDensity(0);
    	canvas = new Canvas(bitmap);
    	canvas.setDrawFilter(null);

    	SVG svg = null;
    	try { svg = SVG.getFromResource(context, resID); }
    	catch(SVGParseException e) { e.printStackTrace(); }

    	svg.setDocumentHeight(pixels);
    	svg.setDocumentWidth(pixels);
    	if(svg.getDocumentWidth() != -1)
    	{
    	    try { svg.renderToCanvas(canvas); }
    		catch(Exception e) { }
    	}

       	bd = new BitmapDrawable(bitmap);
    	return bd;
    }
}
