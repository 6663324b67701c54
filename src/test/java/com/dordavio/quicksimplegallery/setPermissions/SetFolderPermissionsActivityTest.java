/*
 * Takes the folder-permission screen through one grant cycle. A file check on a folder without
 * access starts the screen, and a tap on the folder's row opens the platform's tree picker aimed
 * at that folder. The picked tree becomes a persisted uri permission. The settings then open the
 * screen again, where the row's menu releases that permission. The screen shows folders on
 * fragment pages, and row lays out a page's list at a fixed size to find the folder's row by its
 * path text.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.MainPreferenceActivity;
import com.dordavio.quicksimplegallery.activity.MainPreferenceActivityTest;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetFolderPermissionsActivityTest {

    @Test
    public void folderWithoutAccessIsGrantedThroughTheTreePickerListedAsGrantedAndReleased() throws Exception {
        Host.setUp();
        Host.writeImage("Pictures/Trip/a.jpg", Color.RED);
        String folder = new File(Host.storage(), "Pictures/Trip").getPath();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();

        // A file operation in a folder without access (renaming a folder) opens the screen with the folders it needs;
        // turned, it still lists them
        assertTrue(CommonFunctions.checkPermissionsForFolder(folder, main));
        SetFolderPermissionsActivity screen = Robolectric.buildActivity(SetFolderPermissionsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate().get();
        View needRow = row(screen, 0, folder);
        // Red marks a folder still without access, and green a granted one.
        assertEquals(Color.RED, ((ColorDrawable) needRow.findViewById(R.id.statusView).getBackground()).getColor());

        needRow.performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker must open at the folder's own document inside the externalstorage tree for
        // primary:Pictures/Trip, the folder written under Host.storage().
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Trip");
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Pictures/Trip"), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // The picker's result, with the tree uri as its data, is handed back by hand.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals(tree, screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(Color.GREEN, ((ColorDrawable) row(screen, 0, folder).findViewById(R.id.statusView).getBackground()).getColor());
        // Once granted, the folder must also appear on page 1; row throws when it is missing.
        row(screen, 1, folder);

        // The settings list the granted folders only; the row menu releases the grant
        ActivityController<MainPreferenceActivity> settings = MainPreferenceActivityTest.openSettings(main);
        MainPreferenceActivityTest.openSubScreen(settings.get(), 0).findPreference("folderPermissions").performClick();
        SetFolderPermissionsActivity granted = Robolectric.buildActivity(SetFolderPermissionsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        // The row's menu opens a popup whose delete item releases the grant, leaving no persisted
        // permissions and an empty list.
        row(granted, 0, folder).findViewById(R.id.menuTextView).performClick();
        Host.clickPopupMenuItem(R.id.deleteMenuItem);
        assertTrue(granted.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals(0, ((RecyclerView) granted.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.mainRecyclerView)).getAdapter().getItemCount());
    }

    /** The row of the folder on the page of the permission screen, after the page was laid out. */
    static View row(SetFolderPermissionsActivity screen, int page, String folder) {
        // Runs pending main-looper work so the fragments exist, then measures and lays out the
        // list at 1000 x 2000 so its rows are bound as children before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.mainRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (folder.equals(((TextView) row.findViewById(R.id.folderPathTextView)).getText().toString())) {
                return row;
            }
        }
        // Names the folder, the page and the child count when no row matches.
        throw new AssertionError("no row " + folder + " on page " + page + " of " + list.getChildCount());
    }
}
