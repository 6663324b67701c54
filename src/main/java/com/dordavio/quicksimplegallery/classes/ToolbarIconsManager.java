/*
 * Both getIcon forms end in SvgIconManager.getSvgIcon; the two-argument form passes a null colour.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Toolbar and menu icons: the raw SVG resources drawn at the default icon size.
 */
public class ToolbarIconsManager {

    /**
     * The icon in the SvgIconManager default colour, white.
     */
    public static Drawable getIcon(int resourceId, Context context) {
        return getIcon(resourceId, context, null);
    }

    /**
     * The colour goes to getSvgIcon unchanged, and null asks for its default.
     */
    public static Drawable getIcon(int resourceId, Context context, Integer color) {
        return SvgIconManager.getSvgIcon(context, resourceId, color);
    }
}
