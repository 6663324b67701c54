/*
 * Drives the main screen through Robolectric as a user would. It pins folders, picks a cover,
 * marks favourites, locks a folder behind a PIN, selects in action mode and makes a folder, and it
 * also refuses and then grants the media permissions. Each test resets Host, writes coloured
 * images into the storage, sets the Globals it relies on, builds the activity and runs the
 * services it started, so the folders are scanned. Checks read the folder list text, the action
 * mode title, Globals, the database wrapper and the count of pixels of a colour in a drawn screen.
 * Globals are static, so some tests set them back at the end for later tests.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityTest {

    @Test
    public void pinnedFoldersComeFirstAPickedCoverShowsAndFavouriteMarksAreKept() throws Exception {
        Host.setUp();
        // These settings fix the folder order and recycle bin visibility the asserts below rely
        // on.
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        Globals.recycleBinVisibility = 3;
        File older = Host.writeImage("DCIM/Camera/b.jpg", Color.BLUE);
        // b.jpg is made 60000 ms older than a.jpg; the default cover of Camera then shows red, and
        // picking blue b.jpg shows as a colour change.
        older.setLastModified(older.lastModified() - 60000);
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/c.jpg", Color.GREEN);
        String camera = Host.storage() + "/DCIM/Camera";
        String trip = Host.storage() + "/Pictures/Trip";

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");
        // true is a long press that selects the folder for the menu item after it; false is a
        // plain tap.
        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.pinFolderMenuItem);
        // Each entry is a name and its image count. Pinning puts Trip, with 1 image, ahead of
        // Camera, which comes first once it is unpinned.
        assertEquals("[Trip 1, Camera 2]", FoldersFragmentTest.folders(tab));
        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.unpinFolderMenuItem);
        assertEquals("[Camera 2, Trip 1]", FoldersFragmentTest.folders(tab));
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.pinFolderMenuItem);
        // Reloaded from the database, so the check reads what was saved and not only the list in
        // memory.
        Globals.mDatabaseWrapper.reloadPinnedFolders();
        assertEquals("[" + camera + "]", Globals.mPinnedFolders.toString());

        // the cover is picked with the main screen in picking mode
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.RED) > 1000);
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.selectCoverImage);
        // Choosing a cover starts an activity for result; its intent is replayed into a second
        // main screen that acts as the picker.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        MainFragmentActivity picker = Robolectric.buildActivity(MainFragmentActivity.class, pick).setup().get();
        BaseFragment pickerTab = FoldersFragmentTest.showTab(picker, "Folders");
        // A plain tap opens the folder in the picker, and the next one picks b.jpg, which sets the
        // picker's result.
        Host.touchItem(pickerTab.getListOfFoldersView(), camera, false);
        Host.touchItem(pickerTab.getListOfImagesView(), camera + "/b.jpg", false);
        // Hands the picker's result to the first screen, as the system does when a started
        // activity finishes.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Bitmap screen = Host.drawScreen(activity);
        assertTrue(Host.pixels(screen, Color.BLUE) > 1000);
        // No red left: the blue cover fully replaces the default one in the drawing.
        assertEquals(0, Host.pixels(screen, Color.RED));
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.setDefaultCoverImage);
        // The default cover brings back red a.jpg.
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.RED) > 1000);

        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.setFolderFavoriteMenuItem);
        Host.touchItem(tab.getListOfFoldersView(), camera, false);
        Host.touchItem(tab.getListOfImagesView(), camera + "/a.jpg", true);
        // The long press on a.jpg selects it for the image favourite toggle; Trip was marked
        // through the folder menu item.
        activity.onOptionsItemSelectedInternal(R.id.toggleImageFavoriteMenuItem);
        assertEquals("[" + trip + "]", Globals.mDatabaseWrapper.loadFavoriteFolders().toString());
        assertEquals("[" + camera + "/a.jpg]", Globals.mDatabaseWrapper.loadFavoriteImages().toString());
        // the favourites tab finds them on a thread of its own
        ListOfFoldersAndImagesView favourites = FoldersFragmentTest.showTab(activity, "Favourites").getView().findViewById(R.id.listOfImagesAndFoldersView);
        // Polls up to 500 times, 10 ms apart, about five seconds in all. It idles the main looper
        // each time, so work posted from the tab's thread reaches the view.
        for (int wait = 0; wait < 500 && favourites.mImages.isEmpty(); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(trip, favourites.mFolders.get(0).mFolderPath);
        assertEquals(camera + "/a.jpg", favourites.mImages.get(0).imagePath);
    }

    /** Types the PIN on the keypad of the PIN dialog the screen shows. */
    static void enterPin(MainFragmentActivity activity, String pin) {
        // Idles first so the dialog the last action showed is attached before it is looked up by
        // its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
        ViewGroup keys = dialog.getDialog().findViewById(R.id.pinLockView);
        for (char digit : pin.toCharArray()) {
            // Each digit is matched against the label of every key, and only the key whose text
            // equals the digit is clicked. Every child of the keypad must be a TextView, or the
            // cast fails.
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((TextView) keys.getChildAt(i)).getText().toString().equals(String.valueOf(digit))) {
                    keys.getChildAt(i).performClick();
                }
            }
        }
        // Idles again so the dialog handles the typed PIN before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** A window narrower than one 120dp column (split screen) shows the images in one column and keeps the automatic count. */
    @Test
    public void aWindowNarrowerThanOneColumnShowsOneColumn() throws Exception {
        Host.setUp();
        // A 100dp width is narrower than the one 120dp column.
        RuntimeEnvironment.setQualifiers("w100dp-h500dp");
        String image = Host.writeImage("DCIM/Camera/a.jpg", Color.RED).getPath();
        MainFragmentActivity activity = Host.openFolder(null, "DCIM/Camera");
        // The image is still listed, so one column is laid out rather than none.
        assertEquals(image, ((ImageAdapterItem) activity.getCurrentFragment().getListOfImagesView().getItems().get(0)).imagePath);
        // -1 stays as the stored portrait column count; the narrow window does not overwrite it.
        assertEquals(-1, Globals.mNumberOfImagesGridColumnsPortrait);
    }

    @Test
    public void aLockedFolderShowsLockedAndOpensOrUnlocksOnlyWithThePin() throws Exception {
        Host.setUp();
        Globals.usePinPatternProtection = true;
        Globals.isUsingPin = true;
        // PIN protection is on with 1234 as the PIN, so the lock dialog below expects these
        // digits.
        Globals.currentProtectionString = "1234";
        Host.writeImage("Pictures/Trip/c.jpg", Color.GREEN);
        String trip = Host.storage() + "/Pictures/Trip";
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");

        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.lockFolderMenuItem);
        assertEquals("[" + trip + "]", Globals.mLockedFolders.toString());
        // No green at all: the locked folder's image isn't drawn in the folder list.
        assertEquals(0, Host.pixels(Host.drawScreen(activity), Color.GREEN));
        Host.touchItem(tab.getListOfFoldersView(), trip, false);
        // A wrong PIN leaves the tab on the folder list instead of the folder's images.
        enterPin(activity, "1111");
        assertFalse(tab.mIsListOfImages);
        enterPin(activity, "1234");
        assertEquals("[c.jpg]", FoldersFragmentTest.names(tab.getListOfImages()));

        // Back returns from the images to the folder list for the next long press.
        activity.onBackPressed();
        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.unlockFolderMenuItem);
        // Unlocking also asks for the PIN, so the folder stays locked until the PIN is entered.
        assertEquals("[" + trip + "]", Globals.mLockedFolders.toString());
        enterPin(activity, "1234");
        Globals.mDatabaseWrapper.reloadLockedFolders();
        assertEquals("[]", Globals.mLockedFolders.toString());
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.GREEN) > 1000);
        // Switched off again because Globals outlive this test.
        Globals.usePinPatternProtection = false;
    }

    @Test
    public void longPressesSelectTheActionModeCountsSelectAllTakesAllAndTheActionsGetTheSelection() throws Exception {
        Host.setUp();
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        // Turns the recycle bin on for the count check below.
        Globals.useRecycleBin = true;
        Globals.recycleBinVisibility = 1;
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/c.jpg", Color.RED);
        String camera = Host.storage() + "/DCIM/Camera";
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");

        // the recycle bin is no folder to select
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        // The title reads selected/total: one folder of the two.
        assertEquals("1/2", activity.mActionMode.getTitle());
        Host.touchItem(tab.getListOfFoldersView(), Host.storage() + "/Pictures/Trip", false);
        assertEquals("2/2", activity.mActionMode.getTitle());
        // Tapping a selected folder during action mode unselects it.
        Host.touchItem(tab.getListOfFoldersView(), camera, false);
        assertEquals("1/2", activity.mActionMode.getTitle());
        activity.onOptionsItemSelectedInternal(android.R.id.selectAll);
        assertEquals("2/2", activity.mActionMode.getTitle());
        // Back ends the action mode and clears the field.
        activity.onBackPressed();
        assertEquals(null, activity.mActionMode);

        Host.touchItem(tab.getListOfFoldersView(), camera, false);
        // A long press on an image starts a new action mode over the two images of Camera.
        Host.touchItem(tab.getListOfImagesView(), camera + "/b.jpg", true);
        assertEquals("1/2", activity.mActionMode.getTitle());
        activity.onOptionsItemSelectedInternal(android.R.id.selectAll);
        assertEquals("2/2", activity.mActionMode.getTitle());
        activity.onOptionsItemSelectedInternal(R.id.copyImagesToMenuItem);
        Intent pickFolder = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PickCopyFolderActivity.class.getName(), pickFolder.getComponent().getClassName());
        // isCopy true asks PickCopyFolderActivity for a copy target.
        assertTrue(pickFolder.getBooleanExtra("isCopy", false));
        activity.onOptionsItemSelectedInternal(R.id.shareImagesMenuItem);
        // Starting the copy leaves the selection in place, so share still sends both images.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Set back to the value the other tests use.
        Globals.recycleBinVisibility = 3;
    }

    @Test
    public void withoutTheStoragePermissionTheScreenAsksAgainUntilGrantedAndThenScans() throws Exception {
        Host.setUp();
        // Both media permissions are denied, so the screen must ask for them when it starts.
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(media);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen asks with request code 13; each repeat and the answers below use the same
        // code.
        assertEquals(13, request.requestCode);
        assertEquals(Arrays.asList(media), Arrays.asList(request.requestedPermissions));

        // refused: an explanation, then the question again
        activity.onRequestPermissionsResult(13, media, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new request object shows that a second question was actually asked.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The image is written only now, so finding Camera with 1 image proves the scan ran after
        // the grant.
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(media);
        activity.onRequestPermissionsResult(13, media, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.runStartedServices();
        assertEquals("[Camera 1]", FoldersFragmentTest.folders(FoldersFragmentTest.showTab(activity, "Folders")));
        // The grant is also recorded in the app's preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("receivedPermissionAtLeastOnce", false));
    }

    @Test
    public void aNewFolderIsMadeInTheStorageAndListedFirstAndTheCameraAppIsAskedFor() throws Exception {
        Host.setUp();
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        Globals.recycleBinVisibility = 3;
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");

        activity.onOptionsItemSelectedInternal(R.id.newFolderMenuItem);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText("Holiday");
        // The positive button makes the folder from the typed name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runStartedServices();
        assertTrue(new File(Host.storage(), "Holiday").isDirectory());
        // The new empty folder, with 0 images, is listed ahead of Camera.
        assertEquals("[Holiday 0, Camera 1]", FoldersFragmentTest.folders(tab));

        activity.onOptionsItemSelectedInternal(R.id.cameraMenuItem);
        // The camera item starts the still image camera action.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
