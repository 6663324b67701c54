/*
 * Looks up folder covers with no cache of its own: every query goes to Globals.mDatabaseWrapper.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;

/**
 * The cover images users chose for folders, as the CoverImage table holds them. Each call reads
 * the table, so a cover set or reset through DatabaseWrapper shows at the next draw.
 */
public class CoverImageManager {

    /**
     * The path of the image chosen as cover of folderPath, or null when it has none (or is no folder: the
     * folder list's top strip asks with null).
     */
    public String getCoverImageForPath(String folderPath) {
        if (folderPath == null)
            return null;
        // The database row, or null when the folder has no cover; only its imagePath is used.
        DatabaseCreator.TableCoverImage coverImage = Globals.mDatabaseWrapper.getCoverImageForPath(folderPath);
        return coverImage != null ? coverImage.imagePath : null;
    }
}
