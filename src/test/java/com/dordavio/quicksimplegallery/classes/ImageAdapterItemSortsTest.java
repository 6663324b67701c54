/*
 * Checks ImageAdapterItemSorts.sortItems for each sort type taken from Globals.imagesSortType and
 * imagesSortIsAscending: 1 by name, 2 by folder then name, 3 by size, 4 by modification date, and
 * 6 and 7 by date taken. It also checks that view properties saved in the database for a folder
 * override those globals when that folder is passed. The sorted helper sets both globals before
 * every call and passes 6 as the last argument, matching the saved row below.
 */
package com.dordavio.quicksimplegallery.classes;

import static org.junit.Assert.assertEquals;

import com.dordavio.quicksimplegallery.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterItemSortsTest {

    static ImageAdapterItem image(String folder, String name, long size, long modified, long taken) {
        ImageAdapterItem item = new ImageAdapterItem();
        item.folderPath = folder;
        item.imageName = name;
        item.imagePath = folder + "/" + name;
        item.size = size;
        item.lastModificationDate = modified;
        item.dateTaken = taken;
        return item;
    }

    static String sorted(ArrayList<ImageAdapterItem> items, int sortType, boolean ascending, String folder) {
        Globals.imagesSortType = sortType;
        Globals.imagesSortIsAscending = ascending;
        ImageAdapterItemSorts.sortItems(items, folder, 6);
        ArrayList<String> names = new ArrayList<>();
        for (ImageAdapterItem item : items) {
            names.add(item.imageName);
        }
        return names.toString();
    }

    @Test
    public void imagesSortByNameWithNumbersByFolderSizeAndDatesOrAsTheFolderSaysAndTypesForFoldersLeaveThem() {
        Globals.mSortAsNumbers = true;
        ArrayList<ImageAdapterItem> items = new ArrayList<>(Arrays.asList(image("/b", "img10.jpg", 30, 1000, 0),
                image("/a", "img2.jpg", 20, 3000, 500), image("/b", "Img1.png", 10, 2000, 0)));
        // Ascending names with numbers compared as values, ignoring case: Img1, img2, img10.
        assertEquals("[Img1.png, img2.jpg, img10.jpg]", sorted(items, 1, true, null));
        assertEquals("[img10.jpg, img2.jpg, Img1.png]", sorted(items, 1, false, null));
        // Folder /a comes before /b, and inside /b Img1 precedes img10 by name.
        assertEquals("[img2.jpg, Img1.png, img10.jpg]", sorted(items, 2, true, null));
        assertEquals("[Img1.png, img2.jpg, img10.jpg]", sorted(items, 3, true, null));
        assertEquals("[img10.jpg, Img1.png, img2.jpg]", sorted(items, 4, true, null));
        // the date taken, or the modification date without one
        assertEquals("[img2.jpg, img10.jpg, Img1.png]", sorted(items, 6, true, null));
        assertEquals("[img2.jpg, img10.jpg, Img1.png]", sorted(items, 7, true, null));

        // what is saved for the folder wins: by size, descending
        Globals.mDatabaseWrapper.saveOrUpdateViewPropertiesForImageFolder(6, "/b", 3, 0, 4, false, 0);
        // The sizes 30, 20 and 10 give descending order, even though the globals ask for ascending
        // names.
        assertEquals("[img10.jpg, img2.jpg, Img1.png]", sorted(items, 1, true, "/b"));
        // /a has no saved row, so the globals' ascending name order applies.
        assertEquals("[Img1.png, img2.jpg, img10.jpg]", sorted(items, 1, true, "/a"));
        // Puts back the globals that other tests rely on.
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
    }
}
