/*
 * Each item keeps its own animating flag and start time and computes its own box from the elapsed
 * time, so one animator can drive many items.
 */
package com.dordavio.quicksimplegallery.interfaces;

import com.dordavio.quicksimplegallery.classes.BoxAnimator;

/**
 * An item whose box BoxAnimator moves. The value handed to calculateAnimationBox is the time in
 * ms since the animation started.
 */
public interface BoxAnimationInterface {
    boolean isAnimating();

    void setIsAnimating(boolean isAnimating);

    void setAnimationStart(long animationStart);

    /**
     * Returns true while the item still changes, so another frame is needed.
     */
    boolean calculateAnimationBox(BoxAnimator animator, int value);

    void finishAnimation();
}
