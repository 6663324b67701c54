package com.dordavio.quicksimplegallery.activity;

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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class IncludedExcludedFoldersActivityTest {

    @Test
    public void folderPickedAsExcludedIsSavedAndLeftOutOfTheNextScan() throws Exception {
        Host.setUp();
        MainPreferenceActivityTest.mountStorage();
        Globals.mFolderScannerData = new FolderScannerData();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("Pictures/Junk/b.jpg", Color.GREEN);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();

        main.onOptionsItemSelectedInternal(R.id.settingsMenuItem);
        Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MainPreferenceActivity> settings = Robolectric.buildActivity(MainPreferenceActivity.class, settingsIntent).setup();
        PreferenceFragmentCompat general = MainPreferenceActivityTest.openSubScreen(settings.get(), 0);
        general.findPreference("excludedFolders").performClick();

        ActivityController<IncludedExcludedFoldersActivity> excluded = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        excluded.get().findViewById(R.id.floatingActionButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(excluded.get()).getNextStartedActivityForResult();

        ActivityController<FileFolderPickerActivity> picker = Robolectric.buildActivity(FileFolderPickerActivity.class, pick.intent).setup();
        tapRow(picker.get(), "Pictures");
        tapRow(picker.get(), "Junk");
        picker.get().findViewById(R.id.floatingActionButton).performClick();
        shadowOf(excluded.get()).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        excluded.pause().stop().destroy();

        assertEquals(new java.io.File(Host.storage(), "Pictures/Junk").getPath(),
                Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, true).get(0).fullPath);

        settings.pause().stop().destroy();
        shadowOf(main).receiveResult(settingsIntent, shadowOf(settings.get()).getResultCode(), null);
        Host.runStartedServices();
        Map<String, Integer> shown = new TreeMap<>();
        for (FolderAdapterItem folder : main.getCurrentFragment().getListOfFoldersView().mItems) {
            if (!folder.mIsRecycleBin) {
                shown.put(folder.mFolderPath.substring(Host.storage().getPath().length()), folder.getNumMedia());
            }
        }
        assertEquals("{/DCIM/Camera=1}", shown.toString());
    }

    @Test
    public void includedFolderComesGrantedFromTheTreePickerAndRowsRemovedFromTheListLeaveTheDatabase() throws Exception {
        Host.setUp();
        MainPreferenceActivityTest.mountStorage();
        Globals.mDatabaseWrapper.excludeFolders(new ArrayList<>(List.of(Host.storage() + "/Old")));
        Globals.ignoreFilesStartingWithDot = true;

        ActivityController<IncludedExcludedFoldersActivity> included = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", true)).setup();
        included.get().findViewById(R.id.floatingActionButton).performClick();
        Intent picker = shadowOf(included.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Backup");
        shadowOf(included.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((RecyclerView) included.get().findViewById(R.id.mainRecyclerView)).getChildAt(0);
        assertEquals(Color.GREEN, ((ColorDrawable) row.findViewById(R.id.permissionStatusView).getBackground()).getColor());
        included.pause().stop().destroy();
        assertEquals(tree.toString(), Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(true, false, true).get(0).fullPath);

        ActivityController<IncludedExcludedFoldersActivity> excluded = Robolectric.buildActivity(IncludedExcludedFoldersActivity.class,
                new Intent().putExtra("isIncludedFolders", false)).setup();
        ((CheckBox) excluded.get().findViewById(R.id.ignoreFilesStartingWithDotCheckBox)).setChecked(false);
        RecyclerView list = excluded.get().findViewById(R.id.mainRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.menuTextView).performClick();
        Host.clickPopupMenuItem(R.id.deleteMenuItem);
        excluded.pause().stop().destroy();
        assertTrue(Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(false, true, true).isEmpty());
        assertFalse(excluded.get().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("ignoreFilesStartingWithDot", true));
    }

    static void tapRow(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.mainRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.titleTextView);
            if (title != null && text.equals(title.getText().toString())) {
                row.findViewById(R.id.relativeLayout).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " of " + list.getChildCount());
    }
}
