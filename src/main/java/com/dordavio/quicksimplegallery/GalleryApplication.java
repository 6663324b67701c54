/*
 * Starts the app's shared state once per process, in an order the later steps rely on. The
 * application context comes first, since the preference loaders and the database read through it.
 * Then come the three preference sets, the database wrapper with its locked and pinned lists, and
 * the thumbnail, tab and cover managers. A first start stamps firstRunDate and saves it, and the
 * last step may start the recycle bin cleaner.
 */
package com.dordavio.quicksimplegallery;

import android.app.Application;
import android.content.Intent;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CoverImageManager;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.classes.ThumbnailsManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseWrapper;
import com.dordavio.quicksimplegallery.services.RecycleBinCleanerService;

import java.util.concurrent.TimeUnit;

/**
 * Sets Globals going before any screen, service or provider call uses it.
 */
public class GalleryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Everything below reads preferences, resources or files through this context.
        Globals.mApplicationContext = getApplicationContext();

        CommonFunctions.loadPreferences();
        CommonFunctions.loadDefaultSharedPreferences();
        CommonFunctions.loadDontAskAgainPreferences();
        // firstRunDate is 0 only while no saved value has replaced the default, so the stamp is
        // taken and saved once, on the first start.
        if (Globals.firstRunDate == 0) {
            Globals.firstRunDate = System.currentTimeMillis();
            PreferencesManager.saveFirstRunDateToPreferences(this);
        }

        // A null path opens the database at Globals.getFullDBPath. The locked and pinned folder
        // lists are read from it once here and kept in step by the code that changes them.
        Globals.mDatabaseWrapper = new DatabaseWrapper(null);
        Globals.mDatabaseWrapper.reloadLockedFolders();
        Globals.mDatabaseWrapper.reloadPinnedFolders();

        Globals.mThumbnailsManager = new ThumbnailsManager();
        Globals.mTabsNavigationManager = TabsNavigationManager.getInstance();
        Globals.mCoverImageManager = new CoverImageManager();

        cleanRecycleBinIfDue();
    }

    /**
     * Items older than the retention period leave the recycle bin at most once a day.
     */
    void cleanRecycleBinIfDue() {
        // A retention of 0 or less keeps items for good, so nothing starts. Otherwise a clear runs
        // once 86,400,000 ms have passed: a last clear 20 hours ago gives 72,000,000 and returns,
        // while a last clear of 0 is due at once.
        if (Globals.recycleBinRetentionPeriod <= 0 || System.currentTimeMillis() - Globals.lastRecycleBinClearDate < TimeUnit.DAYS.toMillis(1))
            return;

        // The system may refuse to start a service while the app is in the background; the next
        // start tries again.
        try {
            startService(new Intent(this, RecycleBinCleanerService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
