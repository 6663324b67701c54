/*
 * Keeps in-memory sets of favorite image paths and favorite folder paths, filled from
 * Globals.mDatabaseWrapper when the class first loads, so that wrapper must exist by then. Every
 * change takes the syncObject lock, checks the set, then updates the set and the database
 * together, so the database is written only when membership actually changes. The two membership
 * checks read the sets without taking the lock.
 */
package com.dordavio.quicksimplegallery.metadata;

import com.dordavio.quicksimplegallery.Globals;

import java.util.HashSet;
import java.util.Set;

public class MetadataManager {
    public static final int UNSET_FAVORITE = 2;
    public static final int SET_FAVORITE = 1;
    public static final int TOGGLE_FAVORITE = 3;
    /**
     * Replaced as a whole by the reload methods rather than cleared and refilled.
     */
    static HashSet<String> mFavoriteImages = new HashSet<>();
    static Set<String> mFavoriteFolders = new HashSet<>();
    static final Object syncObject = new Object();

    static {
        loadFavorites();
    }

    public static boolean isFavoriteFolder(String fullPath) {
        return mFavoriteFolders.contains(fullPath);
    }

    public static boolean isFavoriteImage(String fullPath) {
        return mFavoriteImages.contains(fullPath);
    }

    /**
     * Images load before folders, and each reload takes the lock separately. A check between the
     * two reloads can therefore see new images alongside old folders.
     */
    public static void loadFavorites() {
        reloadFavoriteImages();
        reloadFavoriteFolders();
    }

    public static void reloadFavoriteFolders() {
        synchronized (syncObject) {
            mFavoriteFolders = Globals.mDatabaseWrapper.loadFavoriteFolders();
        }
    }

    public static void reloadFavoriteImages() {
        synchronized (syncObject) {
            mFavoriteImages = Globals.mDatabaseWrapper.loadFavoriteImages();
        }
    }

    /**
     * Does nothing when the path is already a favorite, so repeated calls cause only one database
     * insert.
     */
    public static void setFavoriteFolder(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteFolder(fullPath) == false) {
                mFavoriteFolders.add(fullPath);
                Globals.mDatabaseWrapper.insertFavoriteFolder(fullPath);
            }
        }
    }

    public static void setFavoriteImage(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteImage(fullPath) == false) {
                mFavoriteImages.add(fullPath);
                Globals.mDatabaseWrapper.setFavorite(fullPath);
            }
        }
    }

    /**
     * Flips membership. A favorite folder is removed from both the set and the database; any other
     * path is added to both.
     */
    public static void toggleFavoriteFolder(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteFolder(fullPath)) {
                mFavoriteFolders.remove(fullPath);
                Globals.mDatabaseWrapper.removeFavoriteFolder(fullPath);
            }
            else {
                mFavoriteFolders.add(fullPath);
                Globals.mDatabaseWrapper.insertFavoriteFolder(fullPath);
            }
        }
    }

    /**
     * The same toggle for images, using setFavorite and unsetFavorite on the database.
     */
    public static void toggleFavoriteImage(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteImage(fullPath)) {
                mFavoriteImages.remove(fullPath);
                Globals.mDatabaseWrapper.unsetFavorite(fullPath);
            }
            else {
                mFavoriteImages.add(fullPath);
                Globals.mDatabaseWrapper.setFavorite(fullPath);
            }
        }
    }

    /**
     * Makes no database call when the path is not currently a favorite.
     */
    public static void unsetFavoriteFolder(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteFolder(fullPath)) {
                mFavoriteFolders.remove(fullPath);
                Globals.mDatabaseWrapper.removeFavoriteFolder(fullPath);
            }
        }
    }

    public static void unsetFavoriteImage(String fullPath) {
        synchronized (syncObject) {
            if (isFavoriteImage(fullPath)) {
                mFavoriteImages.remove(fullPath);
                Globals.mDatabaseWrapper.unsetFavorite(fullPath);
            }
        }
    }
}
