package com.dordavio.quicksimplegallery.menu;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;

/**
 * Holds one menu entry. Its placement (actionType) and its isVisible switch are independent, and
 * counts need both.
 */
public class CustomOrderMenuItem {
    /**
     * These three values are the only ones actionType is compared against.
     */
    public final static int VISIBILITY_AS_ICON = 1;
    public final static int VISIBILITY_AS_MENU_ITEM = 2;
    public final static int VISIBILITY_HIDDEN = 3;
    public int id;
    public int menuId;
    public int actionType;
    public int iconResourceId;
    public int stringResourceId;
    public boolean isVisible = true;
    public boolean forceShowInOverflow = false;
    boolean isProcessed;

    /**
     * menu item wrapper class
     * @param id custom uid
     * @param menuId R.id.something
     * @param iconResourceId R.drawable.something
     * @param stringResourceId R.string.something
     * @param actionType VISIBILITY_AS_ICON, VISIBILITY_AS_MENU_ITEM or VISIBILITY_HIDDEN
     */
    public CustomOrderMenuItem(int id, int menuId, int iconResourceId, int stringResourceId, int actionType) {
        this.id = id;
        this.menuId = menuId;
        this.iconResourceId = iconResourceId;
        this.stringResourceId = stringResourceId;
        this.actionType = actionType;
    }
    /**
     * These stay 0 unless the submenu constructor is used.
     */
    public int subMenuId;
    public int subMenuIconResourceId;
    public int subMenuStringResourceId;
    public int tempPosition;

    /**
     * menu item wrapper class
     * @param id custom uid
     * @param menuId R.id.something
     * @param iconResourceId R.drawable.something
     * @param stringResourceId R.string.something
     * @param subMenuId R.id.something
     * @param subMenuIconResourceId R.drawable.something
     * @param subMenuStringResourceId R.string.something
     * @param actionType VISIBILITY_AS_ICON, VISIBILITY_AS_MENU_ITEM or VISIBILITY_HIDDEN
     */
    public CustomOrderMenuItem(int id, int menuId, int iconResourceId, int stringResourceId, int subMenuId, int subMenuIconResourceId, int subMenuStringResourceId, int actionType) {
        this.id = id;
        this.menuId = menuId;
        this.iconResourceId = iconResourceId;
        this.stringResourceId = stringResourceId;
        this.subMenuId = subMenuId;
        this.subMenuIconResourceId = subMenuIconResourceId;
        this.subMenuStringResourceId = subMenuStringResourceId;
        this.actionType = actionType;
    }

    /**
     * extraData is only looked at for ID_TOGGLE_FAVORITE. There, Boolean false gives the outline heart and true
     * the filled heart.
     */
    public int getIconResourceId(Object extraData) {
        switch (id) {
            // favorite item: icon reflects the current favorite state
            case CustomMenuManager.ID_TOGGLE_FAVORITE:
                if (extraData instanceof Boolean && extraData != null) {
                    return ((Boolean)extraData == false ? R.raw.svg_heartoutline : R.raw.svg_heart);
                }
            // A non-Boolean extraData for ID_TOGGLE_FAVORITE falls through to here and gets the stored icon.
            default:
                return iconResourceId;
        }
    }

    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }
}
