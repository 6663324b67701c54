/*
 * A ViewPager whose swiping can be switched off entirely and vetoed per gesture by a callback, and
 * which can optionally size its height to its tallest child. setPagingEnabled is the master switch
 * read by both touch methods. The AllowPagingProcessor is asked on each intercepted move, and its
 * answer is held in mIsPagingAllowed until the finger lifts. Selecting a page requests a new
 * layout, so onMeasure runs again after each page change.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager
{
    /**
     * Callback consulted on each ACTION_MOVE that onInterceptTouchEvent sees; its latest answer
     * applies until ACTION_UP.
     */
    public interface  AllowPagingProcessor
    {
        boolean allowPaging(MotionEvent ev);
    }
    private AllowPagingProcessor mAllowPagingProcessor;
    /**
     * Off by default, so a new pager neither intercepts nor handles swipes until
     * setPagingEnabled(true) is called.
     */
    private boolean mIsPagingEnabled = false;
    /**
     * Tri-state: null means no verdict yet in this gesture and counts as allowed, false blocks
     * paging, true allows it.
     */
    private Boolean mIsPagingAllowed = null;
    private boolean mWrapToBiggestChild = false;

    public MyViewPager(Context context)
    {
        super(context);
        initPageChangeListener();
    }

    public MyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPageChangeListener();
    }

    private void initPageChangeListener() {

        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Masking drops the pointer-index bits, so multi-touch variants compare equal to the plain
        // action constants.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        boolean willProcessSwipe = true;
        // When going up, reset the paging permission.
        if(action == MotionEvent.ACTION_UP)
            mIsPagingAllowed = null;
        if(action == MotionEvent.ACTION_MOVE && mAllowPagingProcessor != null)
        {
            mIsPagingAllowed = mAllowPagingProcessor.allowPaging(ev);
        }

        // Paging needs the master switch on and no false verdict from the processor.
        if(mIsPagingEnabled == false)
            willProcessSwipe = false;
        else if(mIsPagingAllowed != null && mIsPagingAllowed == false)
        {
            willProcessSwipe = false;
        }
        // NOTE: if we want the touch event to be processed by the other components we return false.
        try
        {
            if(willProcessSwipe)
            {
                return super.onInterceptTouchEvent(ev);
            }
            else
            {
                if(willProcessSwipe && super.onInterceptTouchEvent(ev))
                    return true;
            }
        }
        catch (Exception e)
        {
            // An exception from ViewPager's own interception is only logged, and the event falls
            // through to return false, leaving it for the children.
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrapping off, ViewPager's normal measurement is used unchanged.
        if(mWrapToBiggestChild == false)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            int height = 0;
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each child is measured with an unspecified height so it reports its natural
                // height; children of 300 and 450 px give 450, which becomes an EXACTLY spec for
                // the pager.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) height = h;
            }
            // With no children, or all of height 0, the incoming height spec is kept.
            if (height != 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // With no pages there is nothing to drag, so the event is declined.
        if(this.getChildCount() == 0)
            return false;

        // ViewPager handles the drag only when paging is enabled; otherwise false lets the touch
        // pass on.
        if(mIsPagingEnabled == true)
            return super.onTouchEvent(ev);
        else if(mIsPagingEnabled == true && super.onTouchEvent(ev) == true)    // be careful when optimizing code. May produce side effects.
            return true;

        return false;
    }

    public void setAllowPagingProcessor(AllowPagingProcessor allowPagingProcessor)
    {
        mAllowPagingProcessor = allowPagingProcessor;
    }
    public void setPagingEnabled(boolean enabled)
    {
        mIsPagingEnabled = enabled;
    }

    public void setWrapToBiggestChild(boolean wrap)
    {
        mWrapToBiggestChild = wrap;
    }
}
