/*
 * Holds one menu's list of CustomOrderMenuItem entries. It offers lookups by either of an entry's
 * two ids, and counts how many visible entries show as icons and how many as menu items.
 */
package com.dordavio.quicksimplegallery.menu;

import java.util.ArrayList;

public class CustomOrderMenu {
    public ArrayList<CustomOrderMenuItem> mItems = new ArrayList<>();
    public boolean mIsVisible = true;
    public int mId;
    private boolean mHasThreeDotsMenu = true;

    public CustomOrderMenu(int id) {
        mId = id;
    }

    /**
     * Copies the list reference, not the items, so both menus then share one list. The three-dots
     * flag is not copied.
     */
    public void assign(CustomOrderMenu customOrderMenu) {
        this.mItems = customOrderMenu.mItems;
        this.mIsVisible = customOrderMenu.mIsVisible;
        this.mId = customOrderMenu.mId;
    }

    /**
     * Matches on menuId, while getItemVisibility matches on id. Returns null when nothing matches.
     */
    public CustomOrderMenuItem findItem(int id) {
        for (CustomOrderMenuItem item : mItems) {
            if (item.menuId == id) {
                return item;
            }
        }

        return null;
    }

    public boolean getHasThreeDotsMenu() { return mHasThreeDotsMenu; }

    /**
     * Returns the entry's actionType, or VISIBILITY_HIDDEN when no entry has that id. The entry's
     * isVisible flag is not consulted.
     */
    public int getItemVisibility(int id) {
        for (CustomOrderMenuItem item : mItems) {
            if (item.id == id) {
                return item.actionType;
            }
        }

        return CustomOrderMenuItem.VISIBILITY_HIDDEN;
    }

    public int getNumItems() {
        if (mItems == null) {
            return 0;
        }

        return mItems.size();
    }

    /**
     * Counts an entry only when its actionType is VISIBILITY_AS_ICON and isVisible is true. A null
     * list counts as zero, as in the other count method.
     */
    public int getNumVisibleItemsAsIcons() {
        if (mItems == null) {
            return 0;
        }

        int toReturn = 0;
        for (CustomOrderMenuItem item : mItems) {
            if (item.actionType == CustomOrderMenuItem.VISIBILITY_AS_ICON && item.isVisible) {
                toReturn += 1;
            }
        }

        return toReturn;
    }

    public int getNumVisibleItemsAsMenuItems() {
        if (mItems == null) {
            return 0;
        }

        int toReturn = 0;
        for (CustomOrderMenuItem item : mItems) {
            if (item.actionType == CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM && item.isVisible) {
                toReturn += 1;
            }
        }

        return toReturn;
    }

    public void resetAllIsProcessed() {
        for (CustomOrderMenuItem item : mItems) {
            item.isProcessed = false;
        }
    }

    public void setHasThreeDots(boolean hasThreeDotsMenu) { mHasThreeDotsMenu = hasThreeDotsMenu; }
}
