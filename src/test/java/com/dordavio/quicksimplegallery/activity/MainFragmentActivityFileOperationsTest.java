/*
 * Drives the file operations of MainFragmentActivity's menus and action mode against real files in
 * Host storage: rotate, rename, copy and move, delete with and without the recycle bin, batch
 * rename, and hiding folders with .nomedia. Each case calls start(), then opens a folder and
 * selects images through the helpers at the end, which all act on mActivity. An operation that
 * needs folder access either finds a grant kept by takeTree or starts a request, which grantTree
 * or a permissions screen answers. Host.runStartedServices finishes the work, and then the files,
 * the database and the latest toast are checked. idle() drains the main looper between steps so
 * posted UI work is applied.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;
import com.dordavio.quicksimplegallery.fragments.PinPatternDialogFragment;
import com.dordavio.quicksimplegallery.setPermissions.SetFolderPermissionsActivity;
import com.dordavio.quicksimplegallery.viewHolders.PickBatchRenameItemViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The file operations of the grids' menus and action mode, on files in the device storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityFileOperationsTest {
    /**
     * Authority of the external storage documents provider. Tree Uris are built from it with
     * "primary:" plus a path relative to storage.
     */
    static final String DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * Set by start() and used by every non-static helper, so start() must run first in each case.
     */
    MainFragmentActivity mActivity;

    @Test
    public void rotateTurnsAJpegByItsExifOrientationAndAPngOrWebpByItsPixelsAndDropsTheThumbnails() throws Exception {
        File jpeg = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File png = Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        File webp = Host.writeImage("DCIM/Camera/c.webp", Color.BLUE);
        start();
        // A cached thumbnail for the JPEG is stored before the rotate, so the getBitmap check
        // below shows that rotating drops it.
        Globals.mDatabaseWrapper.insertOrReplaceThumbnail(jpeg.getPath(), BitmapFactory.decodeFile(jpeg.getPath()));
        select(openFolder("DCIM/Camera"), "a.jpg", "b.png", "c.webp");

        // Without a grant for the folder the user is sent to grant it, and then repeats the item.
        mActivity.onOptionsItemSelectedInternal(R.id.rotate90Clockwise);
        // With no grant for the folder, the first attempt starts SetFolderPermissionsActivity.
        // takeTree then keeps a grant and the same item is repeated.
        assertEquals(SetFolderPermissionsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        takeTree("DCIM/Camera");
        mActivity.onOptionsItemSelectedInternal(R.id.rotate90Clockwise);
        idle();
        // The long-task progress is set while the rotate waits for its services and is cleared
        // once they have run.
        assertTrue(mActivity.getLongTaskProgress() != null);
        Host.runStartedServices();

        // The JPEG is turned only through its EXIF tag, now ORIENTATION_ROTATE_90. The PNG and
        // WebP pixels are turned: images written 40 wide (the width checked in the recycle bin
        // case) come back as 30x40, so they were 40x30 before.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(jpeg.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("30x40 30x40", size(png) + " " + size(webp));
        assertTrue(Color.blue(BitmapFactory.decodeFile(webp.getPath()).getPixel(15, 20)) > 0xfc); // not re-encoded at quality 0
        // The folder holds exactly the three originals, so the rotate leaves no extra files beside
        // them.
        assertEquals("[a.jpg, b.png, c.webp]", sorted(jpeg.getParentFile()));
        // A null first element from getBitmap means the JPEG's cached thumbnail is gone.
        assertEquals(null, Globals.mDatabaseWrapper.getBitmap(jpeg.getPath(), Globals.mThumbnailsManager, 1)[0]);
        assertEquals(null, mActivity.getLongTaskProgress());

        select(mActivity.getCurrentFragment(), "a.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.rotate90CounterClockwise);
        Host.runStartedServices();
        // Turning counter-clockwise after clockwise brings the EXIF tag back to
        // ORIENTATION_NORMAL.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(jpeg.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void renameImageAndFolderRefusesATakenName() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.jpg", Color.GREEN);
        start();
        BaseFragment fragment = openFolder("DCIM/Camera");

        select(fragment, "a.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.renameImageMenuItem);
        assertEquals(SetFolderPermissionsActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        takeTree("DCIM/Camera");
        mActivity.onOptionsItemSelectedInternal(R.id.renameImageMenuItem);
        // The rename dialog is a framework (android.app) DialogFragment tagged "renameDialog". A
        // taken name gives the file-exists toast, and platformDialog finds the tagged dialog again
        // for the second name.
        typeAndConfirm(platformDialog("renameDialog"), "b.jpg");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.renaming_errorFileAlreadyExists), ShadowToast.getTextOfLatestToast());
        typeAndConfirm(platformDialog("renameDialog"), "c.jpg");
        assertEquals("[b.jpg, c.jpg]", sorted(a.getParentFile()));

        mActivity.cancelActionMode();
        // Leaving action mode and going back to the folder list. DCIM, the parent of Camera, is
        // then granted because the folder itself is renamed.
        fragment.processClickOnHomeArrow();
        takeTree("DCIM");
        mActivity.switchToFolderMultiSelect();
        mActivity.processSingleTapUpOnFolder(folder("DCIM/Camera"));
        mActivity.onOptionsItemSelectedInternal(R.id.renameFolderMenuItem);
        // An empty name is refused with the toast "Please input value" and the folder is left as
        // it is.
        typeAndConfirm(platformDialog("renameFolder"), "");
        assertEquals("Please input value", ShadowToast.getTextOfLatestToast());
        typeAndConfirm(platformDialog("renameFolder"), "Trip");
        // After the rename, DCIM/Trip holds both files from Camera, including c.jpg from the image
        // rename above.
        assertEquals("[b.jpg, c.jpg]", sorted(new File(Host.storage(), "DCIM/Trip")));
    }

    @Test
    public void copyAndMoveToAPickedFolderKeepTheModificationTimes() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File b = Host.writeImage("DCIM/Camera/b.jpg", Color.GREEN);
        // Each file gets its own modification time in milliseconds, so each copy and move can be
        // checked for keeping its source's value.
        a.setLastModified(1500000000000L);
        b.setLastModified(1600000000000L);
        new File(Host.storage(), "Pictures/Trip").mkdirs();
        start();
        BaseFragment fragment = openFolder("DCIM/Camera");

        select(fragment, "a.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.copyImagesToMenuItem);
        pickFolder("Pictures", "Trip");
        // The "customizable_dialog" confirmation is accepted, and then the tree request that
        // follows is answered for the destination Pictures/Trip.
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        grantTree("Pictures/Trip");
        Host.runStartedServices();
        File copy = new File(Host.storage(), "Pictures/Trip/a.jpg");
        // A copy leaves the source in place and gives the new file the source's modification time.
        assertTrue(a.exists());
        assertEquals(1500000000000L, copy.lastModified());

        select(fragment, "b.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.moveImagesToMenuItem);
        pickFolder("Pictures", "Trip");
        // A move also needs the folder it takes the images from.
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        // Only the source folder's tree is requested and answered this time.
        grantTree("DCIM/Camera");
        Host.runStartedServices();
        assertFalse(b.exists());
        assertEquals(1600000000000L, new File(Host.storage(), "Pictures/Trip/b.jpg").lastModified());
    }

    @Test
    public void deleteWithTheRecycleBinOnMovesTheImagesIntoIt() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        // Set before start() so the activity sees the recycle bin as on for the whole case.
        Globals.useRecycleBin = true;
        start();
        select(openFolder("DCIM/Camera"), "a.jpg");

        mActivity.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        grantTree("DCIM/Camera");
        Host.runStartedServices();

        assertFalse(a.exists());
        ImageAdapterItem binned = Globals.mDatabaseWrapper.loadRecycleBinItems().get(0);
        // The bin entry keeps the original path, and its file in the bin still decodes as the
        // 40-pixel-wide image.
        assertEquals(a.getPath(), binned.originalPath);
        assertEquals(40, BitmapFactory.decodeFile(binned.recycleBinPath).getWidth());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.listOfImages_finishedMovingMediaToRecycleBin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteInDownloadsAsksTheMediaStoreForWriteAccessThenMovesToTheRecycleBin() throws Exception {
        File d = Host.writeImage("Download/d.jpg", Color.RED);
        Globals.useRecycleBin = true;
        // With MediaStore API file operations off, deleting in Download goes through an
        // IntentSender request instead of a tree grant.
        Globals.mUseMediaStoreApiFileOperations = false;
        start();
        select(openFolder("Download"), "d.jpg");

        mActivity.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        // The user allows it in the host's dialog.
        mActivity.onActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        Host.runStartedServices();

        assertFalse(d.exists());
        assertEquals(d.getPath(), Globals.mDatabaseWrapper.loadRecycleBinItems().get(0).originalPath);
    }

    @Test
    public void deleteWithTheRecycleBinOffAsksForThePinWhereSetThenDeletes() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Globals.useRecycleBin = false;
        // Pin protection for deleting is switched on, with "1234" as the pin.
        Globals.usePinPatternProtection = Globals.protectDeletingFiles = Globals.isUsingPin = true;
        Globals.currentProtectionString = "1234";
        start();
        takeTree("DCIM/Camera");
        select(openFolder("DCIM/Camera"), "a.jpg");

        // The delete item opens a submenu whose one entry confirms.
        mActivity.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        idle();
        PinPatternDialogFragment pin = (PinPatternDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
        // A wrong pin leaves the file in place. Only the matching pin lets the delete go on.
        pin.onPinEntered("4321");
        assertTrue(a.exists());
        pin.onPinEntered("1234");
        Host.runStartedServices();

        assertFalse(a.exists());
        // With the recycle bin off, nothing is recorded in it and the delete toast is shown
        // instead.
        assertEquals(0, Globals.mDatabaseWrapper.loadRecycleBinItems().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.listOfImages_finishedDeletingFiles), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecycleBinFolderListsTheDeletedImagesAndRestoresRemovesAndEmpties() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File b = Host.writeImage("DCIM/Camera/b.jpg", Color.GREEN);
        Host.writeImage("DCIM/Camera/c.jpg", Color.BLUE);
        Globals.useRecycleBin = true;
        Globals.recycleBinVisibility = 3;
        start();
        takeTree("DCIM/Camera");
        BaseFragment fragment = openFolder("DCIM/Camera");
        select(fragment, "a.jpg", "b.jpg", "c.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        Host.runStartedServices();
        fragment.processClickOnHomeArrow();

        // The bin folder is looked up by its absolute path, which folder() accepts as given. It is
        // flagged as the recycle bin and lists all three deleted images.
        FolderAdapterItem bin = folder(Globals.getRecycleBinFolder());
        assertTrue(bin.mIsRecycleBin);
        fragment = openFolder(Globals.getRecycleBinFolder());
        assertEquals(3, fragment.getListOfImages().size());

        select(fragment, "a.jpg");
        mActivity.onOptionsItemSelectedInternal(R.id.restoreFromRecycleBin);
        Host.runStartedServices();
        // Restoring writes a.jpg back to its original path with the 40-pixel width.
        assertEquals(40, BitmapFactory.decodeFile(a.getPath()).getWidth());

        select(fragment, "b.jpg");
        // The bin path is captured before the delete, because deleting inside the bin must remove
        // that copy as well as leave the original gone.
        String binnedB = fragment.getSelectedImagesPaths().get(0);
        mActivity.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        Host.runStartedServices();
        assertFalse(b.exists() || new File(binnedB).exists());
        // Only c.jpg is still recorded in the bin.
        assertEquals("[c.jpg]", names(Globals.mDatabaseWrapper.loadRecycleBinItems()));

        mActivity.onOptionsItemSelectedInternal(R.id.deleteAllMenuItem);
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        Host.runStartedServices();
        assertEquals("[]", names(Globals.mDatabaseWrapper.loadRecycleBinItems()));
        // After "delete all" the database is empty and the bin folder keeps only its .nomedia
        // file.
        assertEquals("[.nomedia]", sorted(new File(Globals.getRecycleBinFolder())));
    }

    @Test
    public void deleteAFolderOrMoveItToTheRecycleBin() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File b = Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        start();
        takeTree("DCIM");
        takeTree("Pictures");

        // The bin setting is flipped between the two folder deletes. The first delete sends a.jpg
        // to the bin; the second removes b.jpg without adding it, so the bin still lists only
        // a.jpg.
        Globals.useRecycleBin = true;
        mActivity.switchToFolderMultiSelect();
        mActivity.processSingleTapUpOnFolder(folder("DCIM/Camera"));
        mActivity.onOptionsItemSelectedInternal(R.id.deleteFolderMenuItem);
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        Host.runStartedServices();
        assertFalse(a.exists());
        assertEquals("[a.jpg]", names(Globals.mDatabaseWrapper.loadRecycleBinItems()));

        Globals.useRecycleBin = false;
        mActivity.switchToFolderMultiSelect();
        mActivity.processSingleTapUpOnFolder(folder("Pictures/Trip"));
        mActivity.onOptionsItemSelectedInternal(R.id.deleteFolderMenuItem);
        dialogButton(mActivity.getSupportFragmentManager(), "customizable_dialog", AlertDialog.BUTTON_POSITIVE);
        Host.runStartedServices();
        assertFalse(b.exists());
        assertEquals("[a.jpg]", names(Globals.mDatabaseWrapper.loadRecycleBinItems()));
    }

    @Test
    public void renameSeveralImagesWithAPatternAndShowTheResults() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        Host.writeImage("DCIM/Camera/c.jpg", Color.BLUE);
        // Cleared so the pattern dialog's text comes from the picked entry, not from an earlier
        // run.
        Globals.lastBatchRenamePattern = "";
        start();
        takeTree("DCIM/Camera");
        select(openFolder("DCIM/Camera"), "a.jpg", "b.png");

        mActivity.onOptionsItemSelectedInternal(R.id.renameImageMenuItem);
        idle();
        // The pattern list is a support DialogFragment tagged "pickBatchRenameItem". The entry at
        // adapter position 3 fills the input with "[folder]", as asserted below.
        RecyclerView patterns = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("pickBatchRenameItem"))
                .getDialog().findViewById(R.id.mainRecyclerView);
        ((PickBatchRenameItemViewHolder) patterns.findViewHolderForAdapterPosition(3)).mMainLinearLayout.performClick();
        Dialog patternDialog = platformDialog("batchRename");
        assertEquals("[folder]", ((EditText) patternDialog.findViewById(R.id.inputEditText)).getText().toString());
        // "[folder]_###" gives the folder name plus a three-digit counter and keeps each
        // extension: a.jpg becomes Camera_001.jpg and b.png becomes Camera_002.png, while the
        // unselected c.jpg is untouched.
        typeAndConfirm(patternDialog, "[folder]_###");
        Host.runStartedServices();

        assertEquals("[Camera_001.jpg, Camera_002.png, c.jpg]", sorted(a.getParentFile()));
        RecyclerView results = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("batchRenameResults"))
                .getDialog().findViewById(R.id.mainRecyclerView);
        // The results dialog has one row per renamed image, here 2, and the typed pattern is saved
        // for next time.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals("[folder]_###", Globals.lastBatchRenamePattern);
    }

    @Test
    public void hideAFolderShowHiddenFoldersAndUnhideIt() throws Exception {
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/b.jpg", Color.GREEN);
        // Folders with .nomedia are followed as hidden, and showing hidden folders needs the pin
        // "1234".
        Globals.followNomediaFile = true;
        Globals.usePinPatternProtection = Globals.protectHiddenFiles = Globals.isUsingPin = true;
        Globals.currentProtectionString = "1234";
        start();
        takeTree("DCIM/Camera");

        mActivity.switchToFolderMultiSelect();
        mActivity.processSingleTapUpOnFolder(folder("DCIM/Camera"));
        mActivity.onOptionsItemSelectedInternal(R.id.createNomediaFileMenuItem);
        Host.runStartedServices();
        assertTrue(new File(a.getParentFile(), ".nomedia").exists());
        // Once .nomedia is written in Camera, only Pictures/Trip is left in the folder list.
        assertEquals(1, mActivity.getCurrentFragment().getListOfFoldersView().mItems.size());

        showHiddenFolders();
        // Showing hidden folders turns "followNoMediaFile" off in the default preferences, and
        // Camera is listed again flagged as hidden with its one image.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("followNoMediaFile", true));
        FolderAdapterItem camera = folder("DCIM/Camera");
        assertTrue(camera.mIsHidden);
        assertEquals(1, camera.getNumMedia());
        assertEquals("[a.jpg]", FoldersFragmentTest.names(openFolder("DCIM/Camera").getListOfImages()));
        // Back from the Camera grid to the folder list before hiding again.
        mActivity.onBackPressed();

        mActivity.onOptionsItemSelectedInternal(R.id.hideHiddenFoldersMenuItem);
        Host.runStartedServices();
        // Hiding again leaves only Pictures/Trip listed.
        assertEquals(1, mActivity.getCurrentFragment().getListOfFoldersView().mItems.size());

        showHiddenFolders();
        mActivity.switchToFolderMultiSelect();
        mActivity.processSingleTapUpOnFolder(folder("DCIM/Camera"));
        mActivity.onOptionsItemSelectedInternal(R.id.deleteNomediaFileMenuItem);
        Host.runStartedServices();
        assertFalse(new File(a.getParentFile(), ".nomedia").exists());
        // Deleting the .nomedia file unhides Camera even while hidden folders are shown.
        assertFalse(folder("DCIM/Camera").mIsHidden);
    }

    /**
     * Opens the show-hidden item, answers the pin dialog with "1234", the pin each caller sets,
     * and runs the services that rescan.
     */
    void showHiddenFolders() throws Exception {
        mActivity.onOptionsItemSelectedInternal(R.id.showHiddenFoldersMenuItem);
        idle();
        ((PinPatternDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog")).onPinEntered("1234");
        Host.runStartedServices();
    }

    //region steps of the user and the host

    /** Each test has its own storage: the folders the last one scanned are dropped. */
    void start() throws Exception {
        // The order matters: storage is reset before the activity is built, and its services run
        // so the folder list is filled before folder() reads it.
        Host.setUp();
        Globals.mFolderScannerData = new FolderScannerData();
        mActivity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accepts either a path relative to storage or an absolute path, such as the recycle bin
     * folder. Fails with an AssertionError when no listed folder matches.
     */
    FolderAdapterItem folder(String relativePath) {
        for (FolderAdapterItem folder : mActivity.getCurrentFragment().getListOfFoldersView().mItems) {
            if (new File(folder.mFolderPath).equals(new File(Host.storage(), relativePath)) || new File(folder.mFolderPath).equals(new File(relativePath))) {
                return folder;
            }
        }
        throw new AssertionError("No folder " + relativePath);
    }

    /**
     * Idles after the tap so the switch to the folder's grid is applied before getCurrentFragment
     * is read.
     */
    BaseFragment openFolder(String relativePath) {
        mActivity.processSingleTapUpOnFolder(folder(relativePath));
        idle();
        return mActivity.getCurrentFragment();
    }

    /** Long press starts the action mode, then a tap selects each image. */
    void select(BaseFragment fragment, String... names) {
        mActivity.switchToImageMultiSelect();
        for (ImageAdapterItem image : fragment.getListOfImages()) {
            // A tap toggles an image, so only images whose state differs from the wanted one are
            // tapped. For example, if b.png were selected and not named, one tap would clear it,
            // which lets a later call narrow the selection.
            if (Arrays.asList(names).contains(image.imageName) != image.isSelected) {
                mActivity.processSingleTapUpOnImage(image);
            }
        }
    }

    /** The user picks the folder in the system's tree picker that the app opened. */
    void grantTree(String relativePath) {
        // Consumes the next started activity, which must be the tree picker, and answers it with
        // the tree for the path. Unlike takeTree, it keeps no grant itself, and it must be called
        // after the app has made its request.
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + relativePath)));
        idle();
    }

    /** As the folder permissions screen keeps the tree the user picked there. */
    static void takeTree(String relativePath) {
        // Keeps read and write access to the tree on the application's content resolver, so no
        // activity or request is needed for it.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + relativePath),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** Opens each folder in the copy/move folder picker the app started, confirms, and hands the result back. */
    void pickFolder(String... folders) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        PickCopyFolderActivity picker = Robolectric.buildActivity(PickCopyFolderActivity.class, intent).setup().get();
        // Each name is opened under the picker's current path, so the names are nested steps:
        // Pictures, then Trip.
        for (String name : folders) {
            picker.mAdapter.init(new File(picker.mAdapter.getCurrentPath(), name).getPath());
        }
        picker.findViewById(R.id.floatingActionButton).performClick();
        // The picker's result code and intent are handed back to mActivity as the result of the
        // intent it started.
        shadowOf(mActivity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static void dialogButton(androidx.fragment.app.FragmentManager manager, String tag, int which) {
        // Idles first so the tagged dialog fragment has been added, and idles again so the work
        // posted by the click runs.
        idle();
        ((AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog()).getButton(which).performClick();
        idle();
    }

    Dialog platformDialog(String tag) {
        idle();
        // Looks the tag up in the framework FragmentManager, not the support one used by
        // dialogButton.
        return ((android.app.DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Fills the shared inputEditText and clicks the positive button, then idles so toasts and
     * follow-up dialogs are in place.
     */
    static void typeAndConfirm(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String sorted(File folder) {
        // Sorted so the result compares the same on every file system. list() returns null for a
        // path that is not a folder, which makes the sort throw.
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    /**
     * Sorted image names, so the comparison does not depend on the order the database returns its
     * rows.
     */
    static String names(java.util.List<ImageAdapterItem> images) {
        String[] names = new String[images.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = images.get(i).imageName;
        }
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    static String size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which is enough to give the "WxH" text without loading the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    //endregion
}
