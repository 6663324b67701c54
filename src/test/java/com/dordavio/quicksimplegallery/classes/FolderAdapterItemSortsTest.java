/*
 * Checks FolderAdapterItemSorts.sortItems for each sort type: 1 by name, 2 by path, 4 by
 * modification date, 5 by image count and 7 by a custom order. It also checks that new folders,
 * the recycle bin and pinned folders are placed apart from that order, as Globals settings say.
 * The folder helper builds items under /s/ with blank image items and a date. The sorted helper
 * sorts the list in place and returns the names.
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
public class FolderAdapterItemSortsTest {

    /**
     * The image count a count sort sees is the size of mImages, filled here with empty items.
     */
    static FolderAdapterItem folder(String name, int images, long modified) {
        FolderAdapterItem folder = new FolderAdapterItem("/s/" + name, name);
        for (int i = 0; i < images; i++) {
            folder.mImages.add(new ImageAdapterItem());
        }
        folder.setLastModificationDate(modified);
        return folder;
    }

    static String sorted(ArrayList<FolderAdapterItem> folders, int sortType, boolean ascending) {
        FolderAdapterItemSorts.sortItems(sortType, ascending, folders);
        ArrayList<String> names = new ArrayList<>();
        for (FolderAdapterItem folder : folders) {
            names.add(folder.mFolderName);
        }
        return names.toString();
    }

    @Test
    public void foldersSortByNamePathDateCountOrCustomOrderAfterNewBinAndPinnedOnes() {
        // With numbers compared as numbers, "album 2" precedes "album 10". Camera sorts after
        // both, which shows letter case is ignored.
        Globals.mSortAsNumbers = true;
        Globals.mPinnedFolders.clear();
        Globals.recycleBinPosition = 1;
        ArrayList<FolderAdapterItem> folders = new ArrayList<>(Arrays.asList(folder("Camera", 3, 100), folder("album 10", 2, 200),
                folder("album 2", 1, 300)));
        assertEquals("[album 2, album 10, Camera]", sorted(folders, 1, true));
        assertEquals("[Camera, album 10, album 2]", sorted(folders, 1, false));
        // All paths share /s/, so path order matches name order. For type 4 descending, the dates
        // 300, 200 and 100 give album 2 first.
        assertEquals("[album 2, album 10, Camera]", sorted(folders, 2, true));
        assertEquals("[album 2, album 10, Camera]", sorted(folders, 4, false));
        // The counts 1, 2 and 3 order the folders album 2, album 10, Camera.
        assertEquals("[album 2, album 10, Camera]", sorted(folders, 5, true));
        assertEquals("[Camera, album 10, album 2]", sorted(folders, 5, false));
        // folders without a place in the custom order come first
        CustomOrderManager.setPaths(new ArrayList<>(Arrays.asList("/s/Camera", "/s/album 10")));
        // album 2 has no place in the custom list, so it comes first; the other two follow the
        // list's order.
        assertEquals("[album 2, Camera, album 10]", sorted(folders, 7, true));

        // new folders first, then the recycle bin where set, then pinned ones, whatever the order
        FolderAdapterItem bin = folder("bin", 0, 0);
        bin.mIsRecycleBin = true;
        FolderAdapterItem created = folder("zz", 0, 0);
        created.mIsNewFolder = true;
        folders.add(bin);
        folders.add(created);
        Globals.mPinnedFolders.add("/s/Camera");
        // The new folder zz comes first, then the bin (position 1), then pinned Camera, then the
        // rest by descending name.
        assertEquals("[zz, bin, Camera, album 10, album 2]", sorted(folders, 1, false));
        Globals.recycleBinPosition = 2;
        // Position 2 moves the bin to the end, after the ascending rest.
        assertEquals("[zz, Camera, album 2, album 10, bin]", sorted(folders, 1, true));
        // Globals is static and shared by every test in the run, so the pins are cleared here.
        Globals.mPinnedFolders.clear();
    }
}
