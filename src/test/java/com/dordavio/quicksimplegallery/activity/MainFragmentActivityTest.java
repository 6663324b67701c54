package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityTest {

    @Test
    public void startShowsTheFoldersOfTheMediaInTheStorageWithTheirCounts() throws Exception {
        Host.setUp();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();

        Map<String, Integer> shown = new TreeMap<>();
        for (FolderAdapterItem folder : activity.getCurrentFragment().getListOfFoldersView().mItems) {
            if (!folder.mIsRecycleBin) {
                shown.put(folder.mFolderPath.substring(Host.storage().getPath().length()), folder.getNumMedia());
            }
        }
        assertEquals("{/DCIM/Camera=2, /Pictures/Trip=1}", shown.toString());
    }
}
