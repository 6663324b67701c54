/*
 * Displays one gallery item and turns touch input into changes of that item's matrix. Drawing
 * layers a blurred or solid background, an optional checkered backing, the cached bitmap, sharper
 * tiles from a TileReader, or the current frame of a GIF decoded on a worker thread, then icons
 * and a brightness readout. Each touch goes to GestureDetector2 first for taps, double taps, long
 * press and fling. onTouchEvent then sorts a drag into a GestureType that rewrites
 * mImageItem.matrix from savedMatrix, and release animates the matrix into bounds. The item and
 * ImageManager must be set before layout; work asked for before the first size is queued until
 * onSizeChanged.
 */
package com.dordavio.quicksimplegallery.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.ViewImageActivity;
import com.dordavio.quicksimplegallery.classes.BitmapTilesManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.EdgeHolder;
import com.dordavio.quicksimplegallery.classes.GestureDetector2;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageManager;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.TileReader;
import com.dordavio.quicksimplegallery.imageViewerAnimation.FromMatrixToMatrixAnimation;
import com.dordavio.quicksimplegallery.imageViewerAnimation.ImageViewFlingAndSpringAnimator;
import com.dordavio.quicksimplegallery.interfaces.AnimatedImageView;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.GifOptions;
import pl.droidsonroids.gif.InputSource;

/**
 * Implements AnimatedImageView, so the fling, spring and matrix animators given this view can
 * report back through onAnimationEnd, setAnimationType and invalidateView.
 */
public class MyImageView extends View implements AnimatedImageView {

