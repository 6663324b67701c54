/*
 * Shows a bitmap in a view through a matrix that fits and centres it, and mirrors it only at draw
 * time. setBitmap stores the bitmap, and resetImagePosition (also called from onSizeChanged)
 * rebuilds mCurrentMatrix and copies it into mSavedMatrix. onDraw copies mCurrentMatrix into
 * mDrawingMatrix and applies the flip flags there, so flipping never changes the fit or pan state.
 * After each refit the crop grid, when one is set, is told to resize, and its drawing rect is
 * handed to the per-axis fling animators started from onFling.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dordavio.quicksimplegallery.activity.EditImageActivity;
import com.dordavio.quicksimplegallery.classes.ImageFlingAndSpringAnimator;

public class EditImageView extends View {

    /**
     * Value of mActivePointerID meaning no pointer is tracked; real pointer ids are zero or more.
     */
    private static final int INVALID_POINTER_ID = -1;
    public Bitmap mBitmap;
    public Paint mPaint = new Paint();
    CropGridView mCropGridView;
    // buffer for reading the values of a matrix
    float[] mValues = new float[9];
    // these PointF objects are used to record the point(s) the user is touching
    PointF mMidPointStart = new PointF();
    PointF mLastTouch = new PointF();
    PointF mTotalMove = new PointF();
    float mScale;
    ImageFlingAndSpringAnimator mAnimatorX;
    ImageFlingAndSpringAnimator mAnimatorY;
    EditImageActivity mActivity;
    private double mZoomDistanceStart;
    private boolean mIsFlippedHorizontal = false;
    private boolean mIsFlippedVertical = false;
    boolean mIsZooming = false;
    boolean mIsPanning = false;
    /**
     * Snapshot of mCurrentMatrix, taken after each refit and at the start of a fling.
     */
    public Matrix mSavedMatrix = new Matrix();
    public Matrix mCurrentMatrix = new Matrix();
    /**
     * Scratch matrix that onDraw rebuilds on every frame from mCurrentMatrix plus the flips.
     */
    public Matrix mDrawingMatrix = new Matrix();
    GestureDetector mMyGestureDetector = new GestureDetector(new MyGestureListener());
    private int mActivePointerID = INVALID_POINTER_ID;

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Averages the first two pointers, e.g. (100,200) and (300,400) give (200,300); with a single
     * pointer the point is left as it was.
     */
    private void getMidPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    // method to calculate the distance between the points
    private double getSpacing(MotionEvent event) {
        // Returns zero for fewer than two pointers; otherwise the Euclidean distance, e.g. (0,0)
        // and (30,40) give 50.
        if (event.getPointerCount() < 2) {
            return 0.0d;
        }

        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        double distance = Math.sqrt(x * x + y * y);
        return distance;
    }

    public void flipHorizontal() {

        // Only the flag flips; onDraw applies it, so flipping twice restores the original look.
        mIsFlippedHorizontal = !(mIsFlippedHorizontal);
        invalidate();
    }

    public void flipVertical() {
        mIsFlippedVertical = !(mIsFlippedVertical);
        invalidate();
    }

    public boolean getFlippedHorizontal() {
        return mIsFlippedHorizontal;
    }

    public boolean getFlippedVertical() {
        return mIsFlippedVertical;
    }

    // used to get the Scale of the current matrix
    public float getMatrixScale(Matrix matrix) {
        // Element 0 is the x-scale entry, which is the zoom only while x and y are scaled equally,
        // as resetImagePosition does.
        float scale;
        matrix.getValues(mValues);
        scale = mValues[0];
        return scale;
    }

    public float getMatrixTranslationX(Matrix matrix) {
        float translate;
        // Overwrites the shared mValues buffer, so take the value out before calling another
        // getter.
        matrix.getValues(mValues);
        translate = mValues[Matrix.MTRANS_X];
        return translate;
    }

    public float getMatrixTranslationY(Matrix matrix) {
        float translate;
        matrix.getValues(mValues);
        translate = mValues[Matrix.MTRANS_Y];
        return translate;
    }

    public void init(Context context) {
        // The view must be created with an EditImageActivity context, or this cast throws
        // ClassCastException.
        mActivity = (EditImageActivity) context;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (mBitmap == null) {
            return;
        }

        // Starting from a copy of mCurrentMatrix each frame keeps flips from piling up across
        // redraws.
        mDrawingMatrix.set(mCurrentMatrix);
        // Mirrors about the view centre after fitting, so the image stays in place; integer
        // division makes a width of 1081 pivot at 540.
        if (mIsFlippedHorizontal)
            mDrawingMatrix.postScale(-1.0f, 1.0f, getWidth() / 2, getHeight() / 2);

        if (mIsFlippedVertical)
            mDrawingMatrix.postScale(1.0f, -1.0f, getWidth() / 2, getHeight() / 2);

        canvas.save();
        canvas.drawBitmap(mBitmap, mDrawingMatrix, mPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every size change, including the first layout.
        resetImagePosition(w, h);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims every event so this view keeps receiving the rest of each gesture.
        return true;
    }

    public void resetImagePosition(int viewWidth, int viewHeight) {

        if (mBitmap == null) {
            return;
        }

        // Wider-than-view images fit the width. Example: a 4000x3000 bitmap in a 1080x1920 view
        // gives scale 0.27, a height of 810 and yOffset 960-405=555.
        if ((float) mBitmap.getWidth() / (float) mBitmap.getHeight() > (float) viewWidth / (float) viewHeight) {
            //fit the image to the width of the view and center it vertically
            mCurrentMatrix.reset();
            final float scale = (float) viewWidth / (float) mBitmap.getWidth();
            final float yOffset = viewHeight / (float) 2 - mBitmap.getHeight() * scale / (float) 2;
            mCurrentMatrix.postScale(scale, scale);
            mCurrentMatrix.postTranslate(0, yOffset);
            // Keeps the snapshot in step with the fitted state.
            mSavedMatrix.set(mCurrentMatrix);

        } else {
            //fit the image to the height of the view and center it horizontally
            mCurrentMatrix.reset();
            // Taller images fit the height. Example: 1000x4000 in 1080x1920 gives scale 0.48, a
            // width of 480 and xOffset 540-240=300.
            final float scale = (float) viewHeight / (float) mBitmap.getHeight();
            final float xOffset = viewWidth / (float) 2 - mBitmap.getWidth() * scale / (float) 2;
            mCurrentMatrix.postScale(scale, scale);
            mCurrentMatrix.postTranslate(xOffset, 0);
            mSavedMatrix.set(mCurrentMatrix);
        }

        if (mCropGridView != null) {
            mCropGridView.resetSize();
        }
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        // Neither refits nor redraws; call resetImagePosition afterwards unless a size change will
        // follow.
        mBitmap = bitmap;
    }

    public void setCropView(CropGridView view) {
        mCropGridView = view;
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down lets the detector go on to report a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, final float velocityX, final float velocityY) {
            mSavedMatrix.set(mCurrentMatrix);

            // Stays null when no crop grid is attached.
            Rect visibleRect = null;
            if (mCropGridView != null) {
                visibleRect = mCropGridView.mDrawingRect;
            }
            // One animator per axis, each given the view size, its own velocity and the crop rect.
            mAnimatorX = new ImageFlingAndSpringAnimator(EditImageView.this, getWidth(), getHeight(), true, visibleRect);
            mAnimatorX.animateWithFlingAndSpring(velocityX);

            if (mCropGridView != null) {
                visibleRect = mCropGridView.mDrawingRect;
            }

            mAnimatorY = new ImageFlingAndSpringAnimator(EditImageView.this, getWidth(), getHeight(), false, visibleRect);
            mAnimatorY.animateWithFlingAndSpring(velocityY);

            return true;
        }

    }
}
