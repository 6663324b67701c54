/*
 * Shows an image fitted into the view with a frame that marks the part to use as wallpaper, which
 * can be dragged and pinch-resized; everything outside the frame is darkened. The frame keeps the
 * aspect ratio of mWallpaperSize, which comes either from WallpaperManager's desired minimum size
 * or from the screen size in portrait order. initializeRectangles computes the image rectangle and
 * the largest centred frame inside it. onTouchEvent moves and scales the frame and pushes it back
 * inside the image, and onDraw paints from these two shared rectangles. init calls setScreenSize
 * before setWallpaperSize because the screen-ratio branch reads mScreenSize.
 */
package com.dordavio.quicksimplegallery.views;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

public class SetWallpaperView extends View
{
    Paint mPaint = new Paint();
    /**
     * While null, onDraw draws nothing and getImageDrawingRectangle leaves its output untouched.
     */
    public Bitmap mBitmap = null;

    /**
     * Where the whole image is drawn, in view coordinates; recomputed from mBitmap and the view
     * size.
     */
    public Rect mBitmapRect = new Rect();
    /**
     * The wallpaper frame in view coordinates; the touch handling keeps it inside mBitmapRect.
     */
    public Rect mWallpaperPreviewRect = new Rect();

    Point mOldPoint = new Point();
    /**
     * Incremental factor from the latest scale callback; it is applied on each move and reset to 1
     * when a finger lifts.
     */
    float mScaleFactor = 1f;
    /**
     * Set when a second finger touches and cleared only on ACTION_UP, so after a pinch the
     * remaining finger cannot drag the frame.
     */
    boolean mMultipleFingersUsed = false;

    public PointF mWallpaperSize = new PointF();
    Point mScreenSize = null;
    /**
     * False takes the ratio from WallpaperManager's desired minimum size, true from the screen
     * size.
     */
    boolean mUseScreenAspectRatio = false;

