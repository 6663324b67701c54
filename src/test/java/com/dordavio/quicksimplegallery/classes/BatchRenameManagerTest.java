/*
 * Checks that BatchRenameManager builds names from a pattern using the file's folder, the file's
 * name and a counter that starts and steps as set. It also checks that CommonFunctions.renameImage
 * refuses a name another file in the folder already holds, but accepts the file's own name or a
 * free one and returns null for them. The folder listing at the end confirms which renames
 * actually happened.
 */
package com.dordavio.quicksimplegallery.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BatchRenameManagerTest {

    @Test
    public void patternPartsAreFilledInTheCounterStepsByItsIntervalAndATakenNameIsRefused() throws Exception {
        Host.setUp();
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        // This file already holds the exact name the pattern will produce, so renaming onto it
        // must be refused.
        Host.writeImage("DCIM/Camera/Camera_a_009.jpg", Color.GREEN);
        BatchRenameManager manager = new BatchRenameManager();
        manager.setCounterStart(9);
        manager.setCounterInterval(2);

        // "[folder]" becomes Camera, "[name]" becomes a, and "###" pads the counter 9 to three
        // digits; the source's .jpg is appended.
        String first = manager.getNewFilename("[folder]_[name]_###", a.getPath());
        assertEquals("Camera_a_009.jpg", first);
        // The counter has advanced by the interval, 9 + 2 = 11, and a single # adds no padding.
        assertEquals("img11.jpg", manager.getNewFilename("img#", a.getPath()));

        // Renaming onto a taken name is refused; the name a file already has is no change.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.renaming_errorFileAlreadyExists), CommonFunctions.renameImage(a, first));
        assertNull(CommonFunctions.renameImage(a, "a.jpg"));
        // Null means the rename went through, as the folder listing below shows.
        assertNull(CommonFunctions.renameImage(a, "img11.jpg"));
        assertEquals("[Camera_a_009.jpg, img11.jpg]", FileUtilsNewTest.sorted(a.getParentFile()));
    }
}
