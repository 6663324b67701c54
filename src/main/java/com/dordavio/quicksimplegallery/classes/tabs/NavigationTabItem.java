/*
 * Plain data holder for one tab of the main screen. It can be built fully for display, or with
 * only the two values read from the stored order.
 */
package com.dordavio.quicksimplegallery.classes.tabs;

/**
 * One main-screen tab: its id (TabsNavigationManager.TAB_*), title, the id of its item in the
 * bottom navigation menu, its icon, whether it is shown, and its index in the stored order (-1
 * when it is not stored).
 */
public class NavigationTabItem {
    public int id;
    public String title;
    public int bottomNavigationViewItemId;
    public int iconResourceId;
    public boolean isVisible;
    /**
     * Left at -1 by both constructors; whoever reads the stored order sets it.
     */
    public int positionInJson = -1;

    public NavigationTabItem(int id, String title, int bottomNavigationViewItemId, int iconResourceId, boolean isVisible) {
        this.id = id;
        this.title = title;
        this.bottomNavigationViewItemId = bottomNavigationViewItemId;
        this.iconResourceId = iconResourceId;
        this.isVisible = isVisible;
    }

    /**
     * A tab as read from the stored order: only its id and visibility.
     */
    public NavigationTabItem(int id, boolean isVisible) {
        // title stays null and the resource ids stay 0 until they are filled in from the full tab
        // definition.
        this.id = id;
        this.isVisible = isVisible;
    }
}