    private ScaleGestureDetector mScaleDetector;

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
        {
            scaleGestureDetector.getCurrentSpan();
            // Only the span change since the previous event is stored; onTouchEvent applies it to
            // the frame.
            mScaleFactor = scaleGestureDetector.getScaleFactor();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            super.onScaleEnd(detector);
        }

    }

    public SetWallpaperView(Context context) {
        super(context);
        init();
    }

    public SetWallpaperView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void init()
    {
        mScaleDetector = new ScaleGestureDetector(Globals.mApplicationContext, new ScaleListener());
        setScreenSize();
        setWallpaperSize();
    }

    /**
     * The ratio is long side over short side; a 1080x1920 wallpaper gives 1.78, so a preview 400
     * px tall gives width 225, and the preview is inset equally on left and right to that width.
     */
    public void getHorizontalWallpaperRect(Rect wallpaperRectangleOut)
    {
        float ratio;
        if(mWallpaperSize.x > mWallpaperSize.y)
            ratio = mWallpaperSize.x / mWallpaperSize.y ;
        else
            ratio = mWallpaperSize.y / mWallpaperSize.x;
        float width = mWallpaperPreviewRect.height()/ratio;
        float excess = (mWallpaperPreviewRect.width() - width) / 2f;

        wallpaperRectangleOut.set(mWallpaperPreviewRect);
        wallpaperRectangleOut.inset((int) excess, 0);
    }

    /**
     * Same ratio applied the other way: a preview 400 px wide gives height 225, inset equally at
     * top and bottom.
     */
    public void getVerticalWallpaperRect(Rect wallpaperRectangleOut)
    {
        float ratio;
        if(mWallpaperSize.x > mWallpaperSize.y)
            ratio = mWallpaperSize.x / mWallpaperSize.y ;
        else
            ratio = mWallpaperSize.y / mWallpaperSize.x;
        float height = mWallpaperPreviewRect.width()/ratio;
        float excess = (mWallpaperPreviewRect.height() - height) / 2f;

        wallpaperRectangleOut.set(mWallpaperPreviewRect);
        wallpaperRectangleOut.inset(0, (int) excess);
    }

    /**
     * Fits the whole image into the view keeping its ratio and centres it; a 1000x500 image (ratio
     * 2) in an 800x800 view uses full width, height 400, yInc 200, giving (0, 200, 800, 600).
     */
    public void getImageDrawingRectangle(Rect result)
    {
        if(mBitmap == null)
            return;

        float imageRatio = mBitmap.getWidth() / (float) mBitmap.getHeight();
        float viewRatio = getWidth() / (float) getHeight();

        int width = 0, height = 0, xInc = 0, yInc = 0;

        if(imageRatio > viewRatio)  // use all image width, height - variable.
        {
            width = getWidth();
            // Each ratio is width divider by height.
            int heightScaledToFitWidth = (int) (getWidth() / imageRatio); // image view is wider
            yInc = getHeight() / 2 - heightScaledToFitWidth / 2;
            result.set(xInc, yInc, xInc + width, getHeight() / 2 + heightScaledToFitWidth / 2);
        }
        else
        {
            height = getHeight();
            // Each ratio is width divider by height.
            int widthScaledToFitHeight = (int) (getHeight() * imageRatio); // image view is taller
            xInc = getWidth() / 2 - widthScaledToFitHeight / 2;
            result.set(xInc, yInc, getWidth() / 2 + widthScaledToFitHeight / 2, yInc + height);
        }
    }

    /**
     * Places the largest frame of the wallpaper ratio inside the image rectangle, centred; an
     * 800x400 image rectangle with a 1080x1920 wallpaper uses the full height 400, width 225 and
     * left (800 - 225) / 2 = 287.
     */
    public void initializeRectangles()
    {
        getImageDrawingRectangle(mBitmapRect);

        if( (mBitmapRect.width()/ (float)mBitmapRect.height()) >
                (mWallpaperSize.x / mWallpaperSize.y) )
        {
            int height = mBitmapRect.height();
            int width = (int) (height * (mWallpaperSize.x / mWallpaperSize.y));
            mWallpaperPreviewRect.left = mBitmapRect.left + ((mBitmapRect.width() - width) / 2);
            mWallpaperPreviewRect.top = mBitmapRect.top;
            mWallpaperPreviewRect.right = mWallpaperPreviewRect.left + width;
            mWallpaperPreviewRect.bottom =  mWallpaperPreviewRect.top + height;
        }
        else
        {
            int width = mBitmapRect.width();
            int height = (int) (width * (mWallpaperSize.y / mWallpaperSize.x));
            mWallpaperPreviewRect.left =	mBitmapRect.left;
            mWallpaperPreviewRect.top = mBitmapRect.top + ((mBitmapRect.height() - height) / 2);
            mWallpaperPreviewRect.right = mWallpaperPreviewRect.left + width;
            mWallpaperPreviewRect.bottom =  mWallpaperPreviewRect.top + height;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(mBitmap == null)
            return;

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The image rectangle is recomputed on each draw, while the frame keeps the position set
        // by touch.
        getImageDrawingRectangle(mBitmapRect);
        mPaint.setColor(Color.RED);
        canvas.drawBitmap(mBitmap,
                        new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                        mBitmapRect, mPaint);

        mPaint.setColor(Color.YELLOW);
        canvas.save();
        // Clipping the frame out means the translucent fill darkens only the image outside the
        // frame; restore removes the clip before the border is drawn.
        canvas.clipRect(mWallpaperPreviewRect, Region.Op.DIFFERENCE);
        // Black with alpha 0x99 (about 60 percent opaque).
        mPaint.setColor(0x99000000);
        canvas.drawRect(mBitmapRect, mPaint);
        canvas.restore();

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp border converted to pixels.
        mPaint.setStrokeWidth(CommonFunctions.getPixelsFromDip(2f));
        canvas.drawRect(mWallpaperPreviewRect, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view size is first known here, so both rectangles are laid out again; this also
        // recentres any frame the user has moved.
        initializeRectangles();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first, so mScaleFactor is up to date before the move
        // handling below.
        mScaleDetector.onTouchEvent(event);

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Stores the reference for the first drag delta; returning true claims the gesture
                // so later moves arrive here.
                mOldPoint.set((int)event.getX(), (int)event.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
            {
                int pointCount = event.getPointerCount();
                // Only the first pointer's position drives dragging and becomes the next
                // reference.
                int x = (int)event.getX(0);
                int y = (int)event.getY(0);

                if(pointCount == 1 && mMultipleFingersUsed == false)
                {
                    // Drags only with one finger and no second finger earlier in this gesture, by
                    // the movement since the last event.
                    getImageDrawingRectangle(mBitmapRect);
                    int deltaX = x - mOldPoint.x;
                    int deltaY = y - mOldPoint.y;

                    mWallpaperPreviewRect.offset(deltaX, deltaY);
                }

                // Apply scaling, without letting the preview grow beyond the image.
                int newWidth = (int)(mWallpaperPreviewRect.width() * mScaleFactor);
                // Height follows from width so the frame keeps the wallpaper ratio; with a factor
                // of 1 this reproduces the current size up to rounding.
                int newHeight = (int) (newWidth * (mWallpaperSize.y / mWallpaperSize.x));

                // Caps the side that limits the frame, using the same test as
                // initializeRectangles: for an image wider than the wallpaper ratio, height is
                // capped at the image height and width recomputed from it.
                if( (mBitmapRect.width()/ (float)mBitmapRect.height()) >
                        (mWallpaperSize.x / mWallpaperSize.y) )
                {
                    if(newHeight > mBitmapRect.height()) {
                        newHeight = mBitmapRect.height();
                        newWidth = (int) (newHeight * (mWallpaperSize.x / mWallpaperSize.y));
                    }
                }
                else
                {
                    if(newWidth > mBitmapRect.width()) {
                        newWidth = mBitmapRect.width();
                        newHeight =	(int) (newWidth * (mWallpaperSize.y / mWallpaperSize.x));
                    }
                }

                int widthDifference = mWallpaperPreviewRect.width() - newWidth;
                int heightDifference = mWallpaperPreviewRect.height() - newHeight;
                // Insetting by half the difference keeps the centre, and a negative difference
                // grows the frame: width 225 to 247 gives -22, so -11 on each side.
                mWallpaperPreviewRect.inset(widthDifference / 2, heightDifference / 2);

                // Shifts the frame back inside the image one edge at a time, without changing its
                // size.
                if(mWallpaperPreviewRect.top < mBitmapRect.top)
                    mWallpaperPreviewRect.offset(0, mBitmapRect.top - mWallpaperPreviewRect.top);
                if(mWallpaperPreviewRect.bottom > mBitmapRect.bottom)
                    mWallpaperPreviewRect.offset(0, mBitmapRect.bottom - mWallpaperPreviewRect.bottom);
                if(mWallpaperPreviewRect.left < mBitmapRect.left)
                    mWallpaperPreviewRect.offset(mBitmapRect.left - mWallpaperPreviewRect.left, 0);
                if(mWallpaperPreviewRect.right > mBitmapRect.right)
                    mWallpaperPreviewRect.offset(mBitmapRect.right - mWallpaperPreviewRect.right, 0);

                invalidate();

                mOldPoint.x = x;
                mOldPoint.y = y;
            }
            return true;

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Stays set until ACTION_UP and blocks single-finger dragging until then.
                mMultipleFingersUsed = true;
            }
            return true;

            case MotionEvent.ACTION_POINTER_UP:
            {
                // Resets the factor so moves of the remaining finger do not keep applying the last
                // pinch step.
                mScaleFactor = 1.0f;
            }
            return true;

            case MotionEvent.ACTION_UP:
            {
                // End of gesture: reset scaling and allow single-finger dragging again.
                mScaleFactor = 1.0f;
                invalidate();
                mMultipleFingersUsed = false;
            }
            return true;

            default:
                return super.onTouchEvent(event);
        }

    }

    /**
     * Reads the desired minimum size on every call; the screen branch needs setScreenSize to have
     * run first.
     */
    public void setWallpaperSize()
    {
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(Globals.mApplicationContext);

        int desiredMinWidth = wallpaperManager.getDesiredMinimumWidth();
        int desiredMinHeight = wallpaperManager.getDesiredMinimumHeight();

        if(mUseScreenAspectRatio == false)
            mWallpaperSize.set(desiredMinWidth, desiredMinHeight);
        else
            mWallpaperSize.set(mScreenSize.x, mScreenSize.y);
    }

    public boolean getUseScreenAspectRatio()
    {
        return mUseScreenAspectRatio;
    }

    /**
     * Switching modes recomputes the ratio and recentres the frame.
     */
    public void setUseScreenAspectRatio(boolean useScreenAspectRatio)
    {
        mUseScreenAspectRatio = useScreenAspectRatio;
        setWallpaperSize();
        initializeRectangles();
        invalidate();
    }

    public void setScreenSize()
    {
        // The context must be an Activity; getRealMetrics gives the full display size, including
        // system bars.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(Globals.mApplicationContext);

        int desiredHeight = metrics.heightPixels;

        try
        {
            wallpaperManager.getDesiredMinimumHeight();
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }

        // Get screen size.
        mScreenSize = new Point();
        mScreenSize.x = metrics.widthPixels;
        mScreenSize.y = metrics.heightPixels;

        // If landscape mode, fix screen size accordingly.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the size is stored in portrait order, so 2400x1080 becomes 1080x2400.
        if(isLandscape)
        {
            int tmp = mScreenSize.x;
            mScreenSize.x = mScreenSize.y;
            mScreenSize.y = tmp;
        }
    }

}
