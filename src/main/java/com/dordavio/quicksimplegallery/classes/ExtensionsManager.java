/*
 * Builds a static map from lowercase extension (with its dot) to a 1-based id when the class
 * loads. getExtensionId lowercases its argument and looks it up.
 */
package com.dordavio.quicksimplegallery.classes;

import java.util.HashMap;

/**
 * Ids of the media file extensions the app shows (those CommonFunctions.getFileType knows). The
 * media filter stores these ids, so an extension keeps its id: new ones go at the end.
 */
public class ExtensionsManager {
    /**
     * The order sets the ids: ".jpg" is 1 and ".png" is 3, so inserting or reordering changes the
     * ids already stored.
     */
    public static final String[] EXTENSIONS = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif", ".dng", ".rw2", ".mpo",
            ".mp4", ".3gp", ".3gpp", ".avi", ".mkv", ".mts", ".wmv", ".flv", ".mpg", ".mpeg", ".ts",
            ".mov", ".m4v", ".m2ts", ".webm", ".rmvb"};

    private static final HashMap<String, Integer> mExtensionIds = new HashMap<>();

    static {
        // Ids start at 1: 0 marks an item not looked up yet and -1 an unknown extension.
        for (int i = 0; i < EXTENSIONS.length; i++)
            mExtensionIds.put(EXTENSIONS[i], i + 1);
    }

    /**
     * The id of an extension given with its dot, such as ".JPG", whatever its case; null when the
     * extension is not a known media one.
     */
    public static Integer getExtensionId(String extension) {
        // Example: ".JPEG" becomes ".jpeg" and gives 2, while "jpg" without its dot gives null.
        return extension == null ? null : mExtensionIds.get(extension.toLowerCase());
    }
}
