/*
 * Answers colour, style and label questions about the app's themes, based on the global theme
 * setting in Globals. For built-in themes, colours come from the cached attribute lookups in
 * Globals.mThemeItems. For THEME_CUSTOM, the primary and accent colours come from
 * Globals.customPrimaryColor and Globals.customAccentColor, while the style comes from
 * Globals.baseCustomTheme. The black-colourful theme also colours breadcrumbs by tab through
 * Globals.mTabsNavigationManager. The label lookups map the integer constants to localised strings
 * and give a fallback label for unknown values.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;

public class ThemeManager {
    /**
     * Theme ids compared against Globals.theme and Globals.baseCustomTheme; THEME_CUSTOM is set
     * apart at 100 and has no style of its own.
     */
    public static final int THEME_DARK_BLUE = 1;
    public static final int THEME_WHITE = 2;
    public static final int THEME_BLACK = 3;
    public static final int THEME_BLACK_COLORFUL = 4;
    public static final int THEME_PURE_BLACK = 5;
    public static final int THEME_PURE_WHITE = 6;
    public static final int THEME_CUSTOM = 100;

    /**
     * Image-viewer background choices; this class uses them only to pick a display label in
     * getBackgroundColor.
     */
    public static final int IMAGE_VIEWER_BACKGROUND_THEME_COLOR = 1;
    public static final int IMAGE_VIEWER_BACKGROUND_BLACK = 2;
    public static final int IMAGE_VIEWER_BACKGROUND_50_GRAY = 3;
    public static final int IMAGE_VIEWER_BACKGROUND_WHITE = 4;
    public static final int IMAGE_VIEWER_BACKGROUND_CUSTOM = 5;
    public static final int IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE = 6;

    /**
     * A custom theme returns the user-chosen accent directly and never reads the theme attributes.
     */
    public static int getAccentColor(Context context) {
        if (Globals.theme == THEME_CUSTOM)
            return Globals.customAccentColor;

        if (Globals.theme == THEME_BLACK_COLORFUL) {
            return Globals.mThemeItems.getThemeAccentColor(context);
        }
        return Globals.mThemeItems.getThemeAccentColor(context);
    }

    /**
     * Blends the primary colour over black at a fixed opacity, one channel at a time. Because
     * black contributes zero, each channel is simply scaled and truncated: a red of 200 becomes
     * (int)(0.80392156 * 200) = 160.
     */
    public static int getActionModeBackgroundColor(Context context) {
        int primaryColor = getPrimaryColor(context);
        float opacity = 0.80392156f;
        int backgroundColor = Color.BLACK;
        int r = (int) (opacity * Color.red(primaryColor) + (1 - opacity) * Color.red(backgroundColor));
        int g = (int) (opacity * Color.green(primaryColor) + (1 - opacity) * Color.green(backgroundColor));
        int b = (int) (opacity * Color.blue(primaryColor) + (1 - opacity) * Color.blue(backgroundColor));

        // Color.rgb produces an opaque colour, so any alpha in the primary colour is dropped.
        return Color.rgb(r, g, b);
    }

    /**
     * Returns the display label for an image-viewer background constant, not a colour; unknown
     * values get the theme-colour label.
     */
    public static String getBackgroundColor(int backgroundColor) {
        switch (backgroundColor) {
            case IMAGE_VIEWER_BACKGROUND_THEME_COLOR:
                return CommonFunctions.getString(R.string.array_backgroundThemeColor);
            case IMAGE_VIEWER_BACKGROUND_BLACK:
                return CommonFunctions.getString(R.string.array_backgroundBlack);
            case IMAGE_VIEWER_BACKGROUND_50_GRAY:
                String arrayBackground50Grey = CommonFunctions.getString(R.string.array_background_50Grey);
                // Doubles every '%' to '%%', which is how Java format strings escape a literal
                // percent sign.
                return arrayBackground50Grey.replace("%", "%%");
            case IMAGE_VIEWER_BACKGROUND_WHITE:
                return CommonFunctions.getString(R.string.array_background_white);
            case IMAGE_VIEWER_BACKGROUND_CUSTOM:
                return CommonFunctions.getString(R.string.array_background_custom);
            case IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE:
                return CommonFunctions.getString(R.string.array_background_blurredImage);
        }

        return CommonFunctions.getString(R.string.array_backgroundThemeColor);
    }

    public static int getBreadcrumbColor(Context context, int breadcrumbNumber) {
        int textColor;
        // breadcrumbNumber is treated as a tab id: getIndexById turns it into the list index that
        // getColorForColorfulTheme expects, and that method reads the id back from the item. In
        // every other theme, each breadcrumb gets the primary colour.
        if (Globals.theme == THEME_BLACK_COLORFUL) {
            textColor = getColorForColorfulTheme(context, Globals.mTabsNavigationManager.getIndexById(breadcrumbNumber));
        } else {
            textColor = getPrimaryColor(context);
        }
        return textColor;
    }

    /**
     * selectedItemNumber is an index into the tab list. The colour is chosen by that item's id:
     * TAB_ALL_MEDIA and TAB_PHOTOS share one colour, and any id not listed falls back to the
     * primary colour.
     */
    public static int getColorForColorfulTheme(Context context, int selectedItemNumber) {
        int iconColor;
        int tabId = Globals.mTabsNavigationManager.getItem(selectedItemNumber).id;
        if (tabId == TabsNavigationManager.TAB_ALL_MEDIA) {
            // The per-tab colours are fixed ARGB literals with full alpha, so they do not depend
            // on the active theme's attributes.
            iconColor = 0xff713eff;
        } else if (tabId == TabsNavigationManager.TAB_FOLDERS) {
            iconColor = 0xfff68a00;
        } else if (tabId == TabsNavigationManager.TAB_VIDEOS) {
            iconColor = 0xff00bb25;
        } else if (tabId == TabsNavigationManager.TAB_PHOTOS) {
            iconColor = 0xff713eff;
        } else if (tabId == TabsNavigationManager.TAB_NESTED_FOLDERS) {
            iconColor = 0xff008bd3;
        } else if (tabId == TabsNavigationManager.TAB_FAVORITES) {
            iconColor = 0xff0042d0;
        } else {
            iconColor = getPrimaryColor(context);
        }

        return iconColor;
    }

    public static int getMediaViewerToolbarIconColor(Context context) {
        return Globals.mThemeItems.getMediaViewerToolbarIconColor(context);
    }


    /**
     * Same order of precedence as getAccentColor: a custom theme's stored primary colour is used
     * first, otherwise the cached colorPrimary attribute.
     */
    public static int getPrimaryColor(Context context) {
        if (Globals.theme == THEME_CUSTOM)
            return Globals.customPrimaryColor;

        if (Globals.theme == THEME_BLACK_COLORFUL) {
            return Globals.mThemeItems.getThemePrimaryColor(context);
        }

        return Globals.mThemeItems.getThemePrimaryColor(context);
    }

    /**
     * The scroll bar takes the accent colour whichever theme is active.
     */
    public static int getScrollBarColor(Context context) {
        int scrollBarColor;
        if (Globals.theme == THEME_BLACK_COLORFUL) {
            scrollBarColor = getAccentColor(context);
        } else {
            scrollBarColor = getAccentColor(context);
        }
        return scrollBarColor;
    }

    public static int getStatusBarBackgroundColor(Context context) {
        int statusBarColor;

        // A custom theme gives the status bar its custom primary colour. Built-in themes use their
        // statusBarColor attribute, which falls back to white in ThemeItems.
        if (Globals.theme == THEME_CUSTOM) {
            statusBarColor = Globals.customPrimaryColor;
        } else {
            statusBarColor = Globals.mThemeItems.getStatusBarColor(context);
        }
        return statusBarColor;
    }
    // Looks up a style resource named after the color's ARGB hex digits, e.g. "style0xFF123456"
    public static int getStyleFromColor(Context context, int color) {
        // Channels are joined in alpha, red, green, blue order and upper-cased, so the name has to
        // match a style declared with upper-case hex digits.
        String hexResourceIdentifier = "style0x" +( Integer.toString(Color.alpha(color), 16) + Integer.toString(Color.red(color), 16) + Integer.toString(Color.green(color), 16) + Integer.toString(Color.blue(color), 16)).toUpperCase();

        // getIdentifier returns 0 when no style of that name exists in this package, so callers
        // have to treat 0 as no matching style.
        return context.getResources().getIdentifier(hexResourceIdentifier, "style", context.getPackageName());
    }
    /**
     * Maps a theme constant to its localised label; unrecognised values get the dark-blue theme's
     * label.
     */
    public static String getThemeName(int theme) {
        switch (theme) {
            case THEME_DARK_BLUE:
                return CommonFunctions.getString(R.string.array_themeBlue);
            case THEME_WHITE:
                return CommonFunctions.getString(R.string.array_themeLight);
            case THEME_BLACK:
                return CommonFunctions.getString(R.string.array_themeDark);
            case THEME_BLACK_COLORFUL:
                return CommonFunctions.getString(R.string.array_themeBlackColorful);
            case THEME_PURE_BLACK:
                return CommonFunctions.getString(R.string.array_themePureBlack);
            case THEME_PURE_WHITE:
                return CommonFunctions.getString(R.string.array_themePureWhite);
            case THEME_CUSTOM:
                return CommonFunctions.getString(R.string.array_themeCustom);
        }
        return CommonFunctions.getString(R.string.array_themeBlue);
    }

    public static int getThemeResourceId() {
        int themeResourceId;
        // A custom theme has no style of its own, so its base theme picks the style, while its
        // primary and accent colours come from the custom colour fields.
        if (Globals.theme == THEME_CUSTOM) {
            switch (Globals.baseCustomTheme) {
                case ThemeManager.THEME_DARK_BLUE:
                    themeResourceId = R.style.Theme_DarkBlueTheme;
                    break;
                case ThemeManager.THEME_WHITE:
                    themeResourceId = R.style.Theme_WhiteTheme;
                    break;
                case ThemeManager.THEME_BLACK:
                    themeResourceId = R.style.Theme_BlackTheme;
                    break;
                case ThemeManager.THEME_BLACK_COLORFUL:
                    themeResourceId = R.style.Theme_BlackColorfulTheme;
                    break;
                case ThemeManager.THEME_PURE_BLACK:
                    themeResourceId = R.style.Theme_PureBlackTheme;
                    break;
                case ThemeManager.THEME_PURE_WHITE:
                    themeResourceId = R.style.Theme_PureWhiteTheme;
                    break;
                // An unknown base, including THEME_CUSTOM itself, falls back to the dark-blue
                // style.
                default:
                    themeResourceId = R.style.Theme_DarkBlueTheme;
                    break;
            }
        } else {
            switch (Globals.theme) {
                case ThemeManager.THEME_DARK_BLUE:
                    themeResourceId = R.style.Theme_DarkBlueTheme;
                    break;
                case ThemeManager.THEME_WHITE:
                    themeResourceId = R.style.Theme_WhiteTheme;
                    break;
                case ThemeManager.THEME_BLACK:
                    themeResourceId = R.style.Theme_BlackTheme;
                    break;
                case ThemeManager.THEME_BLACK_COLORFUL:
                    themeResourceId = R.style.Theme_BlackColorfulTheme;
                    break;
                case ThemeManager.THEME_PURE_BLACK:
                    themeResourceId = R.style.Theme_PureBlackTheme;
                    break;
                case ThemeManager.THEME_PURE_WHITE:
                    themeResourceId = R.style.Theme_PureWhiteTheme;
                    break;
                // Unknown theme ids also fall back to the dark-blue style, which matches the
                // fallback label in getThemeName.
                default:
                    themeResourceId = R.style.Theme_DarkBlueTheme;
                    break;
            }
        }
        return themeResourceId;
    }

    /**
     * Unlike the primary and accent colours, the toolbar icon colour has no custom-theme override
     * and always comes from the theme attribute.
     */
    public static int getToolbarIconColor(Context context) {
        return Globals.mThemeItems.getToolbarIconColor(context);
    }
}
