/*
 * Drives a set of item animations from one ValueAnimator whose value runs from 0 to the requested
 * duration in milliseconds. When the animator starts, every item is marked animating with start 0.
 * On each frame, each animating item recomputes its box from the current value and the owner gets
 * onNewFrame. When the animator ends, every item is finished and the owner receives the list;
 * stopAnimator blocks further frame work, ends the animator and finishes the items. Each pass over
 * the items locks on the list, so other code synchronizing on that list cannot change it mid-pass.
 */
package com.dordavio.quicksimplegallery.classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.dordavio.quicksimplegallery.interfaces.BoxAnimationInterface;
import com.dordavio.quicksimplegallery.interfaces.BoxAnimationOwnerInterface;

import java.util.ArrayList;

public class BoxAnimator implements ValueAnimator.AnimatorUpdateListener {

    static final long FRAME_SPEED = 10;
    boolean mIsAnimating;
    ValueAnimator mValueAnimator;
    BoxAnimationOwnerInterface mAnimatorInterface;
    /**
     * Static counter bumped by each constructor; mCurrentBoxAnimator, also static, holds the
     * number of the newest BoxAnimator.
     */
    public static int mStaticBoxAnimator;
    public static int mCurrentBoxAnimator;
    ArrayList<BoxAnimationInterface> mItems = new ArrayList<>();

    boolean mForceStop = false;

    public Interpolator mCheckMarkIncreaseInterpolator;
    public Interpolator mCheckMarkDecreaseInterpolator;
    public Interpolator mInterpolator;

    public BoxAnimator(BoxAnimationOwnerInterface animatorInterface,
                       ArrayList<BoxAnimationInterface> items){
        mAnimatorInterface = animatorInterface;
        mItems = items;
        mCurrentBoxAnimator = ++mStaticBoxAnimator;
    }
    /**
     * Cast through the raw type: the same list object is returned, not a copy.
     */
    public static ArrayList<BoxAnimationInterface> convertToBoxAnimationInterface(
            ArrayList<ImageAdapterItem> items)
    {
        return (ArrayList<BoxAnimationInterface>)(ArrayList)items;
    }

    /**
     * Returns true if any item's calculateAnimationBox returned true; items not animating are
     * skipped.
     */
    private boolean recalculateItems(int value) {

        boolean ret = false;

        long currentTime = System.currentTimeMillis();
        if (mItems == null)
            return false;
        synchronized (mItems) {
            int numItems = mItems.size();
            for (int i = 0; i < numItems; i++) {
                BoxAnimationInterface item = mItems.get(i);

                if (item.isAnimating()) {
                    if (item.calculateAnimationBox(this, value))
                        ret = true;
                }
            }
        }
        return ret;
    }

    public void finishAnimationForAllItems()
    {
        if (mItems != null) {
            synchronized (mItems) {
                int numItems = mItems.size();
                for (int i = 0; i < numItems; i++) {
                    mItems.get(i).finishAnimation();
                }
            }
        }
        mIsAnimating = false;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Set by stopAnimator, so frames delivered after a forced stop do nothing.
        if (mForceStop)
            return;
        recalculateItems((int)animation.getAnimatedValue());

        if (mAnimatorInterface != null)
            mAnimatorInterface.onNewFrame();
    }

    public void setAnimationStartToAllItems()
    {
        mIsAnimating = true;
        long currentTime = System.currentTimeMillis();
        if (mItems != null) {
            synchronized (mItems) {
                int numItems = mItems.size();
                for (int i = 0; i < numItems; i++) {
                    BoxAnimationInterface item = mItems.get(i);
                    item.setAnimationStart(0L);
                    item.setIsAnimating(true);
                }
            }
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    /**
     * mInterpolator gets a default only when none was set, and it is stored here rather than
     * installed on the ValueAnimator. The check-mark interpolators are recreated on each call.
     * Example: startAnimation(300) runs values from 0 to 300 over 300 ms.
     */
    public void startAnimation(int animationTime) {
        if (mInterpolator == null)
            mInterpolator = new AccelerateDecelerateInterpolator();
        mCheckMarkIncreaseInterpolator = new OvershootInterpolator();
        mCheckMarkDecreaseInterpolator = new AnticipateInterpolator();
        mValueAnimator = ValueAnimator.ofInt(0, animationTime);
        mValueAnimator.addUpdateListener(this);
        mValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setAnimationStartToAllItems();
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                finishAnimationForAllItems();
                if (mAnimatorInterface != null)
                    mAnimatorInterface.onAnimationFinished(mItems);
            }
        });
        mValueAnimator.setDuration(animationTime);
        mValueAnimator.start();
    }

    /**
     * If the animator is running, end() jumps it to its final value and reaches onAnimationEnd.
     * The items are then finished again directly, which also covers the case with no animator.
     */
    public void stopAnimator() {
        mForceStop = true;
        if (mValueAnimator != null)
            mValueAnimator.end();
        finishAnimationForAllItems();
    }
}
