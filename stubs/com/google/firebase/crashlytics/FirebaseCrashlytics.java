/* Stand-in for Firebase Crashlytics: custom keys go to the log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * Unlike Crashlytics, nothing is attached to crash reports.
     */
    public void setCustomKey(String key, int value) {
        Log.i("Crashlytics", key + " = " + value);
    }
}
