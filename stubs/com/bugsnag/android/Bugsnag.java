/* Stand-in for the Bugsnag error reporting client: breadcrumbs and reported errors go to the log. */
package com.bugsnag.android;

import android.util.Log;

public final class Bugsnag {
    private static final String TAG = "Bugsnag";

    private Bugsnag() {
    }

    /**
     * Unlike Bugsnag, nothing is kept for later error reports.
     */
    public static void leaveBreadcrumb(String message) {
        Log.i(TAG, "breadcrumb: " + message);
    }

    public static void notify(Throwable exception) {
        Log.e(TAG, "notify", exception);
    }
}
