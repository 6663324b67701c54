/*
 * onAnimationFinished receives the items that were animated, so the owner can act on each.
 */
package com.dordavio.quicksimplegallery.interfaces;

import java.util.ArrayList;

/**
 * The view that owns a BoxAnimator: it redraws on each frame and learns when all items stopped.
 */
public interface BoxAnimationOwnerInterface {
    void onNewFrame();

    void onAnimationFinished(ArrayList<BoxAnimationInterface> items);
}
