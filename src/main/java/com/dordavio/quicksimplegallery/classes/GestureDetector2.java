/*
 * Forwards each touch event to a platform GestureDetector built with the app's listener, which
 * then receives the detected gestures as callbacks.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The platform GestureDetector behind the app's own listener type, so the list and image views
 * subclass one listener that receives both the gesture and the double-tap callbacks.
 */
public class GestureDetector2 {

    /**
     * Gesture and double-tap callbacks that do nothing until overridden.
     */
    public static class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
    }

    private final GestureDetector mGestureDetector;

    public GestureDetector2(Context context, SimpleOnGestureListener listener) {
        // The platform detector also takes the listener as its double-tap listener.
        mGestureDetector = new GestureDetector(context, listener);
    }

    /**
     * Returns the detector's result; the view must pass every event from ACTION_DOWN on, or the
     * detector cannot recognise taps and scrolls.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
}
