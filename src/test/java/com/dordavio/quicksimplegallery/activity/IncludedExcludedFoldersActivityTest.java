/*
 * Drives the screen that lists included or excluded folders, chosen by the "isIncludedFolders"
 * extra, and checks what each choice leaves in the database and in later folder scans. Excluded
 * folders come from FileFolderPickerActivity, which returns a "path" extra. Included folders come
 * from the system tree picker (ACTION_OPEN_DOCUMENT_TREE), which returns a tree Uri. Each case
 * ends the activity with pause, stop and destroy before it reads the database. The row and tapRow
 * helpers read the shared mainRecyclerView id, so they work both on this screen and on the picker.
 */
package com.dordavio.quicksimplegallery.activity;

import static com.dordavio.quicksimplegallery.activity.MainPreferenceActivityTest.closeSettings;
import static com.dordavio.quicksimplegallery.activity.MainPreferenceActivityTest.openSettings;
import static com.dordavio.quicksimplegallery.activity.MainPreferenceActivityTest.openSubScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.views.BreadcrumbLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncludedExcludedFoldersActivityTest {

    @Test
    public void folderPickedAsExcludedIsSavedAndLeftOutOfTheNextScan() throws Exception {
        Host.setUp();
        // A fresh FolderScannerData so the scan run by the new MainFragmentActivity starts with no
        // folders kept from an earlier case.
        Globals.mFolderScannerData = new FolderScannerData();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("Pictures/Junk/b.jpg", Color.GREEN);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The first scan must finish before settings open, or the folder list checked later could
        // still hold the results of this run.
        Host.runStartedServices();
        ActivityController<MainPreferenceActivity> settings = openSettings(main);
        // Sub-screen 0 holds the "excludedFolders" preference. Clicking it starts
        // IncludedExcludedFoldersActivity, which is built here from the intent the settings
        // activity started.
        openSubScreen(settings.get(), 0).findPreference("excludedFolders").performClick();

        ActivityController<IncludedExcludedFoldersActivity> excluded = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        excluded.get().findViewById(R.id.floatingActionButton).performClick();
        Intent pick = shadowOf(excluded.get()).getNextStartedActivityForResult().intent;
        FileFolderPickerActivity picker = Robolectric.buildActivity(FileFolderPickerActivity.class, pick).setup().get();
        // Each tap descends one level, Pictures then Junk, so the picker's confirm button returns
        // storage/Pictures/Junk.
        tapRow(picker, "Pictures");
        tapRow(picker, "Junk");
        picker.findViewById(R.id.floatingActionButton).performClick();
        shadowOf(excluded.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        excluded.pause().stop().destroy();
        String junk = new File(Host.storage(), "Pictures/Junk").getPath();
        // The excluded folder is stored as an absolute file path. These arguments are the ones the
        // second case also uses to read the excluded list.
        assertEquals(junk, Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, true).get(0).fullPath);

        // After settings close and the started services run again, the folder list must still hold
        // Camera but no longer hold the excluded Junk folder.
        closeSettings(main, settings);
        Host.runStartedServices();
        List<String> shown = new ArrayList<>();
        for (FolderAdapterItem folder : main.getCurrentFragment().getListOfFoldersView().mItems) {
            shown.add(folder.mFolderPath);
        }
        assertTrue(shown.contains(new File(Host.storage(), "DCIM/Camera").getPath()));
        assertFalse(shown.contains(junk));
    }

    @Test
    public void includedFolderComesGrantedFromTheTreePickerAndRowsRemovedFromTheListLeaveTheDatabase() throws Exception {
        Host.setUp();
        // One excluded row is seeded straight into the database, so row 0 of the excluded screen
        // below is the Old folder.
        Globals.mDatabaseWrapper.excludeFolders(new ArrayList<>(List.of(Host.storage() + "/Old")));
        // The flag starts as true, so reading false from the preferences later proves that
        // unchecking the box was written.
        Globals.ignoreFilesStartingWithDot = true;

        ActivityController<IncludedExcludedFoldersActivity> included = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", true)).setup();
        included.get().findViewById(R.id.floatingActionButton).performClick();
        Intent picker = shadowOf(included.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree Uri for "primary:Backup" under the external storage documents provider, as the
        // system picker would return it.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backup");
        shadowOf(included.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        View row = row(included.get(), 0);
        // The row's permission status view turns green for a tree that came back from the picker.
        assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.permissionStatusView).getBackground()).getColor());
        included.pause().stop().destroy();
        // Included folders are stored as the tree Uri string, not as a file path.
        assertEquals(tree.toString(), Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(true, false, true).get(0).fullPath);

        ActivityController<IncludedExcludedFoldersActivity> excluded = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", false)).setup();
        ((CheckBox) excluded.get().findViewById(R.id.ignoreFilesStartingWithDotCheckBox)).setChecked(false);
        row(excluded.get(), 0).findViewById(R.id.menuTextView).performClick();
        // The delete entry of row 0's popup menu removes the seeded Old folder, leaving the
        // excluded list empty once the screen is destroyed.
        Host.clickPopupMenuItem(R.id.deleteMenuItem);
        excluded.pause().stop().destroy();
        assertTrue(Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, true).isEmpty());
        // getBoolean defaults to true here, so false can only come from the unchecked box having
        // been saved to the "preferences" file.
        assertFalse(excluded.get().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("ignoreFilesStartingWithDot", true));
    }

    @Test
    public void includedFolderThatTheMediaStoreLeavesOutIsListedWithItsImagesAfterTheScan() throws Exception {
        Host.setUp();
        Globals.mFolderScannerData = new FolderScannerData();
        Host.writeImage("Private/Scans/a.jpg", Color.RED);
        // A .nomedia file in Private keeps Private/Scans out of the media index, so the folder can
        // only appear because it was included by its tree.
        new File(Host.storage(), "Private/.nomedia").createNewFile();
        ActivityController<IncludedExcludedFoldersActivity> included = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", true)).setup();
        included.get().findViewById(R.id.floatingActionButton).performClick();
        shadowOf(included.get()).receiveResult(shadowOf(included.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Private/Scans")));
        included.pause().stop().destroy();

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        FolderAdapterItem scans = main.getCurrentFragment().getListOfFoldersView().mItems.get(0);
        // The included folder is the first one listed after the scan, named by its last segment
        // and holding a.jpg.
        assertEquals("Scans [a.jpg]", scans.mFolderName + " [" + scans.mImages.get(0).imageName + "]");
    }

    @Test
    public void tappedBreadcrumbOfTheFolderPickerListsItsFolderAndOkReturnsIt() throws Exception {
        Host.setUp();
        // Three nested levels with no images, so the picker lists folders only.
        new File(Host.storage(), "Pictures/Trips/2024").mkdirs();
        ActivityController<IncludedExcludedFoldersActivity> excluded = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", false)).setup();
        excluded.get().findViewById(R.id.floatingActionButton).performClick();
        FileFolderPickerActivity picker = Robolectric.buildActivity(FileFolderPickerActivity.class,
                shadowOf(excluded.get()).getNextStartedActivityForResult().intent).setup().get();
        tapRow(picker, "Pictures");
        tapRow(picker, "Trips");
        tapRow(picker, "2024");
        BreadcrumbLayout breadcrumbs = picker.findViewById(R.id.breadcrumbLayout);
        // Item 1 of the breadcrumb after descending into Pictures/Trips/2024 is the Pictures step.
        assertEquals("Pictures", breadcrumbs.mItems.get(1).mText);
        // Tapping it lists Pictures again, so its first row is Trips. The confirm button then
        // returns Pictures, not the deeper 2024.
        breadcrumbs.mItems.get(1).mTextView.performClick();
        assertEquals("Trips", ((TextView) row(picker, 0).findViewById(R.id.titleTextView)).getText().toString());
        picker.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(new File(Host.storage(), "Pictures").getPath(), shadowOf(picker).getResultIntent().getStringExtra("path"));
    }

    /**
     * Idles the main looper first, so pending adapter and layout work is applied before the child
     * is read. The index counts laid-out children, not adapter positions, and the result is null
     * when fewer children are attached.
     */
    static View row(Activity activity, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) activity.findViewById(R.id.mainRecyclerView)).getChildAt(index);
    }

    /**
     * Looks for the title text among the attached children only and clicks that row's
     * relativeLayout. If no row has that title, it fails with an AssertionError naming the text.
     */
    static void tapRow(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.mainRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) row(activity, i).findViewById(R.id.titleTextView)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.relativeLayout).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
