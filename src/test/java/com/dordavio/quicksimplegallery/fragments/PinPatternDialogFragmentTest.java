package com.dordavio.quicksimplegallery.fragments;

import static com.dordavio.quicksimplegallery.fragments.SecuritySettingsFragmentTest.enterPin;
import static com.dordavio.quicksimplegallery.fragments.SecuritySettingsFragmentTest.pinPatternDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Where the app asks for the PIN or pattern once one is set. */
@RunWith(RobolectricTestRunner.class)
public class PinPatternDialogFragmentTest {

    static void protectWith(String pin) {
        Globals.usePinPatternProtection = true;
        Globals.isUsingPin = true;
        Globals.currentProtectionString = pin;
        Globals.protectWholeApp = false;
        Globals.protectDeletingFiles = false;
        Globals.mFolderScannerData = new FolderScannerData();
    }

    @Test
    public void startFromTheLauncherAsksWhenTheWholeAppIsProtectedAndCancellingCloses() throws Exception {
        Host.setUp();
        protectWith("1234");
        Globals.protectWholeApp = true;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
        enterPin(main, "4321", false);
        assertNotNull(pinPatternDialog(main));
        enterPin(main, "1234", false);
        assertNull(pinPatternDialog(main));
        assertFalse(main.isFinishing());

        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
        pinPatternDialog(again).onCancel(pinPatternDialog(again).getDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void lockedFolderOpensOnlyAfterTheRightPin() throws Exception {
        Host.setUp();
        protectWith("1234");
        Host.writeImage("Private/a.jpg", Color.RED);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        FolderAdapterItem folder = folder(main, "Private");

        main.switchToFolderMultiSelect();
        main.processSingleTapUpOnFolder(folder);
        main.onOptionsItemSelectedInternal(R.id.lockFolderMenuItem);
        assertEquals("[" + folder.mFolderPath + "]", Globals.mLockedFolders.toString());

        main.processSingleTapUpOnFolder(folder(main, "Private"));
        enterPin(main, "1111", false);
        assertFalse(main.getCurrentFragment().mIsListOfImages);
        enterPin(main, "1234", false);
        assertTrue(main.getCurrentFragment().mIsListOfImages);
    }

    @Test
    public void protectedDeleteAsksForThePinBeforeAnythingIsDeleted() throws Exception {
        Host.setUp();
        protectWith("1234");
        Globals.protectDeletingFiles = true;
        File image = Host.writeImage("Trip/a.jpg", Color.RED);
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        main.processSingleTapUpOnFolder(folder(main, "Trip"));
        main.switchToImageMultiSelect();
        ImageAdapterItem item = main.getCurrentFragment().getListOfImages().get(0);
        main.processSingleTapUpOnImage(item);

        main.onOptionsItemSelectedInternal(R.id.deleteImagesDirectlyMenuItem);
        enterPin(main, "1111", false);
        assertNotNull(pinPatternDialog(main));
        assertTrue(image.exists());
        enterPin(main, "1234", false);
        assertNull(pinPatternDialog(main));
    }

    static FolderAdapterItem folder(MainFragmentActivity main, String name) {
        for (FolderAdapterItem folder : main.getCurrentFragment().getListOfFoldersView().mItems) {
            if (folder.mFolderPath.equals(new File(Host.storage(), name).getPath())) {
                return folder;
            }
        }
        throw new AssertionError("no folder " + name);
    }
}
