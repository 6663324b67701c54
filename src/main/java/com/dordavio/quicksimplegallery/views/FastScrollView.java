/*
 * A NestedScrollView that draws a fast-scroll thumb at its right edge and lets the user drag it to
 * jump through the content. The thumb appears once the content or the finger has moved more than
 * 300dp since touch-down. It fades in and out through mPercentageVisible (0 to 100), which scales
 * the alpha of every colour drawn. A single Handler runs three delayed runnables: they mark
 * scrolling stopped after 200 ms, allow taps again after 200 ms, and hide the thumb after 1000 ms.
 * Each is removed and posted again on every scroll change, so it fires only after that much quiet
 * time. mYPosOnDown and mYScrollOnDown are captured on ACTION_DOWN and anchor both the show
 * threshold and the drag mapping; subclasses hook onScrollStarted and onScrollStopped.
 */
package com.dordavio.quicksimplegallery.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import androidx.core.widget.NestedScrollView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.interfaces.OnScrollChangedListener;

public class FastScrollView extends NestedScrollView {
    /**
     * Delays are in milliseconds, as Handler.postDelayed expects.
     */
    private static final int DELAY_HIDE_FAST_SCROLL = 1000;
    private static final int DELAY_PROCESS_TAPS = 200;
    private static final int DELAY_STOP_SCROLL = 200;
    public static final int SCROLL_ANIMATION_TIME = 300;
    protected Context mContext;
    public boolean mUsingFastScroll = false;
    private boolean mFastScrollVisible = false;
    private Handler mHandler = new Handler();
    /**
     * -1 means no touch-down is recorded; the show checks in onScrollChanged and ACTION_MOVE test
     * for it.
     */
    private float mYPosOnDown = -1;
    private float mYScrollOnDown = -1;
    protected boolean mIsScrolling = false;
    protected boolean mMayProcessTaps = true;
    /**
     * Thumb rectangle in content coordinates, already offset by the scroll position.
     */
    protected Rect mCurrentScrollThumbDrawingBounds = new Rect();
    /**
     * The thumb rect widened leftward by half of mScrollBarWidth. It is filled in only while
     * drawing, so before the first draw it is empty and hit tests miss.
     */
    private Rect mCurrentTouchBounds = new Rect();
    private BitmapDrawable mScrollThumbDrawable;
    private BitmapDrawable mScrollThumbPressedDrawable;
    private int mScrollBarHeight = 0;
    private int mScrollBarWidth = 0;
    private OnScrollChangedListener mOnScrollChangedListener = null;
    private int mPercentageVisible = 0;
    Drawable mScrollIndicatorDrawable = null;
    Paint mPaint = new Paint();
    Rect mScrollbarRect = new Rect();
    int mFastScrollerColor = Color.WHITE;
    public Runnable mCancelFastScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides only a visible thumb. Clearing mYScrollOnDown on every run stops a fling that
            // is still moving from showing the thumb again without a new touch.
            if (mFastScrollVisible) {
                animateHideScroller();
            }
            mYScrollOnDown = -1;
            invalidate();
        }
    };
    public Runnable mStoppedScrollingRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only once 200 ms have passed with no scroll change, since each change posts it
            // again.
            mIsScrolling = false;
            onScrollStopped();
        }
    };
    public Runnable mMayProcessTapsRunnable = new Runnable() {
        @Override
        public void run() {
            mMayProcessTaps = true;
        }
    };
    /**
     * Static caches in pixels, computed on first use and shared by all instances; zero means not
     * yet computed.
     */
    public static int SCROLLBAR_WIDTH = 0;
    private static int OFFSET_TO_SHOW_FAST_SCROLL = 0;

    public FastScrollView(final Context context) {
        super(context);
        mContext = context;
        initFastScrollView();
    }

    public FastScrollView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initFastScrollView();
    }

    public FastScrollView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFastScrollView();
    }

    private void showFastScroll() {

        if (getChildCount() == 0) {
            return;
        }

        // Read before setting the flag so the fade-in starts only on the hidden-to-visible change.
        boolean fastScrollWasHidden = !mFastScrollVisible;
        mFastScrollVisible = true;
        setVerticalScrollBarEnabled(false);
        mFastScrollVisible = true;

        if (fastScrollWasHidden) {
            animateShowScroller();
        }
    }

    public void animateHideScroller() {
        // The flag is cleared only when the fade ends, so drawing continues while the alpha falls.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(100, 0);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mFastScrollVisible = false;
                invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPercentageVisible = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setDuration(SCROLL_ANIMATION_TIME);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    public void animateShowScroller() {
        // mFastScrollVisible is already true, set by showFastScroll, so the thumb draws from alpha
        // zero upward.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                invalidate();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPercentageVisible = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setDuration(SCROLL_ANIMATION_TIME);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.start();
    }

    public boolean clickedOnFastScrollThumb(float x, float y) {
        // Converts the view-relative y to content coordinates to match mCurrentTouchBounds; x is
        // compared as is.
        float realY = getScrollY() + y;
        boolean isClicked = mCurrentTouchBounds.contains((int) (x), (int) realY);
        return isClicked;
    }

    public void drawDragHandler(final Canvas canvas) {

        if (mFastScrollVisible) {
            drawFastScroller(canvas);
        }

    }

    public void drawFastScroller(Canvas canvas) {

        if (getChildCount() == 0) return;

        Rect scrollbarRect = getScrollbarRect();
        Rect scrollIndicatorThumbRect = getScrollIndicatorThumbRect();

        canvas.save();

        //draw the scroll bar
        mPaint.setColor(getColorWithOpacity(0x66AAAAAA));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(scrollbarRect, mPaint);

        //start the touch area from the current bounds of the thumb
        mCurrentTouchBounds.set(scrollIndicatorThumbRect);

        //decrease the left bounds by a value so that the touch area is greater
        mCurrentTouchBounds.left = (int) (mCurrentTouchBounds.left - mScrollBarWidth * 0.5f);

        // Thumb colour, faded by the same visibility factor as the bar.
        mPaint.setColor(getColorWithOpacity(mFastScrollerColor));

        RectF drawRectF = new RectF(mCurrentScrollThumbDrawingBounds);
        // Negative insets enlarge the oval by 10dp on each side and 30dp at top and bottom; it is
        // then moved 8dp right and clipped. Example: a 10dp by 70dp thumb becomes an oval spanning
        // 12dp left of the right edge to 8dp past it. The clip keeps only the 12dp by 70dp slice
        // inside the view, a bulge facing left.
        drawRectF.inset(-CommonFunctions.getPixelsFromDip(10), -CommonFunctions.getPixelsFromDip(30));

        canvas.clipRect(mCurrentTouchBounds, Region.Op.INTERSECT);

        drawRectF.offset(CommonFunctions.getPixelsFromDip(8), 0);
        canvas.drawArc(drawRectF, 0, 360, false, mPaint);

        canvas.restore();
    }

    int getColorWithOpacity(int color) {
        int colorAlpha = Color.alpha(color);
        // Scales only the alpha. For 0x66AAAAAA at 50%, alpha 102 becomes 51 while RGB stays 0xAA.
        int alpha = (int) ((float) colorAlpha * mPercentageVisible / 100f);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);
    }

    int getDrawingOffset() {
        return (int) CommonFunctions.getPixelsFromDip(20);
    }

    public int getOffsetToShowFastScroll() {
        // Lazily converts 300dp to pixels.
        if (OFFSET_TO_SHOW_FAST_SCROLL == 0) {
            OFFSET_TO_SHOW_FAST_SCROLL = (int) (CommonFunctions.getPixelsFromDip(300));
        }

        return OFFSET_TO_SHOW_FAST_SCROLL;
    }

    public int getScrollAmount() {
        // Reports zero unless a scroll is in progress; otherwise the distance scrolled since
        // touch-down.
        if (!mIsScrolling)
            return 0;

        return (int) ((getScrollY() - mYScrollOnDown));
    }

    Drawable getScrollIndicator() {
        if (mScrollIndicatorDrawable == null) {
            mScrollIndicatorDrawable = getResources().getDrawable(R.drawable.scroll_indicator);
        }
        return mScrollIndicatorDrawable;
    }

    public Rect getScrollIndicatorThumbRect() {

        if (getChildCount() == 0) return null;

        int viewWidth = getWidth();
        int contentHeight = getChildAt(0).getHeight();
        int viewHeight = getHeight();
        int scrollExtent = contentHeight - viewHeight;

        // Fraction of the scroll range used. The thumb top is that fraction of contentHeight minus
        // thumb height, which keeps the thumb inside the viewport. Example: content 5000, view
        // 1000, thumb 200, scrollY 2000 gives ratio 0.5 and a top of 2400, i.e. 400px down a
        // viewport that spans 2000 to 3000.
        double ratio = getScrollY() / (double) (scrollExtent);
        double heightRatio = (getChildAt(0).getHeight() - mScrollBarHeight);

        int top = (int) (heightRatio * ratio);
        int bottom = top + mScrollBarHeight;

        Rect barRect = getScrollbarRect();

        if (barRect == null) {
            return null;
        }

        mCurrentScrollThumbDrawingBounds.set(barRect.left, top, barRect.right, bottom);
        return mCurrentScrollThumbDrawingBounds;
    }

    public Rect getScrollbarRect() {
        int scrollbarWidth = getScrollbarWidth();
        // Right-aligned strip in content coordinates, from 400px above the visible top to the
        // visible bottom.
        mScrollbarRect.set(getWidth() - scrollbarWidth, getScrollY() - 400, getWidth(), getScrollY() + getHeight());
        return mScrollbarRect;
    }

    public int getScrollbarWidth() {
        if (SCROLLBAR_WIDTH == 0) {
            SCROLLBAR_WIDTH = (int) CommonFunctions.getPixelsFromDip(10);
        }
        return SCROLLBAR_WIDTH;
    }

    public final void initFastScrollView() {

        // The casts require bitmap drawables; SRC_ATOP tints them with the theme colour while
        // keeping their alpha.
        mScrollThumbDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.scrollbar);

        mScrollThumbDrawable.setColorFilter(ThemeManager.getScrollBarColor(getContext()), PorterDuff.Mode.SRC_ATOP);

        mScrollThumbPressedDrawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.scrollbar_pressed);
        mScrollThumbPressedDrawable.setColorFilter(ThemeManager.getScrollBarColor(getContext()), PorterDuff.Mode.SRC_ATOP);

        // Thumb height is used both for the thumb rect and for the drag mapping in ACTION_MOVE;
        // width only widens the touch area.
        mScrollBarHeight = (int) (CommonFunctions.getPixelsFromDip(70));
        mScrollBarWidth = (int) (CommonFunctions.getPixelsFromDip(37));

        // Hides the platform scrollbar so it does not draw beside the custom one.
        setVerticalScrollBarEnabled(false);

    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public boolean isUsingFastScroll() {
        return mUsingFastScroll;
    }

    public boolean mayProcessTaps() {
        return mMayProcessTaps;
    }

    public boolean mayProcessThisEvent(MotionEvent event) {

        // Events pass unless the thumb is visible and the touch lands on it.
        boolean shouldProcessEvent = !mFastScrollVisible || !clickedOnFastScrollThumb((int) event.getX(), (int) event.getY());
        return shouldProcessEvent;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        drawDragHandler(canvas);
        super.onDraw(canvas);
    }

    public void onLongPress(MotionEvent event) {

    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {

        // mIsScrolling is false after the stop runnable has run, so this fires on the first change
        // of each new scroll.
        if (!mIsScrolling) {
            onScrollStarted();
        }

        mIsScrolling = true;
        // Taps stay blocked until scrolling has been quiet for 200 ms.
        mMayProcessTaps = false;

        // Shows the thumb once the content has moved more than 300dp from its position at
        // touch-down, and only if a down was recorded.
        if (Math.abs(getScrollY() - mYScrollOnDown) > getOffsetToShowFastScroll() && mYScrollOnDown != -1) {
            showFastScroll();
        }

        // While the thumb is dragged no hide is scheduled; ACTION_UP schedules it instead.
        if (mUsingFastScroll == false) {
            mHandler.removeCallbacks(mCancelFastScrollRunnable);
            mHandler.postDelayed(mCancelFastScrollRunnable, DELAY_HIDE_FAST_SCROLL);
        }


        mHandler.removeCallbacks(mStoppedScrollingRunnable);
        mHandler.postDelayed(mStoppedScrollingRunnable, DELAY_STOP_SCROLL);

        mHandler.removeCallbacks(mMayProcessTapsRunnable);
        mHandler.postDelayed(mMayProcessTapsRunnable, DELAY_PROCESS_TAPS);

        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }

    }

    public void onScrollStarted() {

    }

    public void onScrollStarted(MotionEvent event) {

    }

    public void onScrollStopped() {
    }

    public void onSingleTapUp(MotionEvent event) {

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Lets NestedScrollView start its own gesture tracking before the fast-scroll
                // state is recorded.
                super.onTouchEvent(event);

                // Keeps the thumb shown while a finger is down.
                mHandler.removeCallbacks(mCancelFastScrollRunnable);
                mYScrollOnDown = getScrollY();
                mYPosOnDown = (int) event.getY();

                // A down on the thumb is consumed and starts drag mode, so the superclass never
                // scrolls by this gesture.
                if (mFastScrollVisible && clickedOnFastScrollThumb((int) event.getX(), (int) event.getY())) {
                    mUsingFastScroll = true;
                    return true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving more than 300dp also reveals the thumb, even before the content
                // scrolls that far.
                if (Math.abs(mYPosOnDown - event.getY()) > getOffsetToShowFastScroll() && mYPosOnDown != -1 && !mFastScrollVisible) {
                    showFastScroll();
                }

                if (mUsingFastScroll && getChildAt(0) != null) {
                    int viewHeight = getHeight() - mScrollBarHeight;
                    // Maps finger travel over the thumb's track to the scroll range. Example:
                    // content 5000, view 1000, thumb 200 gives a track of 800; dragging 400px
                    // yields 0.5 of 4000, so 2000 is added to the starting scroll.
                    int y = (int) ((getChildAt(0).getHeight() - getHeight()) * ((double) (event.getY() - mYPosOnDown) / viewHeight) + mYScrollOnDown);
                    this.scrollTo(getScrollX(), y);
                    return true;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Starts the 1 s hide countdown from the lift and allows taps again at once.
                mHandler.removeCallbacks(mCancelFastScrollRunnable);
                mHandler.postDelayed(mCancelFastScrollRunnable, DELAY_HIDE_FAST_SCROLL);
                mMayProcessTaps = true;

                // Ends drag mode and consumes the lift so the superclass does not act on it.
                if (mUsingFastScroll) {
                    mYPosOnDown = -1;
                    mUsingFastScroll = false;
                    return true;
                }
                break;
            default:
                // Other actions, such as extra pointers going down, go straight to the superclass.
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setFastScrollerColor(int mFastScrollerColor) {
        // Takes effect on the next draw; its alpha is still scaled by the visibility factor.
        this.mFastScrollerColor = mFastScrollerColor;
    }

    public void setMayProcessTaps(boolean enabled) {
        mMayProcessTaps = enabled;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListener = onScrollChangedListener;
    }

}
