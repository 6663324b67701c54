/*
 * Keeps an in-memory map from folder path to position. It is built from the database on the first
 * lookup and replaced by each setPaths, which also saves the order. Both public methods are
 * synchronized on the class, so concurrent callers never see the map half built.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The custom (dragged) order of folders, kept in the FoldersCustomOrder table and read from it the
 * first time a position is asked for.
 */
public class CustomOrderManager {
    /**
     * Null means the order has not been loaded; an empty map means it was loaded and holds no
     * custom order.
     */
    private static HashMap<String, Integer> mPositions = null;

    /**
     * Makes paths the new order and saves it. An empty list clears the custom order.
     */
    public static synchronized void setPaths(ArrayList<String> paths) {
        // The map is replaced before the save, so lookups use the new order from here on.
        mPositions = getPositions(paths);
        Globals.mDatabaseWrapper.saveFolderCustomOrder(paths);
    }

    /**
     * The index of path in the custom order, or -1 when it has none.
     */
    public static synchronized int getPositionForPath(String path) {
        if (mPositions == null) {
            ArrayList<String> paths = Globals.mDatabaseWrapper.loadFolderCustomOrder();
            // Without a database nothing is cached, so a later call reads it again.
            if (paths == null)
                return -1;
            mPositions = getPositions(paths);
        }
        Integer position = mPositions.get(path);
        return position != null ? position : -1;
    }

    private static HashMap<String, Integer> getPositions(ArrayList<String> paths) {
        HashMap<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < paths.size(); i++)
            positions.put(paths.get(i), i);
        return positions;
    }
}