    public MyImageView(Context context) {
        super(context);
        init(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The item being shown. Gestures change its matrix, and its savedMatrix is the baseline each
     * drag starts from. Most methods use it without a null check, so it must be set before touch
     * input or layout.
     */
    public ImageAdapterItem mImageItem;
    /**
     * Source of the loaded bitmap for each path. Nearly every geometry method returns 0, null or
     * does nothing while it has no bitmap for mImageItem.
     */
    public ImageManager mImageManager;
    /**
     * Separate cache, keyed by the same image path, that keeps the blurred backgrounds built in
     * drawBackground so each image is blurred once.
     */
    public ImageManager mBlurredImageManager;

    Paint mPaint = new Paint();
    /**
     * Stays 0 until the first onSizeChanged; executeOrDelayRunnable treats mWidth > 0 as meaning
     * the view has been laid out.
     */
    int mWidth = 0;
    int mHeight = 0;

    TileReader mTileReader;

    GestureType mGestureType = GestureType.NONE;

    /**
     * Window brightness captured when a brightness drag starts. Each move adds its total offset to
     * this value instead of adding to the last result, so small errors do not build up.
     */
    private float mStartBrightness = -1.0f;
    /**
     * Set by updateBrightness and cleared by saveCustomBrightness, so the value is saved once per
     * drag on ACTION_UP.
     */
    private boolean customBrightnessChanged = false;

    BitmapDrawable mIsFavoriteBitmapDrawable;
    BitmapShader mCheckeredBitmapShader = null;
    private Bitmap mCheckeredBitmap = null;
    Rect tempBounds = new Rect();
    /**
     * Alpha (0 to 255) used to draw the previous background on top of the new one while
     * mAnimateBackgroundChange is set, which makes a crossfade.
     */
    private int mOldBackgroundTypeOpacity = 0;
    private boolean mAnimateBackgroundChange = false;
    /**
     * When set, neither a pinch nor a one-finger zoom can begin; panning and the other gestures
     * still work.
     */
    boolean mIsScaleLocked = false;

    /**
     * Saves only if updateBrightness ran since the last save. onTouchEvent calls it on every
     * ACTION_UP, and most of those calls do nothing.
     */
    private void saveCustomBrightness() {
        if (customBrightnessChanged) {
            PreferencesManager.saveCustomBrightnessValue();
            customBrightnessChanged = false;
        }
    }

    /**
     * The amount is an offset from mStartBrightness, and the result is clamped to the range 0.01
     * to 1. For example, a start of 0.5 with amount -0.2 gives 0.3, and a start of 0.9 with amount
     * 0.3 is clamped to 1. The 0.01 floor keeps the window override positive instead of dropping
     * to zero.
     */
    private void updateBrightness(float amount) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = mStartBrightness + amount;
        if (lp.screenBrightness >= 1) {
            lp.screenBrightness = 1;
        } else if (lp.screenBrightness <= 0.01f) {
            lp.screenBrightness = 0.01f;
        }

        // Stores the clamped value globally, which is the figure drawBrightnessValue shows and the
        // one the preferences save.
        Globals.customBrightnessValue = lp.screenBrightness;
        PreferencesManager.saveCustomBrightnessValue();
        customBrightnessChanged = true;

        getActivity().getWindow().setAttributes(lp);

        Activity activity = getActivity();
        if (activity instanceof ViewImageActivity) {
            ((ViewImageActivity) activity).setBrightnessChanged();
        }

        // Redraws so the brightness readout follows the finger.
        invalidate();
    }

    /**
     * How the current drag is being read. It is set to NONE on ACTION_DOWN and after ACTION_UP,
     * and processActionMove or processActionPointerDown picks one of the others. MOVE behaves like
     * PAN except that only horizontal movement is applied.
     */
    public enum GestureType {
        NONE,
        MOVE,
        PAN, // panning
        ZOOM_AND_ROTATE,
        ONE_FINGER_ZOOM,
        ONE_FINGER_CLOSING_ACTIVITY,
        SETTING_BRIGHTNESS,
    }

    /**
     * Snaps an angle in degrees from the matrix to an EXIF orientation constant in 90-degree
     * bands: 30 gives NORMAL, 100 gives ROTATE_90 and -60 gives ROTATE_270. An angle in no listed
     * band, including boundary values such as exactly 45, takes the final ROTATE_180 return.
     */
    public int getFixedOrientation(float angle) {
        if (angle > -45 && angle < 45) return ExifInterface.ORIENTATION_NORMAL;
        if (angle > 45 && angle < 135) return ExifInterface.ORIENTATION_ROTATE_90;
        if (angle < -45 && angle > -135) return ExifInterface.ORIENTATION_ROTATE_270;
        if (angle < -135 && angle > -225) return ExifInterface.ORIENTATION_ROTATE_180;
        if (angle < -225 && angle > -225) return ExifInterface.ORIENTATION_ROTATE_180;
        if (angle < -225 && angle > -305) return ExifInterface.ORIENTATION_ROTATE_90;

        return ExifInterface.ORIENTATION_ROTATE_180;
    }

    /**
     * Uses the same bands as getFixedOrientation but returns degrees (0, 90, -90, otherwise 180).
     * getImageCorrectedPositionMatrix subtracts the actual rotation from this value to find how
     * far to turn the image to square it up.
     */
    public int getFixedAngle(Matrix matrix) {
        float angle = CommonFunctions.getRotation(matrix);
        if (angle > -45 && angle < 45) return 0;
        if (angle > 45 && angle < 135) return 90;
        if (angle < -45 && angle > -135) return -90;

        return 180;
    }

    public int getFixedOrientation(Matrix matrix) {
        return getFixedOrientation(CommonFunctions.getRotation(matrix));
    }

    /**
     * Protects the GIF frame bitmap: the worker holds it while seekToFrame writes a frame and
     * onDrawGif holds it while drawing. It also serializes stopping and starting workers. It is
     * reentrant, so killGifAnimationThread can run inside the start thread's locked section.
     */
    private final ReentrantLock mLockForGifAnimations = new ReentrantLock();
    /**
     * The running GIF worker, or null. onDraw uses it being non-null with a frame bitmap to choose
     * the GIF path.
     */
    private GifAnimatorThread mGifAnimatorThread = null;
    /**
     * Scratch copy of the item matrix, adjusted for the GIF frame size, so drawing a frame leaves
     * mImageItem.matrix unchanged.
     */
    Matrix mGifPlayMatrix = new Matrix();
    /**
     * Runnables received by executeOrDelayRunnable before the view has a width. Access is
     * synchronized on the list itself, because the queue may be filled from any thread.
     * onSizeChanged posts and then clears them.
     */
    public final ArrayList<Runnable> mListOfRunnablesToRunOnSizeChanged = new ArrayList<>();

    /**
     * Decodes the GIF at mPath, downsampled by mSampleSize, into one reused ARGB_8888 bitmap and
     * calls postInvalidate after each frame. It loops over the frames until mStopThread is set.
     * mThreadFinished is the flag that killGifAnimationThread waits on.
     */
    public class GifAnimatorThread extends Thread {
        GifDecoder mGifDecoder;
        boolean mStopThread = false;
        boolean mThreadFinished = false;
        private Bitmap mCurrentBitmap;
        int mDoubleBufferIndex = 0;
        String mPath;

        int mSampleSize;

        GifAnimatorThread(String gifPath, int sampleSize) {
            mPath = gifPath;
            mSampleSize = sampleSize;
        }

        /**
         * Sleeps whatever is left of the frame duration after the time used since
         * frameProcessingStartTime, and treats a duration of 0 or less as 100 ms. The wait is
         * split into slices of at most 50 ms with a stop check after each, which limits how long a
         * stop request waits. Example: a 120 ms frame with 30 ms already used sleeps 50 ms and
         * then 40 ms.
         */
        private void delay(int gifDelay, long frameProcessingStartTime) {
            long sleepTime = (gifDelay <= 0 ? 100 : gifDelay) - (System.currentTimeMillis() - frameProcessingStartTime);
            if (sleepTime <= 0) {
                sleepTime = 0;
            }

            if (sleepTime > 0) {
                long sleptSoFar = 0;
                while (sleptSoFar < sleepTime) {
                    long dt = 50;
                    if (sleptSoFar + dt >= sleepTime) {
                        dt = sleepTime - sleptSoFar;
                    }

                    try {
                        sleep(dt);
                        sleptSoFar += dt;
                        if (mStopThread) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        @Override
        public void run() {
            long frameProcessingStartTime = System.currentTimeMillis();
            int delay = 0;
            while (!mStopThread) {
                try {
                    // The decoder is created on the worker, not the UI thread, with the sample
                    // size from playGifInternal, so large GIFs are decoded at about screen
                    // resolution.
                    if (mGifDecoder == null) {
                        try {
                            GifOptions gifOptions = new GifOptions();
                            gifOptions.setInSampleSize(mSampleSize);
                            mGifDecoder = new GifDecoder(new InputSource.FileSource(mPath), gifOptions);
                        } catch (IOException | LinkageError e) { // no native decoder: the still image stays
                            e.printStackTrace();
                            break;
                        }
                    }

                    // A still GIF has nothing to animate: the thread ends with mCurrentBitmap
                    // null, and onDraw keeps drawing the cached still bitmap.
                    int totalFrames = mGifDecoder.getNumberOfFrames();
                    if (totalFrames <= 1) {
                        // nothing to animate
                        break;
                    }
                    int currentIndex = 0;

                    int width = mGifDecoder.getWidth();
                    int height = mGifDecoder.getHeight();

                    while (totalFrames > 1) {
                        // Allocated once at the decoder's sampled size and then overwritten frame
                        // by frame, so playback does not allocate a bitmap per frame.
                        if (mCurrentBitmap == null) {
                            mCurrentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        }

                        if (mStopThread) {
                            break;
                        }

                        // The lock is taken with a one-second timeout. If it cannot be taken, this
                        // pass skips decoding, shows the previous frame again with the previous
                        // delay, and still moves to the next index.
                        if (mLockForGifAnimations.tryLock(1, TimeUnit.SECONDS)) {
                            try {
                                mGifDecoder.seekToFrame(currentIndex, mCurrentBitmap);
                                delay = mGifDecoder.getFrameDuration(currentIndex);
                            } finally {
                                mLockForGifAnimations.unlock();
                            }
                        }
                        if (mStopThread) {
                            break;
                        }

                        // postInvalidate is the form that can be called from a non-UI thread; the
                        // redraw it schedules sees the frame bitmap and goes through onDrawGif.
                        postInvalidate();

                        sleep(1);
                        delay(delay, frameProcessingStartTime);
                        // The next frame's time is counted from after the sleep, so the time spent
                        // decoding that frame comes out of its own duration.
                        frameProcessingStartTime = System.currentTimeMillis();

                        currentIndex++;
                        // Wraps to the first frame, so the animation loops until a stop is
                        // requested.
                        if (currentIndex > totalFrames - 1) {
                            currentIndex = 0;
                        }

                        if (mStopThread) {
                            break;
                        }
                    }
                    frameProcessingStartTime = 0;
                } catch (Exception e) {
                    mThreadFinished = true;
                }
            }

            // Dropping the frame bitmap sends onDraw back to the still image. mThreadFinished is
            // set last, so killGifAnimationThread only returns after the worker has stopped
            // touching shared state.
            mCurrentBitmap = null;
            mThreadFinished = true;
        }
    }

    /**
     * Sets the stop flag and waits in 10 ms steps until the worker reports that it has finished,
     * while holding the GIF lock so no new worker can be installed in the meantime. The worker
     * only ever uses tryLock with a timeout, so it sees the flag after its current sleep slice or
     * timed-out lock attempt. Calling this on the UI thread blocks it for that time.
     */
    public void killGifAnimationThread() {
        mLockForGifAnimations.lock();
        try {
            if (mGifAnimatorThread != null) {
                mGifAnimatorThread.mStopThread = true;
                while (!mGifAnimatorThread.mThreadFinished) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                mGifAnimatorThread = null;
            }
        } finally {
            mLockForGifAnimations.unlock();
        }
    }

    /**
     * Sample size depends on the view size, so starting playback waits until the view has been
     * laid out.
     */
    public void playGif() {
        executeOrDelayRunnable(this::playGifInternal);
    }

    /**
     * Chooses a decode sample size as the larger of the two rounded-up ratios of image size to
     * view size. Example: a 4000x3000 GIF in a 1080x1920 view gives ceil(3.70)=4 and ceil(1.56)=2,
     * so 4. When either size is still unknown it decodes at full size (1). The new worker is then
     * created off the caller's thread.
     */
    public void playGifInternal() {
        killGifAnimationThread();

        final ImageAdapterItem imageAdapterItem = mImageItem;
        if (imageAdapterItem == null) {
            return;
        }

        int sampleCount = 1;
        if (imageAdapterItem.width > 0 && imageAdapterItem.height > 0 && mWidth > 0 && mHeight > 0) {
            float hCount = 1f * imageAdapterItem.width / mWidth;
            float vCount = 1f * imageAdapterItem.height / mHeight;

            sampleCount = (int) Math.max(Math.ceil(hCount), Math.ceil(vCount));
        }

        final int finalsSampleCount = sampleCount;
        // The worker is created under the GIF lock, so the assignment cannot interleave with
        // killGifAnimationThread or onDrawGif. A worker that another start installed meanwhile is
        // stopped first, so none is left decoding unreferenced.
        new Thread(() -> {
            mLockForGifAnimations.lock();
            try {
                killGifAnimationThread();
                // The path is read from mImageItem when this background thread runs, not from the
                // local copy taken above.
                mGifAnimatorThread = new GifAnimatorThread(mImageItem.imagePath, finalsSampleCount);
                mGifAnimatorThread.start();
            } finally {
                mLockForGifAnimations.unlock();
            }
        }).start();
    }

    /**
     * Runs the runnable straight away on the caller's thread once the view has a width. Before
     * that it queues it, and onSizeChanged later posts it to mHandler.
     */
    public void executeOrDelayRunnable(Runnable runnable) {
        if (mWidth > 0) {
            runnable.run();
        } else {
            synchronized (mListOfRunnablesToRunOnSizeChanged) {
                mListOfRunnablesToRunOnSizeChanged.add(runnable);
            }
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;
        if (mImageManager != null) {
            mImageManager.mImageViewWidth = w;
            mImageManager.mImageViewHeight = h;
        }
        // The best-fit rotation must be chosen before the default matrix, because the fit and fill
        // matrices are built from the item's rotation in the viewer.
        mImageManager.rotateImageForBestFit(mImageItem);

        setDefaultImageZoomMatrix(false);

        synchronized (mListOfRunnablesToRunOnSizeChanged) {
            for (Runnable runnable : mListOfRunnablesToRunOnSizeChanged) {
                // Posting rather than running them here lets the queued work run after this layout
                // pass, with mWidth and mHeight already set.
                mHandler.post(runnable);
            }
            mListOfRunnablesToRunOnSizeChanged.clear();
        }

        // After a size change, restart gif playback for the current item.
        ImageAdapterItem currentItem = mImageManager.getCurrentItem();

        // Only the view showing the manager's current item restarts playback, so nearby pages that
        // are laid out but not shown do not decode GIFs.
        if (currentItem != null && mImageItem == currentItem) {
            playGifInternal();
        }

        invalidate();
    }

    /**
     * Only swaps the reference. The matrix for a new item is set up later by
     * setDefaultImageZoomMatrix in onDraw or onSizeChanged, unless the item already has
     * isMatrixSet.
     */
    public void setImageAdapterItem(ImageAdapterItem imageItem) {
        mImageItem = imageItem;
    }

    /**
     * Angle between the two fingers when a pinch starts; moved to the current angle once rotation
     * is unlocked.
     */
    float mStartDegrees;
    /**
     * Finger spacing when a pinch starts; the pinch scale is current spacing divided by this
     * value.
     */
    double mStartDist;

    /**
     * Point that drag deltas are measured from. It is set on ACTION_DOWN, moved to the finger
     * midpoint when a pinch starts, and moved to the current finger when a pan starts.
     */
    private PointF mStartDownPos = new PointF();
    /**
     * Fixed pivot for scaling and rotation: the midpoint when the pinch started, or the finger
     * position when a one-finger zoom started.
     */
    private PointF mMidPoint = new PointF();
    boolean mMayRotate = false; // becomes true, if user move fingers more than on 10 degrees

    /**
     * Swipe-down-to-close may begin only while the whole image is on screen or the image is in its
     * default fill state with panning disabled.
     */
    public boolean mayStartOneFingerClosing() {
        return isImageInsideScreen() || isScreenFilledByDefault();
    }

    /**
     * System touch slop in pixels. A drag or pinch must travel past it before a gesture type is
     * chosen.
     */
    int mTouchSlop;
    int mOneFingerZoomSlop;

    /**
     * Starts a crossfade: onDraw paints the old background type on top at
     * mOldBackgroundTypeOpacity, starting fully opaque at 255, and the caller lowers it with
     * updateBrightness's sibling updateBackgroundChangeAnimation.
     */
    public void startBackgroundChangeAnimation(int oldBackgroundType) {
        mOldBackgroundType = oldBackgroundType;
        mAnimateBackgroundChange = true;
        mOldBackgroundTypeOpacity = 255;
    }

    public void updateBackgroundChangeAnimation(int opacity) {
        mOldBackgroundTypeOpacity = opacity;
    }

    /**
     * Ends the crossfade; onDraw then paints only the current background.
     */
    public void stopBackgroundChangeAnimation() {
        mAnimateBackgroundChange = false;
        mOldBackgroundTypeOpacity = 0;
    }

    /**
     * The detector built here sees every touch event before the manual handling in onTouchEvent;
     * the one-finger zoom slop reuses the system touch slop.
     */
    public void init(Context context) {
        mGestureDetector = new GestureDetector2(context, new MyGestureListener());

        ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();
        mOneFingerZoomSlop = mTouchSlop;
    }

    private GestureDetector2 mGestureDetector;

    private Rect mTilesSourceRect = new Rect();
    private RectF mTilesDestRect = new RectF();
    private RectF mFullScreenRect = new RectF();

    /**
     * Straight-line distance between pointers 0 and 1. With fewer than two pointers it returns 0,
     * which is below the slop, so processActionPointerDown does not start a pinch.
     */
    private double getTwoFingerSpacing(MotionEvent event) {
        if (event.getPointerCount() < 2) { // protection from crushes
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    private PointF mTempZoomMidPoint = new PointF();

    /**
     * Leaves point unchanged when only one pointer is down, so the previous midpoint is reused.
     */
    private void midPoint(PointF point, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    /**
     * Angle in degrees (-180 to 180) of the line from pointer 1 to pointer 0, using atan2.
     * Example: pointer 0 at (200,100) and pointer 1 at (100,0) give 45. It returns 0 unless
     * exactly two pointers are down.
     */
    public float getAngleBetweenTwoFingers(MotionEvent event) {
        if (event.getPointerCount() != 2) {
            return 0;
        }
        float deltaX = event.getX(0) - event.getX(1);
        float deltaY = event.getY(0) - event.getY(1);
        double radians = Math.atan2(deltaY, deltaX);
        return (float) (radians * 180 / Math.PI);
    }

    /**
     * Starts separate X and Y fling-and-spring animators and links each to the other. It then
     * clears the gesture and marks the animation as BACK_FROM_FLING. processActionUp calls it with
     * zero velocity after a pan, and onFling calls it with the real velocity.
     */
    public void animatePan(float velocityX, float velocityY) {
        mAnimatorX = null;
        mAnimatorY = null;
        mAnimatorX = new ImageViewFlingAndSpringAnimator(this, getWidth(), getHeight(), true, mImageItem);
        mAnimatorY = new ImageViewFlingAndSpringAnimator(this, getWidth(), getHeight(), false, mImageItem);
        mAnimatorX.setOrthogonalAnimator(mAnimatorY);
        mAnimatorY.setOrthogonalAnimator(mAnimatorX);
        mAnimatorX.animateWithFlingAndSpring(velocityX);
        mAnimatorY.animateWithFlingAndSpring(velocityY);
        mGestureType = MyImageView.GestureType.NONE;
        mAnimationType = Globals.AnimationType.BACK_FROM_FLING;
    }

    private PointF mCurrentPos = new PointF();

    /**
     * Which animation is moving the matrix. The animators set it through setAnimationType.
     */
    public Globals.AnimationType mAnimationType = Globals.AnimationType.NONE;

    @Override
    public void onAnimationEnd() {
        initializeTileManager(false);
        invalidate();
    }

    /**
     * In fill mode the item is marked mIsFilledByDefault only when a fill matrix was actually
     * applied. With disablePanningWithFillScreen, that flag turns off panning and allows paging
     * and swipe-to-close. onTouchEvent clears it once any gesture starts.
     */
    public void setDefaultImageZoomMatrix(boolean force) {
        if (Globals.enlargeToFillScreen) {
            if (setImageFillMatrix(force)) {
                mImageItem.mIsFilledByDefault = true;
            }
        } else {
            setImageFitMatrix(force);
        }
    }

    /**
     * Created on the thread that builds the view, and it uses that thread's Looper. It runs the
     * delayed single-tap action and the runnables queued before layout.
     */
    Handler mHandler = new Handler();
    private int mOldBackgroundType;


    public enum DoubleTapZoomType {FitToScreen, FillScreen, FullSize, None}

    /**
     * Zoom step chosen by the most recent double tap in processZoomSteps.
     */
    DoubleTapZoomType mDoubleTapZoomType = DoubleTapZoomType.None;

    @Override
    public void centerOnIndex(int index) {
    }

    @Override
    public void setAnimationType(Globals.AnimationType animationType) {
        mAnimationType = animationType;
    }

    /**
     * True only while the image still has its default fill matrix (no gesture yet) and the global
     * setting turns off panning for filled images.
     */
    boolean isScreenFilledByDefault() {
        return mImageItem.mIsFilledByDefault && Globals.disablePanningWithFillScreen;
    }

    /**
     * Compares the on-screen size reported by the image manager with the view; equal sizes count
     * as inside.
     */
    public boolean isImageInsideScreen() {
        int imageWidthOnScreen = mImageManager.getBitmapDisplayWidth(mImageItem);
        int imageHeightOnScreen = mImageManager.getBitmapDisplayHeight(mImageItem);

        return mWidth >= imageWidthOnScreen &&
                mHeight >= imageHeightOnScreen;
    }

    /**
     * Detector callbacks. Whenever onTouchEvent receives true from the detector it returns
     * immediately, so the manual gesture handling does not see that event.
     */
    class MyGestureListener extends GestureDetector2.SimpleOnGestureListener {


        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            mIsDoubleTapDown = true;
            mHandler.removeCallbacks(getSingleTapRunnable());
            mHandler.removeCallbacks(getSingleTapRunnable());
            if (e.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (mGestureType == GestureType.ONE_FINGER_ZOOM) {
                    return false;
                }

                processZoomSteps(e);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mGestureType != GestureType.NONE) {
                return;
            }
            Globals.showInfoPanel = !Globals.showInfoPanel;
            MyImageView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            Intent intent = new Intent("com.dordavio.quicksimplegallery.refillInfoPanel");
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final Activity activity = getActivity();
            if (!(activity instanceof ViewImageActivity)) {
                return false;
            }

            final ViewImageActivity viewImageActivity = (ViewImageActivity) activity;
            if (viewImageActivity.mIsSlideshow) {
                viewImageActivity.stopSlideshow();
            }

            if (mImageItem != null &&
                    mImageItem.isVideo == 1 &&
                    mImageManager.getCachedBitmap(mImageItem.imagePath) != null) {
                setPlayButtonRectangle();

                if (mPlayButtonRectangle.left <= e.getX() && mPlayButtonRectangle.right >= e.getX() &&
                        mPlayButtonRectangle.top <= e.getY() && mPlayButtonRectangle.bottom >= e.getY()) {
                    startVideo();
                    return true;
                }
            }

            // Reset here and set only when a side tap changed the image.
            mSingleTapProcessed = false;
            if (Globals.mediaViewerTapOnLeftRightSideAdvancesImage) {
                if (e.getX() < getWidth() / 4f) {
                    if (Globals.isImageViewerEndless || mImageManager.getCurrentIndex() != 0) {
                        viewImageActivity.moveToPreviousImage();
                        viewImageActivity.setFavoriteIcon();
                        mSingleTapProcessed = true;
                    }
                    return true;
                } else if (e.getX() > getWidth() * 0.75) {
                    if (Globals.isImageViewerEndless || mImageManager.getCurrentIndex() != mImageManager.mImageItems.size() - 1) {
                        viewImageActivity.moveToNextImage();
                        viewImageActivity.setFavoriteIcon();
                        mSingleTapProcessed = true;
                    }
                    return true;
                }


            }
            // The UI toggle runs 200 ms later so that a following double tap can cancel it in
            // onDoubleTapEvent.
            mHandler.postDelayed(getSingleTapRunnable(), 200);

            return false;
        }

        @Override
        public boolean onFling(MotionEvent startPos, MotionEvent panPos, float velocityX, float velocityY) {
            if (mGestureType == GestureType.PAN) {
                if (Math.abs(velocityX) < 1200) {
                    velocityX *= 0.1f;
                }
                if (Math.abs(velocityY) < 1200) {
                    velocityY *= 0.1f;
                }
                animatePan(velocityX, velocityY);
                return true;
            }

            return false;
        }

        /**
         * Cycles fit, fill, full size, then fit again. The current step is found by comparing the
         * current scale with the fit and fill scales to within 0.01. When fit and fill have the
         * same scale (image aspect equals view aspect), the fill step is skipped and fit goes
         * straight to full size. Any other user zoom goes back to fit.
         */
        public boolean processZoomSteps(MotionEvent e) {
            if (mImageItem == null) {
                return true;
            }

            Matrix fitMatrix = getImageFitMatrix(mImageItem);
            Matrix fillMatrix = getImageFillMatrix(mImageItem);
            Matrix fullSizeLocation = getImageFullSizeMatrix(mImageItem);

            float initialScale = CommonFunctions.getScale(mImageItem.matrix);
            float fittedScale = CommonFunctions.getScale(fitMatrix);
            float filledScale = CommonFunctions.getScale(fillMatrix);
            CommonFunctions.getScale(fullSizeLocation);

            mDoubleTapZoomType = DoubleTapZoomType.FitToScreen;
            mCurrentStatusType = StatusType.FitToScreen;

            if (Math.abs(initialScale - fittedScale) < 0.01 && Math.abs(fittedScale - filledScale) > 0.01) {
                mDoubleTapZoomType = DoubleTapZoomType.FillScreen;
                mCurrentStatusType = StatusType.FillScreen;
            } else {
                if (Math.abs(initialScale - filledScale) < 0.01) {
                    mDoubleTapZoomType = DoubleTapZoomType.FullSize;
                    mCurrentStatusType = StatusType.FullSize;
                }
            }

            switch (mDoubleTapZoomType) {
                case FitToScreen:
                    return processFitZoom(e);
                case FillScreen:
                    return processFillZoom(e);
                case FullSize:
                    return processFullSizeZoom(e);
                default:
                    return false;
            }
        }

        /**
         * Fit always centres the image, so no tap offset is applied; the matrix animates there
         * over 500 ms with ease-out.
         */
        boolean processFitZoom(MotionEvent e) {
            if (mImageItem == null) {
                return true;
            }
            Matrix toMatrix = getImageFitMatrix(mImageItem);

            mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
            mMatrixAnimation.setInterpolator(new FastOutSlowInInterpolator());
            mMatrixAnimation.setDuration(500);
            mMatrixAnimation.animate();
            invalidate();
            return false;
        }

        /**
         * Fill can be larger than the view, so the target is first moved to follow the tap
         * position, then animated like the fit step.
         */
        boolean processFillZoom(MotionEvent e) {
            if (mImageItem == null) {
                return true;
            }
            Matrix toMatrix = getImageFillMatrix(mImageItem);
            setClickOffset(e, mImageItem.matrix, toMatrix);

            mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
            mMatrixAnimation.setInterpolator(new FastOutSlowInInterpolator());
            mMatrixAnimation.setDuration(500);
            mMatrixAnimation.animate();
            invalidate();
            return false;
        }

        /**
         * One original pixel per screen pixel, again moved to follow the tap and animated over 500
         * ms.
         */
        public boolean processFullSizeZoom(MotionEvent e) {
            if (mImageItem == null) {
                return true;
            }

            Matrix fullSizeMatrix = getImageFullSizeMatrix(mImageItem);
            setClickOffset(e, mImageItem.matrix, fullSizeMatrix);

            mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, fullSizeMatrix, mImageItem, MyImageView.this, -1);
            mMatrixAnimation.setInterpolator(new FastOutSlowInInterpolator());
            mMatrixAnimation.setDuration(500);
            mMatrixAnimation.animate();
            invalidate();
            return false;
        }

        // Positions toMatrix so that the tapped point of the image stays under the finger where possible.
        public void setClickOffset(MotionEvent e, Matrix fromMatrix, Matrix toMatrix) {
            // Works on each axis separately. It finds where the tap falls across the current image
            // as a fraction, then puts that fraction of the target image at the view's centre; a
            // target that fits is simply centred. It then shifts the image so no gap shows at
            // either edge. Example: current width 1000 starting at x=40, tap at 540, fraction 0.5;
            // a target 3000 wide in a 1080 view moves to 540-1500 = -960, and the right edge at
            // 2040 needs no shift.
            if (mImageItem == null) {
                return;
            }

            if (mImageManager.getCachedBitmap(mImageItem.imagePath) == null) {
                return;
            }

            final int currentWidth = (int) (getBitmapWidth(mImageItem) * CommonFunctions.getScale(fromMatrix));
            final float clickX = e.getX();

            final float xOffset = (int) (clickX -
                    CommonFunctions.getXTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), fromMatrix, currentWidth)
            );

            final float xOffsetK = xOffset / currentWidth;

            final int targetWidth = (int) (getBitmapWidth(mImageItem) * CommonFunctions.getScale(toMatrix));

            final int xPlusClick = (int) (xOffsetK * targetWidth);

            // Removes the target's rotation-aware translation first, so the image's left edge sits
            // at x=0 before the offsets below are added.
            toMatrix.postTranslate(
                    -CommonFunctions.getXTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), toMatrix, targetWidth),
                    0
            );

            if (targetWidth <= getWidth()) {
                toMatrix.postTranslate(
                        (getWidth() / 2) - (targetWidth / 2),
                        0
                );
            } else {
                toMatrix.postTranslate(
                        (getWidth() / 2) - xPlusClick,
                        0
                );
            }


            // Clamping: a left edge inside the view is pulled back to 0, or else a right edge
            // short of the view width is pushed out to it.
            if (targetWidth > getWidth()) {
                int newLeftSide = (int) CommonFunctions.getXTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), toMatrix, targetWidth);
                if (newLeftSide > 0) {
                    toMatrix.postTranslate(
                            -newLeftSide,
                            0
                    );
                } else {
                    int rightSide = newLeftSide + targetWidth;
                    if (rightSide < getWidth()) {
                        toMatrix.postTranslate(
                                getWidth() - rightSide,
                                0
                        );
                    }
                }
            }


            // Vertical pass, the same as the horizontal one but using heights and the Y
            // translation.
            int currentHeight = (int) (getBitmapHeight(mImageItem) * CommonFunctions.getScale(fromMatrix));
            final float clickY = e.getY();

            final float yOffset = (int) (clickY -
                    CommonFunctions.getYTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), fromMatrix, currentHeight)
            );

            final float yOffsetK = yOffset / currentHeight;

            final int targetHeight = (int) (getBitmapHeight(mImageItem) * CommonFunctions.getScale(toMatrix));
            final int yPlusClick = (int) (yOffsetK * targetHeight);

            toMatrix.postTranslate(
                    0,
                    -CommonFunctions.getYTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), toMatrix, targetHeight)
            );

            if (targetHeight <= getHeight()) {
                toMatrix.postTranslate(
                        0,
                        (getHeight() / 2) - (targetHeight / 2)
                );
            } else {
                toMatrix.postTranslate(
                        0,
                        (getHeight() / 2) - yPlusClick
                );
            }


            // Clamping: a top edge below 0 is pulled up to 0, or else a bottom edge above the view
            // height is pushed down to it.
            if (targetHeight > getHeight()) {
                int newTopMostSide = (int) CommonFunctions.getYTransFixedAfterRotation(mImageItem.getRotationInImageViewer(), toMatrix, targetHeight);
                if (newTopMostSide > 0) {
                    toMatrix.postTranslate(
                            0,
                            -newTopMostSide
                    );
                } else {
                    int bottomSide = newTopMostSide + targetHeight;
                    if (bottomSide < getHeight()) {
                        toMatrix.postTranslate(
                                0,
                                getHeight() - bottomSide
                        );
                    }
                }
            }
        }
    }


    /**
     * Pinch gestures never page. Otherwise the direction comes from comparing the finger with the
     * start of the touch: a finger moving right needs mAllowPagingLeft and one moving left needs
     * mAllowPagingRight. The flags come from calculateAllowPaging at ACTION_DOWN.
     */
    public boolean allowPaging(MotionEvent e) {
        if (mGestureType == GestureType.ZOOM_AND_ROTATE) {
            return false;
        }

        CommonFunctions.setImageBounds(mImageItem, mCurrentImageEdges, mImageManager);

        if (mStartDownPos.x < e.getX() && !mAllowPagingLeft) {
            return false;
        }

        if (mStartDownPos.x > e.getX() && !mAllowPagingRight) {
            return false;
        }

        return true;
    }

    /**
     * Runs on ACTION_DOWN, before the gesture state is reset. An image that fits or is in its
     * default fill state may page both ways. A larger image may only page toward a side whose edge
     * touches the screen edge to within one pixel. Example: with a width of 1080, leftEdge 0.4
     * allows left, and rightEdge 1080.5 allows right while 1500 does not.
     */
    void calculateAllowPaging(MotionEvent event) {

        if (isScreenFilledByDefault()) {
            mAllowPagingLeft = true;
            mAllowPagingRight = true;
            return;
        }

        if (isImageInsideScreen()) {
            mAllowPagingLeft = true;
            mAllowPagingRight = true;
            return;
        } else {
            mAllowPagingLeft = false;
            mAllowPagingRight = false;

            CommonFunctions.setImageBounds(mImageItem, mCurrentImageEdges, mImageManager);

            if (Math.abs(mCurrentImageEdges.leftEdge) < 1) {
                mAllowPagingLeft = true;
            }

            if (Math.abs(mCurrentImageEdges.rightEdge) < mWidth + 1) {
                mAllowPagingRight = true;
            }
        }
    }

    /**
     * State of the swipe-down-to-close drag. The scale has a floor of 0.49 and the alpha a floor
     * of 0.5; processActionUp uses the scale to decide between closing and springing back.
     */
    float mClosingScale;
    float mClosingTranslateY;
    float mClosingAlpha;

    /**
     * Stops any running animation so the matrix stays put, then saves it as the baseline that
     * every later move in this touch is built from.
     */
    public void processActionDown(MotionEvent event) {
        if (mAnimatorX != null) {
            mAnimatorX.stopAnimation();
        }

        if (mAnimatorY != null) {
            mAnimatorY.stopAnimation();
        }

        if (mMatrixAnimation != null) {
            mMatrixAnimation.stopAnimation();
        }

        mStartDownPos.set(event.getX(), event.getY());
        mCurrentPos.set(event.getX(), event.getY());
        mImageItem.savedMatrix.set(mImageItem.matrix);
    }

    /**
     * Returns false when there is no bitmap, so onTouchEvent reports the event as not handled.
     * Once a gesture type is set, extra fingers do not restart it. A pinch starts only if the
     * fingers are more than the slop apart and scaling is not locked. The start point becomes the
     * midpoint, so moving the midpoint pans during a pinch.
     */
    public boolean processActionPointerDown(MotionEvent event) {
        if (mImageManager.getCachedBitmap(mImageItem.imagePath) == null) {
            return false;
        }

        if (mGestureType != GestureType.NONE) { // if it's scale or rotate - don't worry about it
            return true;
        }

        mStartDist = getTwoFingerSpacing(event); // Determine the distance between the first two fingers
        if (mStartDist > mTouchSlop) {
            if (!mIsScaleLocked) {
                midPoint(mMidPoint, event); // Calculate the mid point
                mStartDownPos.set(mMidPoint);
                mStartDegrees = getAngleBetweenTwoFingers(event);
                mGestureType = GestureType.ZOOM_AND_ROTATE;
                mMayRotate = false;
            }
        }

        return true;
    }

    boolean mIsDoubleTapDown;

    /**
     * Called for every move. While the type is NONE it tries to classify the drag; otherwise it
     * applies the chosen gesture by rebuilding the matrix from savedMatrix. It returns false only
     * when there is no bitmap.
     */
    public boolean processActionMove(MotionEvent event) {
        if (mImageManager.getCachedBitmap(mImageItem.imagePath) == null) {
            return false;
        }

        // A drag during the second tap of a double tap that goes past the slop becomes one-finger
        // zoom around the current finger.
        if (mGestureType == GestureType.NONE && mIsDoubleTapDown && !mIsScaleLocked) {
            if (CommonFunctions.getSpacing(mStartDownPos.x, mStartDownPos.y, event.getX(), event.getY()) > mOneFingerZoomSlop) {
                mGestureType = GestureType.ONE_FINGER_ZOOM;
                mMidPoint.set(event.getX(), event.getY());
            }
        }
        // touch had started, figure out if we are scaling, zoomAndRotate or panning
        else if (mGestureType == GestureType.NONE) {
            double dist = CommonFunctions.getSpacing(mStartDownPos.x, mStartDownPos.y, event.getX(), event.getY());
            mCurrentPos.x = event.getX();
            mCurrentPos.y = event.getY();


            // A vertical drag past the slop that starts in the left third of the view, with the
            // feature on, sets brightness instead of moving the image. Example: at width 1080 the
            // touch must start left of 360. Paging is turned off for the rest of the touch.
            if (Math.abs(mCurrentPos.y - mStartDownPos.y) > mTouchSlop &&
                    mStartDownPos.x < (mWidth / 3.0f) &&
                    Globals.useGesturesForCustomBrightness) {
                mAllowPagingLeft = false;
                mAllowPagingRight = false;
                mGestureType = GestureType.SETTING_BRIGHTNESS;
                mStartBrightness = getScreenBrightness();
            } else {
                if (dist > mTouchSlop) {
                    // it's swipe down to close the image viewer
                    if (Math.abs(mCurrentPos.y - mStartDownPos.y) >= Math.abs(mCurrentPos.x - mStartDownPos.x) &&
                            (isImageSmallerThanScreen(mImageItem) || isScreenFilledByDefault()) &&
                            Globals.enableSwipeDownToCloseImageViewer
                    ) {
                        if (mCurrentPos.y > mStartDownPos.y) {
                            if (mayStartOneFingerClosing()) {
                                mGestureType = GestureType.ONE_FINGER_CLOSING_ACTIVITY;
                            }
                        }
                    } else {
                        // Moving the start point here means the first pan delta counts from where
                        // the pan began, so the image does not jump by the slop distance.
                        mStartDownPos.x = event.getX();
                        mStartDownPos.y = event.getY();
                        // it's pan/move
                        if (currentImageHasBitmap()) {
                            // Only an image larger than the screen pans; otherwise the type stays
                            // NONE and the next move tries again.
                            if (!(isImageSmallerThanScreen(mImageItem) || isScreenFilledByDefault())) {
                                mGestureType = GestureType.PAN;
                            }
                        }
                    }
                }
            }
        } else if (mGestureType == GestureType.SETTING_BRIGHTNESS) {
            // 1000 pixels of travel equals the full brightness range, and upward travel brightens:
            // 250 px up gives delta -0.25, so the offset passed is +0.25.
            float delta = (event.getY() - mStartDownPos.y) / 1000.0f;
            updateBrightness(-delta);
        }
        // panning or move
        else if (mGestureType == GestureType.MOVE || mGestureType == MyImageView.GestureType.PAN) {
            // The delta is applied to the saved matrix each time, never added to the last result.
            // MOVE uses only the horizontal part.
            mCurrentPos.x = event.getX();
            mCurrentPos.y = event.getY();
            float deltaX = mCurrentPos.x - mStartDownPos.x;
            float deltaY = mCurrentPos.y - mStartDownPos.y;

            mImageItem.matrix.set(mImageItem.savedMatrix);
            mImageItem.matrix.postTranslate(deltaX, mGestureType == GestureType.PAN ? deltaY : 0);
            invalidate();
        }
        // swipe down to close
        else if (mGestureType == MyImageView.GestureType.ONE_FINGER_CLOSING_ACTIVITY) {
            // Uses the straight-line distance d from the start. The scale is 1 - d/637.5 with a
            // floor of 0.49, the image moves down by d, and the alpha is (255 - d/4)/255 with a
            // floor of 0.5. Example: d = 255 gives scale 0.6 and alpha 0.75.
            double spacing = CommonFunctions.getSpacing(mStartDownPos.x, mStartDownPos.y, event.getX(), event.getY());
            float factor = (float) (1 - spacing / 2.5 / 255);
            factor = Math.max(factor, 0.49f);

            mClosingScale = factor;
            mClosingTranslateY = (float) spacing;

            mImageItem.matrix.set(mImageItem.savedMatrix);
            mImageItem.matrix.postScale(mClosingScale, mClosingScale, mWidth / 2f, mHeight / 2f);
            mImageItem.matrix.postTranslate(0, mClosingTranslateY);

            float alpha = (255 - (float) spacing / 4) / 255;
            if (alpha < 0.5) {
                alpha = 0.5f;
            }
            mClosingAlpha = alpha;

            invalidate();
        }
        // one-finger zoom
        else if (mGestureType == MyImageView.GestureType.ONE_FINGER_ZOOM) {
            // Scale comes from vertical travel: 500 px down doubles the size, 250 px up halves it,
            // and travel of about 495 px or more upward hits the 0.01 floor.
            float yChange = event.getY(0) - mStartDownPos.y;

            double scale = Math.max(yChange <= 0 ? (double) (1 - Math.abs(yChange) / 500) : Math.abs(yChange) / 500 + 1F, 0.01);

            mImageItem.matrix.reset();
            mImageItem.matrix.set(mImageItem.savedMatrix);
            mImageItem.matrix.postScale((float) scale, (float) scale, mMidPoint.x, mMidPoint.y);
            invalidate();
        }
        // pinch zoom
        else if (mGestureType == MyImageView.GestureType.ZOOM_AND_ROTATE) {
            // The scale is current spacing over the starting spacing, for example 300/200 = 1.5,
            // around the pinch's starting midpoint, plus a pan by the midpoint's movement.
            // Rotation stays off until the angle changes by more than 10 degrees. At that point
            // the start angle is reset to the current angle, so rotation begins at 0 and does not
            // jump by those 10 degrees.
            if (event.getPointerCount() > 1) { // protection from crushes
                double newDist = getTwoFingerSpacing(event);
                if (newDist > mTouchSlop) {
                    midPoint(mTempZoomMidPoint, event);
                    mCurrentPos.set(mTempZoomMidPoint);

                    double scale = (newDist / mStartDist);

                    float degrees = getAngleBetweenTwoFingers(event);
                    float deltaX = mCurrentPos.x - mStartDownPos.x;
                    float deltaY = mCurrentPos.y - mStartDownPos.y;

                    mImageItem.matrix.reset();
                    mImageItem.matrix.set(mImageItem.savedMatrix);
                    mImageItem.matrix.postScale((float) scale, (float) scale, mMidPoint.x, mMidPoint.y);
                    mImageItem.matrix.postTranslate(deltaX, deltaY);

                    if (Math.abs(degrees - mStartDegrees) > 10 && !mMayRotate) {
                        mMayRotate = true;
                        mStartDegrees = degrees;
                    }

                    if (mMayRotate) {
                        mImageItem.matrix.postRotate(degrees - mStartDegrees, mMidPoint.x, mMidPoint.y);
                    }

                    invalidate();
                }
            }
        }

        return true;
    }

    boolean mSingleTapProcessed;


    /**
     * Created once and reused, so removeCallbacks in onDoubleTapEvent can cancel exactly the
     * object that onSingleTapUp posted.
     */
    public Runnable getSingleTapRunnable() {
        if (mSingleTapRunnable == null) {
            mSingleTapRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity instanceof ViewImageActivity) {
                        ((ViewImageActivity) activity).onClickOnImage();
                    }
                }
            };
        }
        return mSingleTapRunnable;
    }

    Runnable mSingleTapRunnable = null;

    Rect mPlayButtonRectangle = new Rect();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (mGestureDetector.onTouchEvent(event)) {
                return true;
            }

            int action = event.getAction() & MotionEvent.ACTION_MASK;

            if (action == MotionEvent.ACTION_DOWN) {
                calculateAllowPaging(event);
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mGestureType  = GestureType.NONE;
                    processActionDown(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    boolean pointerDownProcessed = processActionPointerDown(event);
                    if (mGestureType != GestureType.NONE) {
                        mImageItem.mIsFilledByDefault = false;
                    }
                    if (!pointerDownProcessed) {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    boolean moveProcessed = processActionMove(event);
                    if (mGestureType != GestureType.NONE) {
                        mImageItem.mIsFilledByDefault = false;
                    }
                    if (!moveProcessed) {
                        return false;
                    }
                    break;

                // processActionUp must run before the type is reset, because it branches on the
                // gesture that just ended; the brightness is saved afterwards.
                case MotionEvent.ACTION_UP:
                    processActionUp(event);
                    mGestureType = GestureType.NONE;
                    invalidateView();
                    saveCustomBrightness();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Finishes each kind of drag. A pan springs back through animatePan. One-finger zoom and pinch
     * animate into bounds and rebuild the tiles. Swipe-to-close finishes the activity once the
     * scale has fallen to 0.5, which needs about 319 px of travel; otherwise it animates back to
     * fit and records BACK_FROM_CLOSING_ACTIVITY.
     */
    public void processActionUp(MotionEvent event) {
        mIsDoubleTapDown = false;

        if (mGestureType == GestureType.PAN) {
            animatePan(0, 0);
        } else if (mGestureType == MyImageView.GestureType.ONE_FINGER_ZOOM) {
            fixImagePosition(Globals.AnimationType.BACK_FROM_ONE_FINGER_ZOOM);
            initializeTileManager(false);
        } else if (mGestureType == MyImageView.GestureType.ONE_FINGER_CLOSING_ACTIVITY) {
            if (mClosingScale <= 0.5) {
                Activity activity = getActivity();
                activity.finish();
            } else {
                Matrix toMatrix = getImageFitMatrix(mImageItem);
                mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
                mMatrixAnimation.setAdditionalAnimationUpdatedListener(new FromMatrixToMatrixAnimation.AdditionalAnimationUpdatedListener() {
                    @Override
                    public void animationUpdated(float factor) {
                        float alpha = mClosingAlpha + (1 -mClosingAlpha) * factor;

                        float alpha2 = (mClosingAlpha - 0.5f) + (1 -(mClosingAlpha - 0.5f)) * factor;

                    }
                });
                mMatrixAnimation.animate();
                invalidate();

                mAnimationType = Globals.AnimationType.BACK_FROM_CLOSING_ACTIVITY;
            }
        }
        // if this was zoom
        else if (mGestureType == MyImageView.GestureType.ZOOM_AND_ROTATE) {
            // The pinch's rotation snaps to the nearest quarter turn and becomes the item's
            // orientation, so later fit and fill matrices account for it.
            int orientation = getFixedOrientation(mImageItem.matrix);
            mImageItem.setRotationInImageViewer(orientation);

            fixImagePosition(Globals.AnimationType.BACK_FROM_ROTATE_ZOOM);
            initializeTileManager(false);
        }
    }

    public void setTileReader(TileReader tileReader) {
        mTileReader = tileReader;
    }

    ImageViewFlingAndSpringAnimator mAnimatorX;
    ImageViewFlingAndSpringAnimator mAnimatorY = null;
    EdgeHolder mCurrentImageEdges = new EdgeHolder();
    FromMatrixToMatrixAnimation mMatrixAnimation;
    boolean mAllowPagingLeft = true;
    boolean mAllowPagingRight = true;


    public boolean currentImageHasBitmap() {
        return mImageManager.getCachedBitmap(mImageItem.imagePath) != null;
    }

    private StatusType mCurrentStatusType = StatusType.Zooming;

    /**
     * An image that fits animates back to the fit matrix. A larger one keeps its scale and
     * animates to getImageCorrectedPositionMatrix. The animation is returned so callers can change
     * it further.
     */
    public FromMatrixToMatrixAnimation fixImagePosition(Globals.AnimationType animationType) {
        if (isImageSmallerThanScreen(mImageItem)) {
            Matrix toMatrix = getImageFitMatrix(mImageItem);
            mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
            mMatrixAnimation.animate();
            invalidate();
            mAnimationType = animationType;
        } else {
            Matrix toMatrix = getImageCorrectedPositionMatrix(mImageItem);
            mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
            mMatrixAnimation.animate();
            invalidate();
            mAnimationType = animationType;
        }
        return mMatrixAnimation;
    }


    /**
     * Animates to the fit matrix for whatever rotation the item has now, so the caller must set
     * the new rotation on the item before calling.
     */
    public FromMatrixToMatrixAnimation rotateImage(Globals.AnimationType animationType) {
        Matrix toMatrix = getImageFitMatrix(mImageItem);
        mMatrixAnimation = new FromMatrixToMatrixAnimation(mImageItem.matrix, toMatrix, mImageItem, MyImageView.this, -1);
        mMatrixAnimation.animate();
        invalidate();
        mAnimationType = animationType;
        return mMatrixAnimation;
    }

    /**
     * Uses the bitmap's size after the item's rotation, times the current scale and rounded,
     * against the view; equal sizes count as smaller. Without a bitmap both sizes are 0, so the
     * result is true.
     */
    public boolean isImageSmallerThanScreen(ImageAdapterItem imageItem) {
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        double curScale = CommonFunctions.getScale(mImageItem.matrix);
        if (mWidth < Math.round(getBitmapWidth(imageItem) * curScale)) {
            return false;
        }

        if (mHeight < Math.round(getBitmapHeight(imageItem) * curScale)) {
            return false;
        }

        return true;
    }

    /**
     * Width as shown after the item's rotation in the viewer.
     */
    public int getBitmapWidth(ImageAdapterItem imageItem) {
        return getBitmapWidth(imageItem.getRotationInImageViewer());
    }

    /**
     * Width of the loaded bitmap with rotation ignored; 0 when no bitmap is cached.
     */
    public int getBitmapWidthRaw(ImageAdapterItem imageItem) {
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getWidth();
    }

    public int getBitmapHeight(ImageAdapterItem imageItem) {
        return getBitmapHeight(imageItem.getRotationInImageViewer());
    }

    /**
     * A quarter turn either way swaps the sides, so width comes from the bitmap's height for
     * ROTATE_90 and ROTATE_270; the other orientations keep the real width.
     */
    public int getBitmapWidth(int rotation) {
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return 0;
        }

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            return bitmap.getHeight();
        }

        if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            return bitmap.getHeight();
        }

        return bitmap.getWidth();
    }

    /**
     * The same swap as getBitmapWidth(int) in the other direction.
     */
    public int getBitmapHeight(int rotation) {
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return 0;
        }

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            return bitmap.getWidth();
        }

        if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            return bitmap.getWidth();
        }

        return bitmap.getHeight();
    }

    /**
     * Keeps the current scale but drops any free rotation and translation: the item's orientation
     * is applied again, then the image is scaled and centred in the view.
     */
    public Matrix getImageCenteredMatrix(ImageAdapterItem imageItem) {
        if (imageItem == null) {
            return null;
        }

        final Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        float curScale = CommonFunctions.getScale(mImageItem.matrix);
        float width = getBitmapWidth(imageItem) * curScale;
        float height = getBitmapHeight(imageItem) * curScale;

        float xOffset = mWidth / 2 - width / 2;
        float yOffset = mHeight / 2 - height / 2;

        matrix.reset();
        rotateMatrix(matrix);
        matrix.postScale(curScale, curScale);
        matrix.postTranslate(xOffset, yOffset);

        return matrix;
    }

    /**
     * Squares off any leftover free rotation around the view centre, stores the snapped
     * orientation on the item, then fixes each axis: a short side is centred, and a long side is
     * shifted so no gap shows. Example: width 2000 in a 1080 view with the left edge at -1000 has
     * its right edge at 1000, so it moves 80 to bring the right edge to 1080. With the left edge
     * at 100 it moves -100.
     */
    public Matrix getImageCorrectedPositionMatrix(ImageAdapterItem imageItem) {
        if (imageItem == null) {
            return null;
        }

        final Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return null;
        }

        if (isImageSmallerThanScreen(imageItem)) {
            return getImageCenteredMatrix(imageItem);
        }

        int prevRotation = getFixedOrientation(imageItem.matrix);
        Matrix matrix = new Matrix();
        matrix.set(imageItem.matrix);

        // Turns by the gap between the snapped and the actual angle, for example +10 when the
        // matrix is at 80 degrees, so the result is an exact quarter turn.
        matrix.postRotate(getFixedAngle(imageItem.matrix) - CommonFunctions.getRotation(imageItem.matrix), mWidth / 2, mHeight / 2);
        imageItem.setRotationInImageViewer(prevRotation);

        float curScale = CommonFunctions.getScale(matrix);
        float width = getBitmapWidth(imageItem) * curScale;
        float height = getBitmapHeight(imageItem) * curScale;

        float correctedXOffset = CommonFunctions.getXTransFixedAfterRotation(imageItem.getRotationInImageViewer(), matrix, width);
        float correctedYOffset = CommonFunctions.getYTransFixedAfterRotation(imageItem.getRotationInImageViewer(), matrix, height);

        float xOffset = 0;

        if (width < mWidth) {
            xOffset = (mWidth - width) / 2 - correctedXOffset;
        } else if (correctedXOffset + width < mWidth) {
            xOffset = (mWidth - width) + -correctedXOffset;
        } else if (correctedXOffset > 0) {
            xOffset = -correctedXOffset;
        }

        float yOffset = 0;
        if (height < mHeight) {
            yOffset = (mHeight - height) / 2 - correctedYOffset;
        } else if (correctedYOffset + height < mHeight) {
            yOffset = (mHeight - height) + -correctedYOffset;
        } else if (correctedYOffset > 0) {
            yOffset = -correctedYOffset;
        }

        matrix.postTranslate(xOffset, yOffset);
        return matrix;
    }

    /**
     * Scales so the whole rotated image fits, limited by the side that runs out first, and centres
     * the other side. Example: 4000x3000 in 1080x1920 has aspect 1.33 > 0.5625, so the scale is
     * 0.27, the height becomes 810 and the offset is 555 from the top. Callers must make sure the
     * view and bitmap sizes are not zero.
     */
    public Matrix getImageFitMatrix(ImageAdapterItem imageItem) {
        Matrix matrix = new Matrix();
        if (imageItem == null) {
            return null;
        }

        final Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return null;
        }

        float bitmapAspect = 1f * getBitmapWidth(imageItem) / getBitmapHeight(imageItem);

        int viewWidth = mWidth;
        int viewHeight = mHeight;

        float xOffset, yOffset;
        float scaledLength, remainingLength;
        float scale;

        if (bitmapAspect > (1f * viewWidth / viewHeight)) {
            scale = 1f * viewWidth / getBitmapWidth(imageItem);
            scaledLength = viewWidth / bitmapAspect;
            remainingLength = viewHeight - scaledLength;
            xOffset = 0;
            yOffset = remainingLength / 2;
        } else {
            scale = 1f * viewHeight / getBitmapHeight(imageItem);
            scaledLength = viewHeight * bitmapAspect;
            remainingLength = viewWidth - scaledLength;
            xOffset = remainingLength / 2;
            yOffset = 0;
        }

        // The rotation goes first so the scale applies to the already rotated image, whose
        // top-left has been moved back to the origin.
        rotateMatrix(matrix);

        matrix.postScale(scale, scale);
        matrix.postTranslate(xOffset, yOffset);

        return matrix;
    }

    /**
     * Rotates around the origin, then translates so the rotated image sits at (0,0) again. Example
     * for 90: the bitmap's bottom-left corner (0,h) goes to (-h,0), and the translation by h
     * brings it to (0,0). Without a bitmap the matrix is left unchanged.
     */
    public void rotateMatrix(Matrix matrix) {
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return;
        }

        if (mImageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            matrix.postTranslate(bitmap.getHeight(), 0);
        }

        if (mImageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, bitmap.getWidth());
        }

        if (mImageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * The same rotation as the no-argument version, for a given item and bitmap; the caller must
     * pass a non-null bitmap.
     */
    public void rotateMatrix(ImageAdapterItem imageItem, Matrix matrix, Bitmap bitmap) {
        if (imageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
            matrix.postTranslate(bitmap.getHeight(), 0);
        }

        if (imageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(-90);
            matrix.postTranslate(0, bitmap.getWidth());
        }

        if (imageItem.getRotationInImageViewer() == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
            matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
        }
    }


    /**
     * The reverse of fit: scales so the image covers the whole view and centres the side that
     * overflows. Example: 4000x3000 in 1080x1920 takes the height branch, scale 0.64, width 2560,
     * x offset -740. A null item gives an identity matrix, but a missing bitmap gives null.
     */
    public Matrix getImageFillMatrix(ImageAdapterItem imageItem) {
        Matrix matrix = new Matrix();
        if (imageItem == null) {
            return matrix;
        }

        final Bitmap bitmap = mImageManager.getCachedBitmap(imageItem.imagePath);
        if (bitmap == null) {
            return null;
        }

        float bitmapAspect = 1f * getBitmapWidth(imageItem) / getBitmapHeight(imageItem);
        int viewWidth = mWidth;
        int viewHeight = mHeight;

        float xOffset, yOffset;
        float scaledLength, remainingLength;
        float scale;

        if (bitmapAspect < (1f * viewWidth / viewHeight)) {
            scale = 1f * viewWidth / getBitmapWidth(imageItem);
            scaledLength = viewWidth / bitmapAspect;
            remainingLength = viewHeight - scaledLength;
            xOffset = 0;
            yOffset = remainingLength / 2;
        } else {
            scale = 1f * viewHeight / getBitmapHeight(imageItem);
            scaledLength = viewHeight * bitmapAspect;
            remainingLength = viewWidth - scaledLength;
            xOffset = remainingLength / 2;
            yOffset = 0;
        }

        rotateMatrix(imageItem, matrix, bitmap);

        matrix.postScale(scale, scale);
        matrix.postTranslate(xOffset, yOffset);

        return matrix;
    }

    /**
     * The scale is original width over loaded width, so one source pixel fills one screen pixel (a
     * 4000-wide original loaded at 1000 wide gives 4), then the image is centred in the view.
     */
    public Matrix getImageFullSizeMatrix(ImageAdapterItem imageItem) {
        Matrix matrix = new Matrix();
        if (imageItem == null) {
            return matrix;
        }

        final Bitmap bitmap = mImageManager.getCachedBitmap(imageItem.imagePath);
        if (bitmap == null) {
            return null;
        }

        int imageWidth = bitmap.getWidth();
        float scale = 1f * imageItem.width / imageWidth;

        rotateMatrix(imageItem, matrix, bitmap);

        matrix.postScale(scale, scale);
        float scaledBitmapWidth = getBitmapWidth(mImageItem) * scale;
        float scaledBitmapHeight = getBitmapHeight(mImageItem) * scale;
        matrix.postTranslate(-(scaledBitmapWidth / 2 - getWidth() / 2f), -(scaledBitmapHeight / 2 - getHeight() / 2f));

        return matrix;
    }

    /**
     * What the last double tap asked for; Zooming is the starting value.
     */
    public enum StatusType {
        FitToScreen,
        FillScreen,
        FullSize,
        Zooming,
        FullScreen,
        ExitFromFullScreen
    }

    /**
     * Sets both the live and saved matrix. isMatrixSet keeps repeated onDraw and onSizeChanged
     * calls from undoing a user's zoom unless force is set.
     */
    public void setImageFitMatrix(boolean force) {
        if (mHeight == 0 || mWidth == 0) {
            return;
        }

        if (mImageItem == null) {
            return;
        }

        if (mImageItem.isMatrixSet && !force) {
            return;
        }

        Matrix fitMatrix = getImageFitMatrix(mImageItem);
        if (fitMatrix == null) {
            return;
        }

        mImageItem.matrix.set(fitMatrix);
        mImageItem.savedMatrix.set(fitMatrix);
        mImageItem.isMatrixSet = true;
    }

    /**
     * Returns true only when the fill matrix was actually applied, which is the only case in which
     * setDefaultImageZoomMatrix marks the item as filled by default.
     */
    boolean setImageFillMatrix(boolean force) {
        if (mHeight == 0 || mWidth == 0) {
            return false;
        }

        if (mImageItem == null) {
            return false;
        }

        if (mImageItem.isMatrixSet && !force) {
            return false;
        }

        Matrix fillMatrix = getImageFillMatrix(mImageItem);
        if (fillMatrix == null) {
            return false;
        }

        mImageItem.matrix.set(fillMatrix);
        mImageItem.savedMatrix.set(fillMatrix);
        mImageItem.isMatrixSet = true;

        mCurrentStatusType = StatusType.FillScreen;
        return true;
    }

    public void setImageManager(ImageManager imageManager) {
        mImageManager = imageManager;
    }

    public void setBlurredImageManager(ImageManager imageManager) {
        mBlurredImageManager = imageManager;
    }

    /**
     * Uses the activity's player when the internal player is enabled; otherwise it hands the item
     * to CommonFunctions.openLocalVideo.
     */
    void startVideo() {
        ViewImageActivity activity = getViewImageActivity();
        if (activity == null) {
            return;
        }

        if (Globals.useInternalVideoPlayer) {
            activity.startVideo();
        } else {
            CommonFunctions.openLocalVideo(activity, mImageItem);
        }
    }

    private ViewImageActivity getViewImageActivity() {
        Activity activity = getActivity();
        if (activity instanceof ViewImageActivity) {
            return (ViewImageActivity) activity;
        }
        return null;
    }


    /**
     * A square 60 dp button centred in the view. Example: a 1080x1920 view at 3x density gives a
     * 180 px square from (450,870) to (630,1050). The same rectangle is both the drawing bounds
     * and the tap target in onSingleTapUp.
     */
    public void setPlayButtonRectangle() {
        int width = getWidth();
        int height = getHeight();
        int playImageSize = (int) CommonFunctions.getPixelsFromDip(60);
        BitmapDrawable drawable = getPlayButtonDrawable();

        int viewLeft = width / 2 - (playImageSize / 2);
        int viewRight = viewLeft + playImageSize;
        int viewTop = height / 2 - (playImageSize / 2);
        int viewBottom = viewTop + playImageSize;

        mPlayButtonRectangle.set(viewLeft, viewTop, viewRight, viewBottom);
        drawable.setBounds(mPlayButtonRectangle);
    }

    BitmapDrawable mPlayButtonBitmapDrawable;

    /**
     * Loaded once and reused; setPlayButtonRectangle sets its bounds before each draw.
     */
    BitmapDrawable getPlayButtonDrawable() {
        if (mPlayButtonBitmapDrawable == null) {
            mPlayButtonBitmapDrawable = (BitmapDrawable) Globals.mApplicationContext.getResources().getDrawable(R.drawable.media_play_blue);
        }

        return mPlayButtonBitmapDrawable;
    }

    /**
     * Blurs a mutable copy of the bitmap with RenderScript's ScriptIntrinsicBlur, which accepts a
     * radius above 0 and up to 25. The U8_4 element expects four bytes per pixel, which the
     * ARGB_8888 bitmaps from getBlurredImage have. A RenderScript context is created and destroyed
     * on each call.
     */
    public static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int radius) {
        Bitmap bitmap = smallBitmap.copy(smallBitmap.getConfig(), true);
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, smallBitmap, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createFromBitmap(renderScript, bitmap);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(input);
        blur.setRadius(radius);
        blur.forEach(output);
        output.copyTo(bitmap);
        renderScript.destroy();
        return bitmap;
    }

    /**
     * Unwraps the chain of ContextWrapper base contexts until it finds an Activity; it returns
     * null if there is none, and several callers use the result without checking.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // Largest power-of-two scale down at which the original image is still bigger than its displayed size.
    private int getScaleDownForTiles(ImageAdapterItem imageItem) {
        // Doubles the divisor on each axis while the original, divided by twice the current
        // divisor, is still larger than the displayed size. Example: original width 8000 shown
        // 1000 wide gives 2, then 4, then stops. If the loaded bitmap already has at least that
        // detail (8000 over a 2000-wide bitmap is 4, which is at most 4), tiles are reset and -1
        // is returned.
        if (imageItem == null) {
            return -1;
        }
        Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
        if (bitmap == null) {
            return -1;
        }
        float scale = CommonFunctions.getScale(imageItem.matrix);
        if (scale <= 0) {
            return -1;
        }
        float displayedWidth = bitmap.getWidth() * scale;
        float displayedHeight = scale * bitmap.getHeight();
        int verticalScaleDown = 1;
        int horizontalScaleDown = 1;
        try {
            while ((float) imageItem.bitmapRealSize.x / (horizontalScaleDown * 2) > displayedWidth
                    && imageItem.bitmapRealSize.x > 0) {
                horizontalScaleDown *= 2;
            }
            while ((float) imageItem.bitmapRealSize.y / (verticalScaleDown * 2) > displayedHeight
                    && imageItem.bitmapRealSize.y > 0) {
                verticalScaleDown *= 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        float loadedScale = (float) imageItem.bitmapRealSize.x / bitmap.getWidth();
        int scaleDown = Math.min(horizontalScaleDown, verticalScaleDown);
        if (loadedScale <= scaleDown) {
            if (mTileReader != null) {
                mTileReader.mTilesManager.reset();
                return -1;
            }
        }
        return scaleDown;
    }

    /**
     * How many original pixels one loaded pixel stands for, using widths: an 8000-wide original
     * loaded at 2000 gives 4.
     */
    private float getScaleFromOriginalSizeToLoadedSize(ImageAdapterItem imageItem) {
        return (float) imageItem.bitmapRealSize.x / getBitmapWidthRaw(imageItem);
    }

    /**
     * A window value at or below 0.01, which includes an unset override, is replaced by the system
     * brightness setting divided by 255 (128 gives about 0.502). A floor of 0.01 keeps it matching
     * the range updateBrightness uses.
     */
    private float getScreenBrightness() {
        float brightness = getActivity().getWindow().getAttributes().screenBrightness;
        if (brightness <= 0.01f) {
            try {
                brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)
                        / 255.0f;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (brightness <= 0.01f) {
                brightness = 0.01f;
            }
        }
        return brightness;
    }

    /**
     * The blurred background is built on the drawing thread the first time and then cached by
     * path, and it is stretched over the whole view. The other background types are drawn by the
     * hosting ViewImageActivity with the opacity passed in.
     */
    void drawBackground(Canvas canvas, Bitmap bitmap, int backgroundType, int opacity) {
        if (backgroundType == ThemeManager.IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE) {
            // blurred background
            Bitmap blurredBitmap = mBlurredImageManager.getCachedBitmap(mImageItem.imagePath);
            if (blurredBitmap == null) {
                blurredBitmap = getBlurredImage(bitmap);
                if (blurredBitmap != null) {
                    mBlurredImageManager.addImage(mImageItem.imagePath, blurredBitmap);
                }
            }
            if (blurredBitmap != null) {
                canvas.drawBitmap(blurredBitmap, new Rect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight()),
                        new Rect(0, 0, getWidth(), getHeight()), mPaint);
            }
        } else {
            Activity activity = getActivity();
            if (activity instanceof ViewImageActivity) {
                ((ViewImageActivity) activity).drawSolidBackgroundIfNeeded(canvas, mPaint, backgroundType, opacity);
            }
        }
    }

    /**
     * Drawn only during a brightness drag. The box is as tall as two text lines plus six paddings
     * and 1.5 times as wide as the title. It is centred horizontally and starts one text height
     * below the vertical centre point. The value is the stored brightness as a rounded percentage.
     */
    void drawBrightnessValue(Canvas canvas) {
        if (mGestureType != GestureType.SETTING_BRIGHTNESS) {
            return;
        }
        mPaint.setTextSize(CommonFunctions.getPixelsFromDip(20));
        int padding = (int) CommonFunctions.getPixelsFromDip(3);
        String title = CommonFunctions.getString(R.string.imageViewer_brightness);
        mPaint.getTextBounds(title, 0, title.length(), tempBounds);
        int textHeight = tempBounds.height();
        int boxHeight = tempBounds.height() * 2 + padding * 6;
        int titleWidth = tempBounds.width();
        int boxWidth = (int) (titleWidth * 1.5);
        String value = Math.round(Globals.customBrightnessValue * 100.0f) + "%";
        mPaint.getTextBounds(value, 0, value.length(), tempBounds);
        int valueWidth = tempBounds.width();
        int boxTop = mHeight / 2 - boxHeight / 2;
        int halfBoxWidth = boxWidth / 2;
        int left = mWidth / 2 - halfBoxWidth;
        int top = boxTop + textHeight;
        mPaint.setColor(0xCC444444);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(left, top, boxWidth + left, boxHeight + top, mPaint);
        mPaint.setColor(-1);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int titleBaseline = top + padding + textHeight;
        canvas.drawText(title, halfBoxWidth - titleWidth / 2 + left, titleBaseline, mPaint);
        canvas.drawText(value, halfBoxWidth - valueWidth / 2 + left, titleBaseline + padding * 2 + textHeight, mPaint);
    }

    /**
     * Draws in bitmap coordinates through the image matrix, so the checks cover the image's
     * rectangle and scale and rotate with it. The canvas matrix is replaced only between save and
     * restore, and the shader is removed again for later draws.
     */
    public void drawCheckeredBackground(Paint paint, Canvas canvas, Matrix matrix, int width, int height) {
        if (!Globals.showCheckeredBackground) {
            return;
        }
        paint.setShader(getCheckeredBitmapShader());
        canvas.save();
        canvas.setMatrix(matrix);
        canvas.drawRect(0, 0, width, height, paint);
        canvas.restore();
        paint.setShader(null);
    }

    /**
     * Draws the heart at 10 dp to 30 dp from the top-left corner with alpha 180, only for images
     * marked as favourites.
     */
    void drawFavoriteIcon(Canvas canvas, ImageAdapterItem imageItem) {
        if (MetadataManager.isFavoriteImage(imageItem.imagePath)) {
            BitmapDrawable drawable = getFavoriteDrawable();
            drawable.setAlpha(180);
            int end = (int) CommonFunctions.getPixelsFromDip(30);
            int start = (int) CommonFunctions.getPixelsFromDip(10);
            drawable.setBounds(start, start, end, end);
            drawable.draw(canvas);
        }
    }

    /**
     * Draws only for the manager's current item. The first draw sets up the tile manager and
     * returns. tileScale turns a tile pixel at scaleDown into screen pixels: with scale 0.5,
     * scaleDown 2 and a loaded ratio of 4 it is 0.25. Tiles are visited column by column, their
     * offsets add up, visible tiles are fetched again with true and drawn, and hidden tiles may
     * give up their bitmaps.
     */
    void drawTiles(Canvas canvas, Matrix matrix) {
        if (mTileReader == null) {
            return;
        }
        if (mImageManager.getCurrentItem() != mImageItem) {
            return;
        }
        int scaleDown = mTileReader.mTilesManager.getScaleDown();
        if (!mTileReader.mTilesManager.isInitialized()) {
            initializeTileManager(true);
            return;
        }
        float xTrans = CommonFunctions.getXTrans(matrix);
        float yTrans = CommonFunctions.getYTrans(matrix);
        float rotation = CommonFunctions.getRotation(matrix);
        mFullScreenRect.set(0, 0, getWidth(), getHeight());
        int xSize = mTileReader.mTilesManager.mXSize;
        int ySize = mTileReader.mTilesManager.mYSize;
        Matrix tileMatrix = new Matrix();
        float scale = CommonFunctions.getScale(mImageItem.matrix);
        float scaleFromOriginalSizeToLoadedSize = getScaleFromOriginalSizeToLoadedSize(mImageItem);
        float scaleDownFactor = scaleDown;
        float tileScale = scale * scaleDownFactor / scaleFromOriginalSizeToLoadedSize;
        BitmapTilesManager.Tile tile = null;
        float xOffset = 0;
        for (int x = 0; x <= xSize - 1; x++) {
            float yOffset = 0;
            for (int y = 0; y <= ySize - 1; y++) {
                tile = mTileReader.mTilesManager.getTile(false, x, y, null, mTileReader, mImageItem);
                if (tile == null || tile.mDrawingRect == null) {
                    // The first missing tile ends the whole pass; the next invalidate tries again.
                    return;
                }
                mTilesSourceRect.set(tile.mDrawingRect);
                if (isTileVisibleOnScreen(tile, tileMatrix, tileScale, xTrans, yTrans, xOffset, yOffset, rotation, canvas)) {
                    tile = mTileReader.mTilesManager.getTile(true, x, y, null, mTileReader, mImageItem);
                    if (tile == null || tile.mDrawingRect == null) {
                        return;
                    }
                    if (tile.mBitmap != null) {
                        setupMatrix(tileMatrix, tileScale, xTrans, yTrans, xOffset, yOffset, rotation);
                        canvas.drawBitmap(tile.mBitmap, tileMatrix, mPaint);
                        tile.mDrawnOnce = true;
                    }
                } else if (tile.mBitmap != null) {
                    mTileReader.mTilesManager.recycleBitmapIfNeeded(x, y);
                }
                yOffset += tile.mRealDataLoadingRect.height() * tileScale / scaleDownFactor;
            }
            // The column's step uses the width of the last tile in that column, so the tiles in
            // one column must have the same width.
            xOffset += tile.mRealDataLoadingRect.width() * tileScale / scaleDownFactor;
        }
    }

    /**
     * The play button is centred like the tap target in onSingleTapUp, which uses the same
     * rectangle.
     */
    void drawVideoIcon(Canvas canvas, ImageAdapterItem imageItem) {
        if (imageItem.isVideo == 1) {
            setPlayButtonRectangle();
            BitmapDrawable drawable = getPlayButtonDrawable();
            drawable.setBounds(mPlayButtonRectangle);
            drawable.draw(canvas);
        }
    }

    /**
     * Builds, once, a two-by-two checker of white and light grey squares about 20 dp across, which
     * the checkered shader repeats.
     */
    public Bitmap getBitmapTemplate() {
        int size = (int) (CommonFunctions.getPixelsFromDip(20) / 4f * 4f);
        if (mCheckeredBitmap == null) {
            mCheckeredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mCheckeredBitmap);
            Paint paint = new Paint();
            paint.setColor(-1);
            float half = size / 2;
            canvas.drawRect(0, 0, half, half, paint);
            float full = size;
            canvas.drawRect(half, half, full, full, paint);
            paint.setColor(0xFFDFDFDF);
            canvas.drawRect(half, 0, full, half, paint);
            canvas.drawRect(0, half, half, full, paint);
        }
        return mCheckeredBitmap;
    }

    /**
     * Makes a small bitmap, about 50 dp on its longer side, with the view's aspect ratio, then
     * covers it with the image: matched on width if the view is wider than the image, otherwise on
     * height, cropped at the centre. Example: a 1080x1920 view at 3x density gives 84x150, and a
     * 4000x3000 image scales by 0.05 to 200 wide, shifted 58 left. The result is blurred at radius
     * 25.
     */
    public Bitmap getBlurredImage(Bitmap bitmap) {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        int blurredHeight = (int) CommonFunctions.getPixelsFromDip(50);
        float bitmapAspect = (float) bitmap.getWidth() / bitmap.getHeight();
        float viewAspect = (float) getWidth() / getHeight();
        int blurredWidth;
        if (getWidth() > getHeight()) {
            blurredWidth = blurredHeight;
            blurredHeight = (int) (blurredHeight / viewAspect);
        } else {
            blurredWidth = (int) (blurredHeight * viewAspect);
        }
        Matrix matrix = new Matrix();
        int xOffset;
        if (viewAspect > bitmapAspect) {
            float scale = (float) blurredWidth / bitmap.getWidth();
            matrix.setScale(scale, scale);
            xOffset = 0;
        } else {
            float scale = (float) blurredHeight / bitmap.getHeight();
            matrix.setScale(scale, scale);
            xOffset = (int) ((bitmap.getWidth() * scale - blurredWidth) / 2.0);
        }
        matrix.postTranslate(-xOffset, 0);
        Bitmap smallBitmap = Bitmap.createBitmap(blurredWidth, blurredHeight, Bitmap.Config.ARGB_8888);
        new Canvas(smallBitmap).drawBitmap(bitmap, matrix, null);
        return blurRenderScript(getActivity(), smallBitmap, 25);
    }

    /**
     * Built once from the checker template, repeating on both axes.
     */
    public BitmapShader getCheckeredBitmapShader() {
        if (mCheckeredBitmapShader == null) {
            mCheckeredBitmapShader = new BitmapShader(getBitmapTemplate(), Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);
        }
        return mCheckeredBitmapShader;
    }

    /**
     * The heart icon is read once from an SVG resource at size 100 and reused.
     */
    BitmapDrawable getFavoriteDrawable() {
        if (mIsFavoriteBitmapDrawable == null) {
            mIsFavoriteBitmapDrawable = SvgIconManager.getSvgImage(Globals.mApplicationContext, R.raw.svg_heart2, 100,
                    false);
        }
        return mIsFavoriteBitmapDrawable;
    }

    /**
     * Resets the tiles when getScaleDownForTiles reports -1 (no bitmap, no scale, or the loaded
     * image has enough detail). Otherwise it sets them up for the original size at the chosen
     * scaleDown, passing force on.
     */
    public void initializeTileManager(boolean force) {
        if (mTileReader != null && mTileReader.mTilesManager != null) {
            int scaleDown = getScaleDownForTiles(mImageItem);
            if (scaleDown == -1) {
                mTileReader.mTilesManager.reset();
                return;
            }
            mTileReader.mTilesManager.initialize(mImageItem.imagePath, mImageItem.bitmapRealSize.x,
                    mImageItem.bitmapRealSize.y, mTileReader, scaleDown, force);
        }
    }

    @Override
    public void invalidateView() {
        invalidate();
    }

    /**
     * Maps the four corners of the tile's loading rectangle through the tile's screen matrix,
     * takes their bounding box and tests it against the view. The screen rectangle is reset on
     * each call because RectF.intersect changes it. The matrix argument is left holding the tile's
     * screen transform.
     */
    boolean isTileVisibleOnScreen(BitmapTilesManager.Tile tile, Matrix matrix, float scale, float xTrans, float yTrans,
            float xOffset, float yOffset, float rotation, Canvas canvas) {
        mFullScreenRect.set(0, 0, mWidth, mHeight);
        float[] corners = {0, 0, tile.mLoadingRect.width(), tile.mLoadingRect.height(), 0,
                tile.mLoadingRect.height(), tile.mLoadingRect.width(), 0};
        setupMatrix(matrix, scale, xTrans, yTrans, xOffset, yOffset, rotation);
        matrix.mapPoints(corners);
        float left = Math.min(Math.min(Math.min(corners[0], corners[2]), corners[4]), corners[6]);
        float right = Math.max(Math.max(Math.max(corners[0], corners[2]), corners[4]), corners[6]);
        float top = Math.min(Math.min(Math.min(corners[1], corners[3]), corners[5]), corners[7]);
        float bottom = Math.max(Math.max(Math.max(corners[1], corners[3]), corners[5]), corners[7]);
        mTilesDestRect.set(left, top, right, bottom);
        return mFullScreenRect.intersect(mTilesDestRect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mImageItem == null) {
            return;
        }
        if (mImageManager == null) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setFilterBitmap(true);
        setDefaultImageZoomMatrix(false);
        GifAnimatorThread gifAnimatorThread = mGifAnimatorThread;
        if (gifAnimatorThread != null && gifAnimatorThread.mCurrentBitmap != null) {
            onDrawGif(canvas);
        } else {
            Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
            if (bitmap == null) {
                return;
            }
            drawBackground(canvas, bitmap, Globals.backgroundInImageViewer, 255);
            if (mAnimateBackgroundChange) {
                mPaint.setAlpha(mOldBackgroundTypeOpacity);
                drawBackground(canvas, bitmap, mOldBackgroundType, mOldBackgroundTypeOpacity);
                mPaint.setAlpha(255);
            }
            drawCheckeredBackground(mPaint, canvas, mImageItem.matrix, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, mImageItem.matrix, mPaint);
            drawTiles(canvas, mImageItem.matrix);
        }
        drawVideoIcon(canvas, mImageItem);
        drawFavoriteIcon(canvas, mImageItem);
        drawBrightnessValue(canvas);
    }

    /**
     * Copies the item matrix and passes both the cached bitmap width and the decoded frame width
     * to CommonFunctions.fixMatrix, because the frame may be at a different sample size. The lock
     * keeps the worker from writing the frame bitmap while it is being drawn.
     */
    protected void onDrawGif(Canvas canvas) {
        if (mGifAnimatorThread == null) {
            return;
        }
        mLockForGifAnimations.lock();
        if (mGifAnimatorThread.mCurrentBitmap != null) {
            mGifPlayMatrix.set(mImageItem.matrix);
            Bitmap bitmap = mImageManager.getCachedBitmap(mImageItem.imagePath);
            if (bitmap != null) {
                CommonFunctions.fixMatrix(bitmap.getWidth(), mGifAnimatorThread.mCurrentBitmap.getWidth(),
                        mGifPlayMatrix);
            }
            canvas.drawBitmap(mGifAnimatorThread.mCurrentBitmap, mGifPlayMatrix, mPaint);
        }
        mLockForGifAnimations.unlock();
    }

    /**
     * Scales a tile, places it at the image's translation plus the tile's offset, then rotates
     * around the image's translation point, so all tiles turn together like one image.
     */
    void setupMatrix(Matrix matrix, float scale, float xTrans, float yTrans, float xOffset, float yOffset, float rotation) {
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(xTrans, yTrans);
        matrix.postTranslate(xOffset, yOffset);
        matrix.postRotate(rotation, xTrans, yTrans);
    }
}
