/*
 * Four callbacks an animation needs from its view. The animation type is handed over as a
 * Globals.AnimationType.
 */
package com.dordavio.quicksimplegallery.interfaces;

import com.dordavio.quicksimplegallery.Globals;

/**
 * A view whose image matrix an animation drives (FromMatrixToMatrixAnimation): it redraws on each
 * frame and is told when the animation ends.
 */
public interface AnimatedImageView {
    void invalidateView();

    void setAnimationType(Globals.AnimationType animationType);

    void centerOnIndex(int index);

    void onAnimationEnd();
}
