/*
 * Tells which build flavour is running by comparing BuildConfig.FLAVOR with fixed names, and gives
 * the application id. It is all static and holds no state.
 */
package com.dordavio.quicksimplegallery.classes;

import com.dordavio.quicksimplegallery.BuildConfig;

/**
 * The edition this build is, read from BuildConfig's flavour. The edition decides which tabs,
 * menus and texts the app offers; it has no bearing on whether premium is purchased.
 */
public class AppVersionsManager {
    /**
     * These must match the flavour names exactly, because equals is case-sensitive.
     */
    static final String FLAVOR_GALLERY = "gallery";
    static final String FLAVOR_EZ_GALLERY = "ezGallery";
    static final String FLAVOR_GALLERY_ELITE_PRO = "galleryElite";

    public static String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static boolean isEZGallery() {
        // The constant is on the left, so a null flavour gives false instead of an exception.
        return FLAVOR_EZ_GALLERY.equals(BuildConfig.FLAVOR);
    }

    public static boolean isGallery() {
        return FLAVOR_GALLERY.equals(BuildConfig.FLAVOR);
    }

    public static boolean isGalleryElitePro() {
        return FLAVOR_GALLERY_ELITE_PRO.equals(BuildConfig.FLAVOR);
    }
}
