/*
 * Turns the sensor angles that OrientationEventListener delivers after enable() into four
 * orientations and reports only changes. onOrientationChanged buckets each angle and compares the
 * bucket with the last one, kept in mScreenOrientation. getCurrentScreenOrientation is separate
 * and static: it reads the display's current rotation to give a value to lock the screen with.
 */
package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows how the device is held, from the orientation sensor, and tells the listener each time
 * it turns to another of the four screen orientations. Start it with enable().
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        PORTRAIT, REVERSED_PORTRAIT, LANDSCAPE, REVERSED_LANDSCAPE
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private final OrientationListener mListener;
    /**
     * Stays null until the first known angle, so that reading is always reported.
     */
    private ScreenOrientation mScreenOrientation = null;

    /**
     * rate is a SensorManager.SENSOR_DELAY_* value.
     */
    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        mListener = listener;
    }

    /**
     * degrees is how far the device is turned clockwise from its natural (portrait) position;
     * each orientation covers the 90 degrees around its angle.
     */
    @Override
    public void onOrientationChanged(int degrees) {
        // An unknown angle, as when the device lies flat, keeps the last orientation.
        if (degrees == ORIENTATION_UNKNOWN)
            return;

        ScreenOrientation screenOrientation;
        // For example, 30 gives PORTRAIT, 100 REVERSED_LANDSCAPE, 200 REVERSED_PORTRAIT and 300
        // LANDSCAPE; 45 already counts as REVERSED_LANDSCAPE and 315 as PORTRAIT.
        if (degrees >= 315 || degrees < 45)
            screenOrientation = ScreenOrientation.PORTRAIT;
        else if (degrees < 135)
            screenOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        else if (degrees < 225)
            screenOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        else
            screenOrientation = ScreenOrientation.LANDSCAPE;

        if (screenOrientation != mScreenOrientation) {
            mScreenOrientation = screenOrientation;
            if (mListener != null)
                mListener.onOrientationChange(screenOrientation);
        }
    }

    /**
     * The ActivityInfo.SCREEN_ORIENTATION_* value that keeps the screen as it is shown now.
     */
    public static int getCurrentScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Rotation alone cannot tell, since a device's natural position may be landscape:
        // landscape with ROTATION_270 gives REVERSE_LANDSCAPE, and portrait with ROTATION_180
        // gives REVERSE_PORTRAIT.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
    }
}
