/*
 * Checks FileUtilsNew.copyImages in two situations. First, copying the same file twice into a
 * folder that already holds its name creates numbered copies, and a missing source is reported by
 * name without stopping the others. Second, with false as the last argument, targeting the file's
 * own folder leaves that folder unchanged and returns null. The sorted helper is also used by
 * BatchRenameManagerTest to compare folder listings.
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
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsNewTest {

    @Test
    public void copyNumbersATakenNameGoesOnPastAMissingSourceAndAMoveIntoItsOwnFolderStays() throws Exception {
        Host.setUp();
        File a = Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        File trip = Host.writeImage("Pictures/Trip/a.jpg", Color.GREEN).getParentFile();
        String missing = new File(a.getParentFile(), "gone.jpg").getPath();

        String error = FileUtilsNew.copyImages(new ArrayList<>(Arrays.asList(a.getPath(), missing, a.getPath())), trip.getPath(), true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.general_error) + ": gone.jpg", error);
        // Trip already had a.jpg, so the two copies of the same source become a~(1).jpg and
        // a~(2).jpg; gone.jpg in between is only reported.
        assertEquals("[a.jpg, a~(1).jpg, a~(2).jpg]", sorted(trip));

        assertNull(FileUtilsNew.copyImages(new ArrayList<>(Arrays.asList(a.getPath())), a.getParent(), false));
        assertEquals("[a.jpg]", sorted(a.getParentFile()));
    }

    /**
     * File.list gives no fixed order, so the names are sorted into plain String order for stable
     * comparisons. The helper expects an existing folder, because list returns null otherwise.
     */
    static String sorted(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
