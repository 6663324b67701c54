/*
 * Builds, saves and renders the app's user-orderable toolbar, overflow, context and popup menus.
 * Each saved menu is a CustomOrderMenu kept in a static field that is filled on first use. Its
 * getter reads a JSON string from the "menuPreferences" SharedPreferences file and merges it with
 * a hard-coded default list through setupMenu. saveMenusToSharedPreferences writes that same
 * cached object back as JSON. Rendering runs the other way: addMenuItemsToTopToolbar and
 * fillOverflowMenu walk a menu's items into an Android Menu, and hand any of eight submenu ids to
 * addSubmenu, which gets its child entries from addSubmenuItems, the same method
 * processItemWithSubmenu uses for its popups. Most space-navigation and recycle-bin builders
 * return a fresh menu on each call that is never cached or saved.
 */
package com.dordavio.quicksimplegallery.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the cached menus and the media viewer background list below are
 * shared by the whole process rather than held per screen or per activity.
 */
public class CustomMenuManager {    
    
    /**
     * Keys that select a menu. They are passed to getMenu, getDefaultMenu, isTopToolbar and
     * saveMenusToSharedPreferences, and handed to the CustomOrderMenu constructor as the menu's
     * own id. getMenu and getDefaultMenu handle keys 1 to 10. saveMenusToSharedPreferences handles
     * 1 to 12.
     */
    public static final int MENU_FOLDERS_TOP = 1;
    public static final int MENU_FOLDERS_BOTTOM = 2;
    public static final int MENU_CONTEXT_FOLDERS_TOP = 3;
    public static final int MENU_CONTEXT_FOLDERS_BOTTOM = 4;
    public static final int MENU_IMAGES_TOP = 5;
    public static final int MENU_IMAGES_BOTTOM = 6;
    public static final int MENU_CONTEXT_IMAGES_TOP = 7;
    public static final int MENU_CONTEXT_IMAGES_BOTTOM = 8;
    public static final int MENU_IMAGE_VIEWER_TOP = 9;
    public static final int MENU_IMAGE_VIEWER_BOTTOM = 10;
    public static final int MENU_NESTED_FOLDERS_TOP = 11;
    public static final int MENU_NESTED_FOLDERS_BOTTOM = 12;
    public static final int MENU_CONTEXT_FOLDERS_CUSTOM_ORDER_TOP = 13;

    /**
     * Stable ids of menu entries, separate from Android R.id values. getJSONStringForMenu stores
     * these numbers, and setupMenu matches saved entries back to default items by them. Changing a
     * value orphans the saved position and action type of that entry, which then reappears at its
     * default place. Within one menu each value should appear once, because getMenuItemById
     * returns the first match. The sequence skips 43 and 44.
     */
    public static final int ID_ZOOM_IN = 1;
    public static final int ID_ZOOM_OUT = 2;
    public static final int ID_NEXT_IMAGE = 3;
    public static final int ID_PREVIOUS_IMAGE = 4;
    public static final int ID_ROTATE_CLOCKWISE_IMAGE_VIEWER = 5;
    public static final int ID_ROTATE_COUNTER_CLOCKWISE_IMAGE_VIEWER = 6;
    public static final int ID_EDIT = 7;
    public static final int ID_RENAME = 8;
    public static final int ID_SHARE = 9;
    public static final int ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION = 10;
    public static final int ID_SLIDESHOW = 11;
    public static final int ID_DETAILS = 12;
    public static final int ID_SORT_FOLDERS = 13;
    public static final int ID_NEW_FOLDER = 14;
    public static final int ID_SHOW_HIDDEN_FOLDERS = 15;
    public static final int ID_HIDE_HIDDEN_FOLDERS = 16;
    public static final int ID_SETTINGS = 17;
    public static final int ID_CAMERA = 18;
    public static final int ID_SORT_IMAGES = 19;
    public static final int ID_CREATE_NOMEDIA_FILE = 20;
    public static final int ID_DELETE_NOMEDIA_FILE = 21;
    public static final int ID_EXCLUDE_FOLDER = 22;
    public static final int ID_COPY_IMAGES = 23;
    public static final int ID_MOVE_IMAGES = 24;
    public static final int ID_FOLDERS_INCREASE_COLUMN_COUNT = 25;
    public static final int ID_FOLDERS_DECREASE_COLUMN_COUNT = 26;
    public static final int ID_PICK_MULTIPLE_OK = 27;
    public static final int ID_REFRESH_THUMBNAILS = 28;
    public static final int ID_IMAGES_INCREASE_COLUMN_COUNT = 29;
    public static final int ID_IMAGES_DECREASE_COLUMN_COUNT = 30;
    public static final int ID_PIN_FOLDER = 31;
    public static final int ID_DELETE_FOLDER = 32;
    public static final int ID_UNPIN_FOLDER = 33;
    public static final int ID_SET_IMAGE_AS = 34;
    public static final int ID_SORT_FOLDERS_IMAGES = 35;
    public static final int ID_ROTATE_SUBMENU = 36;
    public static final int ID_ROTATE_90_CLOCKWISE = 37;
    public static final int ID_ROTATE_90_COUNTER_CLOCKWISE = 38;
    public static final int ID_ROTATE_180 = 39;
    public static final int ID_COPY_MOVE_IMAGES = 40;
    public static final int ID_TOGGLE_FILENAME_VISIBILITY = 41;
    public static final int ID_SET_COVER_IMAGE_SUBMENU = 42;
    public static final int ID_RESTORE_FROM_RECYCLE_BIN = 45;
    public static final int ID_INFO_PANEL = 46;
    public static final int ID_DELETE_ALL = 47;
    public static final int ID_LOCK_FOLDER = 48;
    public static final int ID_UNLOCK_FOLDER = 49;
    public static final int ID_SWITCH_TO_ALL_IMAGES_VIEW = 50;
    public static final int ID_SWITCH_TO_FOLDERS_VIEW = 51;
    public static final int ID_TOGGLE_FAVORITE = 52;
    public static final int ID_SWITCH_TO_FOLDER_CUSTOM_SORT = 53;
    public static final int ID_SAVE_CUSTOM_ORDER = 54;
    public static final int ID_RESET_CUSTOM_ORDER = 55;
    public static final int ID_CANCEL_CUSTOM_ORDER = 56;
    public static final int ID_CHANGE_MEDIA_VIEWER_BACKGROUND = 57;
    public static final int ID_FILTER_IMAGES = 58;
    public static final int ID_SET_FOLDER_FAVORITE = 59;
    public static final int ID_UNSET_FOLDER_FAVORITE = 60;
    public static final int ID_FOLDER_FAVORITE = 61;
    public static final int ID_SET_IMAGE_FAVORITE = 62;
    public static final int ID_UNSET_IMAGE_FAVORITE = 63;
    public static final int ID_IMAGE_FAVORITE = 64;
    public static final int ID_TOGGLE_IMAGE_FAVORITE = 65;
    public static final int ID_TOGGLE_FOLDER_FAVORITE = 66;

    /**
     * SharedPreferences file name and one key per saved menu. Each key holds the JSON text
     * produced by getJSONStringForMenu. These exact strings, spelling included, are what sits on
     * disk. Editing one leaves the old data under the former key, and the matching getter then
     * falls back to its defaults.
     */
    public static String PREFERENCES_NAME = "menuPreferences";
    public static String PREFERENCES_FOLDERS_TOP_MENU = "foldersTopMenu";
    public static String PREFERENCES_FOLDERS_BOTTOM_MENU = "foldersBottomMenu";
    public static String PREFERENCES_FOLDERS_TOP_CONTEXT_MENU = "foldersTopContextMenu";
    public static String PREFERENCES_FOLDERS_BOTTOM_CONTEXT_MENU = "foldersBottomContextMenu";
    public static String PREFERENCES_IMAGES_TOP_MENU = "imagesTopMenu";
    public static String PREFERENCES_IMAGES_BOTTOM_MENU  = "imagesBottomMenu";
    public static String PREFERENCES_IMAGES_TOP_CONTEXT_MENU  = "imagesTopContextMenu";
    public static String PREFERENCES_IMAGES_BOTTOM_CONTEXT_MENU = "imagesBottomContexMenu";
    public static String PREFERENCES_IMAGE_VIEWER_TOP_MENU = "imageViewerTopMenu";
    public static String PREFERENCES_IMAGE_VIEWER_BOTTOM_MENU = "imageViewerBottomMenu";
    public static String PREFERENCES_NESTED_FOLDERS_TOP = "nestedFoldersTopMenu";
    public static String PREFERENCES_NESTED_FOLDERS_BOTTOM = "nestedFoldersBottomMenu";

    /**
     * Lazily loaded caches, one per saved menu. Each getter fills its field on the first call and
     * returns the same object from then on. UI code that reorders items or changes their action
     * type on that object is therefore changing what saveMenusToSharedPreferences will later
     * write. Nothing in this class sets these fields back to null.
     */
    private static CustomOrderMenu mFoldersTopMenu;
    private static CustomOrderMenu mFoldersBottomMenu;
    private static CustomOrderMenu mFoldersTopContextMenu;
    private static CustomOrderMenu mFoldersBottomContextMenu;
    private static CustomOrderMenu mImagesTopMenu;
    private static CustomOrderMenu mImagesBottomMenu;
    private static CustomOrderMenu mImagesTopContextMenu;
    private static CustomOrderMenu mImagesBottomContextMenu;
    private static CustomOrderMenu mImageViewerTopMenu;
    private static CustomOrderMenu mImageViewerBottomMenu;
    private static CustomOrderMenu mFoldersCustomOrderTopContextMenu;
    private static CustomOrderMenu mNestedFoldersTopMenu;
    private static CustomOrderMenu mNestedFoldersBottomMenu;

    /**
     * Maps a menu key to its cached, user-customised menu through the lazy getters, loading it
     * from preferences on first use. The nested folder menus (keys 11 and 12) are reached only
     * through getNestedFoldersTopMenu and getNestedFoldersBottomMenu.
     */
    public static CustomOrderMenu getMenu(int menu) {
        switch (menu) {
            case CustomMenuManager.MENU_FOLDERS_TOP:
                return getFoldersTopMenu();
            case CustomMenuManager.MENU_FOLDERS_BOTTOM:
                return getFoldersBottomMenu();
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_TOP:
                return getFoldersTopContextMenu();
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_BOTTOM:
                return getFoldersBottomContextMenu();
            case CustomMenuManager.MENU_IMAGES_TOP:
                return getImagesTopMenu();
            case CustomMenuManager.MENU_IMAGES_BOTTOM:
                return getImagesBottomMenu();
            case CustomMenuManager.MENU_CONTEXT_IMAGES_TOP:
                return getImagesTopContextMenu();
            case CustomMenuManager.MENU_CONTEXT_IMAGES_BOTTOM:
                return getImagesBottomContextMenu();
            case CustomMenuManager.MENU_IMAGE_VIEWER_TOP:
                return getImageViewerTopMenu();
            case CustomMenuManager.MENU_IMAGE_VIEWER_BOTTOM:
                return getImageViewerBottomMenu();
            // Any key outside 1 to 10 yields null, so callers must check the result before reading
            // mItems.
            default:
                return null;
        }
    }

    /**
     * Builds a brand-new factory-default menu for the key without touching the caches or
     * SharedPreferences. Its item objects are not the cached ones, so changing them leaves the
     * live menu alone until the caller copies them over. Keys outside 1 to 10 return null, as in
     * getMenu.
     */
    public static CustomOrderMenu getDefaultMenu(int menu) {
        switch (menu) {
            case CustomMenuManager.MENU_FOLDERS_TOP:
                return createFoldersTopMenu(menu);
            case CustomMenuManager.MENU_FOLDERS_BOTTOM:
                return createFoldersBottomMenu(menu);
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_TOP:
                return createFoldersTopContextMenu(menu);
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_BOTTOM:
                return createFoldersBottomContextMenu(menu);
            case CustomMenuManager.MENU_IMAGES_TOP:
                return createImagesTopMenu(menu);
            case CustomMenuManager.MENU_IMAGES_BOTTOM:
                return createImagesBottomMenu(menu);
            case CustomMenuManager.MENU_CONTEXT_IMAGES_TOP:
                return createImagesTopContextMenu(menu);
            case CustomMenuManager.MENU_CONTEXT_IMAGES_BOTTOM:
                return createImagesBottomContextMenu(menu);
            case CustomMenuManager.MENU_IMAGE_VIEWER_TOP:
                return createImageViewerTopMenu(menu);
            case CustomMenuManager.MENU_IMAGE_VIEWER_BOTTOM:
                return createImageViewerBottomMenu(menu);
            default:
                return null;
        }
    }

    /**
     * True only for keys 1, 3, 5, 7 and 9, the five top keys among the first ten. It is false for
     * every bottom key and for any other value, including the nested folders top key 11.
     */
    public static boolean isTopToolbar(int menu) {
        if (menu == MENU_FOLDERS_TOP
                || menu == MENU_CONTEXT_FOLDERS_TOP
                || menu == MENU_IMAGES_TOP
                || menu == MENU_CONTEXT_IMAGES_TOP
                || menu == MENU_IMAGE_VIEWER_TOP) {
            return true;
        }

        return false;
    }

    /**
     * Adds the menu's non-hidden items to a toolbar Menu in list order. The first icon-type
     * entries, up to _maxIconCount of them, get SHOW_AS_ACTION_ALWAYS. Every other added entry,
     * including icon entries past the cap and menu-item entries, goes to the overflow with
     * SHOW_AS_ACTION_NEVER. Example with a cap of 3 and icon items A, B, hideHiddenFolders, C, D:
     * A and B raise count to 2, hideHiddenFolders is shown without being counted, C brings it to
     * 3, and D fails count < 3, so it lands in the overflow.
     */
    public static void addMenuItemsToTopToolbar(CustomOrderMenu _menu, Menu _toolbarMenu, int _maxIconCount, int _iconColor, Context _context) {
        CustomOrderMenu menu = _menu;
        Menu topToolbar = _toolbarMenu;
        // Number of icons counted toward the cap so far. It only grows, so once it reaches the cap
        // every later item goes to the overflow, even icon-type ones.
        int count = 0;
        int maxIconCount = _maxIconCount;

        for (CustomOrderMenuItem menuItem : menu.mItems) {

            // Hidden entries are skipped entirely. They get no MenuItem, so a later findItem on
            // this Menu for their R.id finds nothing to toggle.
            if (menuItem.actionType == CustomOrderMenuItem.VISIBILITY_HIDDEN) {
                continue;
            }

            // Whether this entry becomes an always-visible action icon. The same flag also sets
            // the showAsAction value of submenu headers built by addSubmenu.
            boolean isAdded = false;

            //Only items with action type 1 are shown as icons, up to the maximum count
            if (count < maxIconCount && menuItem.actionType == CustomOrderMenuItem.VISIBILITY_AS_ICON) {
                isAdded = true;
            }

            // Ids that take a submenu are built by addSubmenu, which returns true and does the
            // whole job. Only for other ids is a plain MenuItem made here. In both cases the
            // counting step below still runs.
            if (!addSubmenu(menuItem, _toolbarMenu, isAdded)) {
                // The Android item id is menuItem.menuId, an R.id value, not the ID_* number.
                // Click handlers therefore see R.id values. Order is Menu.NONE, so items appear in
                // insertion order, which is the list order.
                MenuItem curMenuItem = topToolbar.add(Menu.NONE, menuItem.menuId, Menu.NONE, menuItem.stringResourceId);
                // Entries past the cap fall back to the overflow here rather than being dropped.
                curMenuItem.setShowAsAction(isAdded ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                // The icon is set on overflow entries as well. It is tinted with the caller's
                // colour, boxed into an Integer for ToolbarIconsManager.
                curMenuItem.setIcon(ToolbarIconsManager.getIcon(menuItem.iconResourceId, _context, Integer.valueOf(_iconColor)));

                if (menuItem.actionType == CustomOrderMenuItem.VISIBILITY_HIDDEN) {
                    curMenuItem.setVisible(false);
                }
            }

            // hideHiddenFoldersMenuItem is exempt from the cap. It can show as an icon without
            // using up one of the _maxIconCount slots, which leaves room for one more icon after
            // it.
            if (isAdded && menuItem.menuId != R.id.hideHiddenFoldersMenuItem) {
                count++;
            }
        }
    }

    /**
     * Fills an overflow-style menu with the entries that belong there: those whose actionType
     * marks them as menu items, plus any flagged forceShowInOverflow, provided isVisible is also
     * set. Unlike addMenuItemsToTopToolbar it sets no icons and no showAsAction flags on plain
     * items and applies no cap. Order is list order. A null menu, such as the one returned by
     * getRecycleBinMenuItemsForSpaceNavigationContextMenu, leaves overflowMenu untouched.
     */
    public static void fillOverflowMenu(CustomOrderMenu menu, Menu overflowMenu) {
        if (menu == null) {
            return;
        }

        for (CustomOrderMenuItem menuItem : menu.mItems) {
            // An icon or hidden entry still gets through this filter when its forceShowInOverflow
            // flag is set.
            if (menuItem.actionType != CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM && !menuItem.forceShowInOverflow) {
                continue;
            }

            // isVisible is a runtime flag separate from actionType, and both checks must pass. An
            // item marked as a menu item but with isVisible false is left out.
            if (!menuItem.isVisible) {
                continue;
            }

            // Submenu headers are given false, so they get SHOW_AS_ACTION_NEVER and no icon.
            boolean isSubmenuAdded = addSubmenu(menuItem, overflowMenu, false);

             if (!isSubmenuAdded) {
                // The item is added with neither an icon nor a showAsAction flag. It uses the R.id
                // value as its id, as the toolbar path does.
                overflowMenu.add(Menu.NONE, menuItem.menuId, Menu.NONE, menuItem.stringResourceId);
            }
        }
    }

    /**
     * Serialises one cached menu and stores it under its key. It calls the getter rather than
     * reading the field, so a menu that was never loaded is first loaded (from saved JSON or
     * defaults) and then written back unchanged. Keys 1 to 12 are handled. An unknown key puts
     * nothing, but apply() still runs on the empty editor. A null context returns before anything
     * is written.
     */
    public static void saveMenusToSharedPreferences(Context context, int menu) {
        if (context == null) {
            return;
        }

        // MODE_PRIVATE and the same file name that loadMenusFromSharedPreferences reads, although
        // the reader goes through Globals.mApplicationContext rather than the context passed here.
        SharedPreferences.Editor sharedPrefsEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();

        switch (menu) {
            case CustomMenuManager.MENU_FOLDERS_TOP:
                sharedPrefsEditor.putString(PREFERENCES_FOLDERS_TOP_MENU, getJSONStringForMenu(getFoldersTopMenu()));
                break;
            case CustomMenuManager.MENU_FOLDERS_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_FOLDERS_BOTTOM_MENU, getJSONStringForMenu(getFoldersBottomMenu()));
                break;
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_TOP:
                sharedPrefsEditor.putString(PREFERENCES_FOLDERS_TOP_CONTEXT_MENU, getJSONStringForMenu(getFoldersTopContextMenu()));
                break;
            case CustomMenuManager.MENU_CONTEXT_FOLDERS_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_FOLDERS_BOTTOM_CONTEXT_MENU, getJSONStringForMenu(getFoldersBottomContextMenu()));
                break;
            case CustomMenuManager.MENU_IMAGES_TOP:
                sharedPrefsEditor.putString(PREFERENCES_IMAGES_TOP_MENU, getJSONStringForMenu(getImagesTopMenu()));
                break;
            case CustomMenuManager.MENU_IMAGES_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_IMAGES_BOTTOM_MENU, getJSONStringForMenu(getImagesBottomMenu()));
                break;
            case CustomMenuManager.MENU_CONTEXT_IMAGES_TOP:
                sharedPrefsEditor.putString(PREFERENCES_IMAGES_TOP_CONTEXT_MENU, getJSONStringForMenu(getImagesTopContextMenu()));
                break;
            case CustomMenuManager.MENU_CONTEXT_IMAGES_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_IMAGES_BOTTOM_CONTEXT_MENU, getJSONStringForMenu(getImagesBottomContextMenu()));
                break;
            case CustomMenuManager.MENU_IMAGE_VIEWER_TOP:
                sharedPrefsEditor.putString(PREFERENCES_IMAGE_VIEWER_TOP_MENU, getJSONStringForMenu(getImageViewerTopMenu()));
                break;
            case CustomMenuManager.MENU_IMAGE_VIEWER_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_IMAGE_VIEWER_BOTTOM_MENU, getJSONStringForMenu(getImageViewerBottomMenu()));
                break;
            case CustomMenuManager.MENU_NESTED_FOLDERS_TOP:
                sharedPrefsEditor.putString(PREFERENCES_NESTED_FOLDERS_TOP, getJSONStringForMenu(getNestedFoldersTopMenu()));
                break;
            case CustomMenuManager.MENU_NESTED_FOLDERS_BOTTOM:
                sharedPrefsEditor.putString(PREFERENCES_NESTED_FOLDERS_BOTTOM, getJSONStringForMenu(getNestedFoldersBottomMenu()));
                break;
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the caller gets no success or failure result.
        sharedPrefsEditor.apply();
    }

    /**
     * Lazy getter. On the first call it builds the default list and lets
     * loadMenusFromSharedPreferences return either that default or a merged custom order. Later
     * calls return the cached object. The default is built even when saved JSON exists, because
     * setupMenu needs it to resolve saved ids and to fill in entries the saved order lacks.
     */
    public static CustomOrderMenu getFoldersTopMenu() {
        if (mFoldersTopMenu == null) {
            mFoldersTopMenu = loadMenusFromSharedPreferences(PREFERENCES_FOLDERS_TOP_MENU, createFoldersTopMenu(MENU_FOLDERS_TOP));
        }

        return mFoldersTopMenu;
    }

    /**
     * Same lazy pattern. createFoldersBottomMenu is the only default builder here that sets
     * mIsVisible to true. That value counts only when no valid JSON is saved, since setupMenu
     * otherwise takes isVisible from the stored text.
     */
    public static CustomOrderMenu getFoldersBottomMenu() {
        if (mFoldersBottomMenu == null) {
            mFoldersBottomMenu = loadMenusFromSharedPreferences(PREFERENCES_FOLDERS_BOTTOM_MENU, createFoldersBottomMenu(MENU_FOLDERS_BOTTOM));
        }

        return mFoldersBottomMenu;
    }

    /**
     * Folder context menu for the top bar, loaded once. Its saved form lives under the
     * "foldersTopContextMenu" key.
     */
    public static CustomOrderMenu getFoldersTopContextMenu() {
        if (mFoldersTopContextMenu == null) {
            mFoldersTopContextMenu = loadMenusFromSharedPreferences(PREFERENCES_FOLDERS_TOP_CONTEXT_MENU, createFoldersTopContextMenu(MENU_CONTEXT_FOLDERS_TOP));
        }

        return mFoldersTopContextMenu;
    }

    /**
     * Folder context menu for the bottom bar. It is cached separately from the top version, so the
     * two can hold different orders and action types for the same actions.
     */
    public static CustomOrderMenu getFoldersBottomContextMenu() {
        if (mFoldersBottomContextMenu == null) {
            mFoldersBottomContextMenu = loadMenusFromSharedPreferences(PREFERENCES_FOLDERS_BOTTOM_CONTEXT_MENU, createFoldersBottomContextMenu(MENU_CONTEXT_FOLDERS_BOTTOM));
        }

        return mFoldersBottomContextMenu;
    }

    /**
     * Top bar menu of the image list, loaded and merged with createImagesTopMenu's defaults on the
     * first call.
     */
    public static CustomOrderMenu getImagesTopMenu() {
        if (mImagesTopMenu == null) {
            mImagesTopMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGES_TOP_MENU, createImagesTopMenu(MENU_IMAGES_TOP));
        }

        return mImagesTopMenu;
    }

    /**
     * Bottom bar menu of the image list. Its cache is independent of the top one, so customising
     * one bar does not affect the other.
     */
    public static CustomOrderMenu getImagesBottomMenu() {
        if (mImagesBottomMenu == null) {
            mImagesBottomMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGES_BOTTOM_MENU, createImagesBottomMenu(MENU_IMAGES_BOTTOM));
        }

        return mImagesBottomMenu;
    }

    /**
     * Image list context menu for the top bar. Multi-select actions such as share and delete live
     * here.
     */
    public static CustomOrderMenu getImagesTopContextMenu() {
        if (mImagesTopContextMenu == null) {
            mImagesTopContextMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGES_TOP_CONTEXT_MENU, createImagesTopContextMenu(MENU_CONTEXT_IMAGES_TOP));
        }

        return mImagesTopContextMenu;
    }

    /**
     * Image list context menu for the bottom bar. Its key constant is used as written, so renaming
     * that string would leave saved data unreachable.
     */
    public static CustomOrderMenu getImagesBottomContextMenu() {
        if (mImagesBottomContextMenu == null) {
            mImagesBottomContextMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGES_BOTTOM_CONTEXT_MENU, createImagesBottomContextMenu(MENU_CONTEXT_IMAGES_BOTTOM));
        }

        return mImagesBottomContextMenu;
    }

    /**
     * The first call of any of these getters needs Globals.mApplicationContext to be set, because
     * loadMenusFromSharedPreferences reads preferences through it.
     */
    public static CustomOrderMenu getImageViewerTopMenu() {
        if (mImageViewerTopMenu == null) {
            mImageViewerTopMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGE_VIEWER_TOP_MENU, createImageViewerTopMenu(MENU_IMAGE_VIEWER_TOP));
        }

        return mImageViewerTopMenu;
    }

    /**
     * The default list depends on AppVersionsManager.isGalleryElitePro(). On other builds a saved
     * entry with ID_CHANGE_MEDIA_VIEWER_BACKGROUND finds no default item and is dropped during the
     * merge.
     */
    public static CustomOrderMenu getImageViewerBottomMenu() {
        if (mImageViewerBottomMenu == null) {
            mImageViewerBottomMenu = loadMenusFromSharedPreferences(PREFERENCES_IMAGE_VIEWER_BOTTOM_MENU, createImageViewerBottomMenu(MENU_IMAGE_VIEWER_BOTTOM));
        }

        return mImageViewerBottomMenu;
    }

    /**
     * The nested folder menus are reached only through these two getters and through keys 11 and
     * 12 of saveMenusToSharedPreferences. getMenu and getDefaultMenu do not map them.
     */
    public static CustomOrderMenu getNestedFoldersTopMenu() {
        if (mNestedFoldersTopMenu == null) {
            mNestedFoldersTopMenu = loadMenusFromSharedPreferences(PREFERENCES_NESTED_FOLDERS_TOP, createNestedFoldersTopMenu(MENU_NESTED_FOLDERS_TOP));
        }

        return mNestedFoldersTopMenu;
    }

    public static CustomOrderMenu getNestedFoldersBottomMenu() {
        if (mNestedFoldersBottomMenu == null) {
            mNestedFoldersBottomMenu = loadMenusFromSharedPreferences(PREFERENCES_NESTED_FOLDERS_BOTTOM, createNestedFoldersBottomMenu(MENU_NESTED_FOLDERS_BOTTOM));
        }

        return mNestedFoldersBottomMenu;
    }

    /**
     * Factory list for key 1. The order here is the default display order. It is also the order in
     * which entries missing from a saved custom order are appended after it. Hidden entries, such
     * as filter and column count, are still listed, so they keep a place and can be given another
     * action type and saved.
     */
    private static CustomOrderMenu createFoldersTopMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_FOLDERS, R.id.sortFoldersMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SWITCH_TO_FOLDER_CUSTOM_SORT, R.id.switchToFoldersCustomSort, R.raw.svg_custom_sort, R.string.listOfFolders_customSort, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_INCREASE_COLUMN_COUNT, R.id.foldersIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfFolders_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_DECREASE_COLUMN_COUNT, R.id.foldersDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfFolders_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SHOW_HIDDEN_FOLDERS, R.id.showHiddenFoldersMenuItem, R.raw.svg_eye_off, R.string.listOfFolders_showHiddenFolders, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        // This icon entry is the one addMenuItemsToTopToolbar leaves out of its icon cap.
        newMenu.mItems.add(new CustomOrderMenuItem(ID_HIDE_HIDDEN_FOLDERS, R.id.hideHiddenFoldersMenuItem, R.raw.svg_eye_off, R.string.listOfFolders_hideHiddenFolders, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        // These two entries exist only when isGallery() is true. On other builds, saved ids 50 and
        // 51 match no default and are dropped by setupMenu.
        if (AppVersionsManager.isGallery()) {   //50, 51
            newMenu.mItems.add(new CustomOrderMenuItem(ID_SWITCH_TO_ALL_IMAGES_VIEW, R.id.switchToAllImagesViewMenuItem, R.raw.svg_decrease_column_count, R.string.listOfFolders_switchToAllImagesView, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
            newMenu.mItems.add(new CustomOrderMenuItem(ID_SWITCH_TO_FOLDERS_VIEW, R.id.switchToFoldersViewMenuItem, R.raw.svg_decrease_column_count, R.string.listOfFolders_switchToFoldersView, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        }

        return newMenu;
    }

    /**
     * The sort entry's menuId is sortFoldersImagesMenuItem. That makes addSubmenu render it as a
     * submenu whose children are the images sort and folders sort entries. It is built with the
     * longer constructor form that carries extra submenu values.
     */
    private static CustomOrderMenu createNestedFoldersTopMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_FOLDERS_IMAGES, R.id.sortFoldersImagesMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, 1, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        return newMenu;
    }

    /**
     * Same four entries as the nested top menu, but the sort entry uses the short constructor. It
     * is still rendered as a submenu, because addSubmenu decides by menuId alone.
     */
    private static CustomOrderMenu createNestedFoldersBottomMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_FOLDERS_IMAGES, R.id.sortFoldersImagesMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        return newMenu;
    }

    /**
     * Factory list for key 2. All four leading entries are icons. With a small icon cap in
     * addMenuItemsToTopToolbar, the later icon entry for filtering is the first to fall into the
     * overflow.
     */
    private static CustomOrderMenu createFoldersBottomMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mIsVisible = true;

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_FOLDERS, R.id.sortFoldersMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //13
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //14
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //18
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //17
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SWITCH_TO_FOLDER_CUSTOM_SORT, R.id.switchToFoldersCustomSort, R.raw.svg_custom_sort, R.string.listOfFolders_customSort, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_INCREASE_COLUMN_COUNT, R.id.foldersIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfFolders_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_DECREASE_COLUMN_COUNT, R.id.foldersDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfFolders_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));

        return newMenu;
    }

    /**
     * Factory list for the folder top context menu. Opposite actions such as pin and unpin, or
     * create and delete the nomedia file, are both listed. Each keeps its own saved position and
     * action type.
     */
    private static CustomOrderMenu createFoldersTopContextMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.folderDetailsMenuItem, R.raw.svg_information, R.string.listOfFolders_details, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //12
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EXCLUDE_FOLDER, R.id.excludeFoldersMenuItem, R.raw.svg_folder_exclude, R.string.listOfFolders_exclude, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //22
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameFolderMenuItem, R.raw.svg_rename, R.string.listOfFolders_rename, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //8
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //31
        newMenu.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM)); //33
        // The menuId setCoverImageSubmenu makes this a submenu holding the pick-cover and
        // default-cover children from addSubmenuItems.
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //42
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CREATE_NOMEDIA_FILE, R.id.createNomediaFileMenuItem, R.raw.svg_eye_off, R.string.listOfFolders_hideFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //20
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_NOMEDIA_FILE, R.id.deleteNomediaFileMenuItem, R.raw.svg_eye_off, R.string.listOfFolders_unhideFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //21

        return newMenu;
    }

    /**
     * Bottom context menu for folders. Five leading icons here, against three in the top version,
     * so more actions sit on the bar by default.
     */
    private static CustomOrderMenu createFoldersBottomContextMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.folderDetailsMenuItem, R.raw.svg_information, R.string.listOfFolders_details, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //12
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameFolderMenuItem, R.raw.svg_rename, R.string.listOfFolders_rename, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //8
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //31
        newMenu.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON)); //33
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EXCLUDE_FOLDER, R.id.excludeFoldersMenuItem, R.raw.svg_folder_exclude, R.string.listOfFolders_exclude, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //22
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, 0, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //42
        newMenu.mItems.add(new CustomOrderMenuItem(ID_LOCK_FOLDER, R.id.lockFolderMenuItem, R.raw.svg_lock, R.string.listOfFolders_lockFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_UNLOCK_FOLDER, R.id.unlockFolderMenuItem, R.raw.svg_unlock, R.string.listOfFolders_unlockFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return newMenu;
    }

    /**
     * Image viewer top defaults. The combined copy/move entry is a menu item and opens a submenu
     * whose children reuse copyImagesToMenuItem and moveImagesToMenuItem. These are the same R.ids
     * as the hidden standalone copy and move entries below, so one click handler serves both.
     */
    private static CustomOrderMenu createImageViewerTopMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.imageViewer_slideshow, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImageMenuItem, R.raw.svg_delete, R.string.imageViewer_delete, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.imageViewer_details, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //12
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SHARE, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.imageViewer_share, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //9
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_MOVE_IMAGES, R.id.copyMoveImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMoveMenuItem, 1, R.raw.svg_copy, R.id.copyMoveImagesToMenuItemSubmenu, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));    //40
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_IMAGES, R.id.copyImagesToMenuItem, R.raw.svg_copy, R.string.imageViewer_copy, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //23
        newMenu.mItems.add(new CustomOrderMenuItem(ID_MOVE_IMAGES, R.id.moveImagesToMenuItem, R.raw.svg_move, R.string.imageViewer_move, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //24
        // The rotate entry uses the short constructor. addSubmenu still builds it as a submenu
        // with the 90° clockwise, 90° counter-clockwise and 180° children.
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ROTATE_SUBMENU, R.id.rotateSubmenu, R.raw.svg_rotate_clockwise, R.string.imageViewer_rotate, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EDIT, R.id.editImageMenuItem, R.raw.svg_edit, R.string.imageViewer_edit, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //7
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.imageViewer_rename, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM)); //8
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, R.raw.svg_set_as, R.string.imageViewer_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //34
        // Zoom and previous/next entries start hidden. They stay in the list so they keep a place
        // when the user enables them.
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ZOOM_IN, R.id.zoomInMenuItem, R.raw.svg_magnify_plus, R.string.imageViewer_zoomIn, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //1
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ZOOM_OUT, R.id.zoomOutMenuItem, R.raw.svg_magnify_minus, R.string.imageViewer_zoomOut, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //2
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEXT_IMAGE, R.id.nextImageMenuItem, R.raw.svg_right, R.string.imageViewer_nextImage, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //3
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PREVIOUS_IMAGE, R.id.previousImageMenuItem, R.raw.svg_left, R.string.imageViewer_previousImage, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //4
        newMenu.mItems.add(new CustomOrderMenuItem(ID_INFO_PANEL, R.id.infoPanelMenuItem, R.raw.svg_info_panel, R.string.imageViewer_infoPanelMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return newMenu;
    }

    /**
     * Image viewer bottom defaults. These match the top list, plus a favourite toggle icon after
     * copy/move and a build-dependent background entry at the end.
     */
    private static CustomOrderMenu createImageViewerBottomMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.imageViewer_slideshow, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImageMenuItem, R.raw.svg_delete, R.string.imageViewer_delete, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.imageViewer_details, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //12
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SHARE, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.imageViewer_share, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //9
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_MOVE_IMAGES, R.id.copyMoveImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMoveMenuItem, 1, R.raw.svg_copy, R.id.copyMoveImagesToMenuItemSubmenu, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));    //40

        newMenu.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FAVORITE, R.id.toggleImageFavoriteMenuItem, R.raw.svg_heart, R.string.imageViewer_toggleFavoriteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_IMAGES, R.id.copyImagesToMenuItem, R.raw.svg_copy, R.string.imageViewer_copy, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //23
        newMenu.mItems.add(new CustomOrderMenuItem(ID_MOVE_IMAGES, R.id.moveImagesToMenuItem, R.raw.svg_move, R.string.imageViewer_move, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //24
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ROTATE_SUBMENU, R.id.rotateSubmenu, R.raw.svg_rotate_clockwise, R.string.imageViewer_rotate, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EDIT, R.id.editImageMenuItem, R.raw.svg_edit, R.string.imageViewer_edit, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //7
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.imageViewer_rename, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM)); //8
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, R.raw.svg_set_as, R.string.imageViewer_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //34
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ZOOM_IN, R.id.zoomInMenuItem, R.raw.svg_magnify_plus, R.string.imageViewer_zoomIn, CustomOrderMenuItem.VISIBILITY_HIDDEN));   //1
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ZOOM_OUT, R.id.zoomOutMenuItem, R.raw.svg_magnify_minus, R.string.imageViewer_zoomOut, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //2
        newMenu.mItems.add(new CustomOrderMenuItem(ID_NEXT_IMAGE, R.id.nextImageMenuItem, R.raw.svg_right, R.string.imageViewer_nextImage, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //3
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PREVIOUS_IMAGE, R.id.previousImageMenuItem, R.raw.svg_left, R.string.imageViewer_previousImage, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //4
        newMenu.mItems.add(new CustomOrderMenuItem(ID_INFO_PANEL, R.id.infoPanelMenuItem, R.raw.svg_info_panel, R.string.imageViewer_infoPanelMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        // Only on this build does the list contain the background chooser. Its children come from
        // getMediaViewerBackgrounds through addSubmenuItems.
        if (AppVersionsManager.isGalleryElitePro()) {
            newMenu.mItems.add(new CustomOrderMenuItem(ID_CHANGE_MEDIA_VIEWER_BACKGROUND, R.id.changeMediaViewerBackgroundMenuItem, R.raw.svg_change_background, R.string.imageViewer_changeMediaViewerBackground, 3, R.raw.svg_change_background, R.id.changeMediaViewerBackgroundSubmenu, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        }

        return newMenu;
    }

    /**
     * Image list top bar defaults. Filter and column count entries start hidden, while settings is
     * the fifth icon entry after sort, slideshow, camera and filename toggle.
     */
    private static CustomOrderMenu createImagesTopMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_IMAGES, R.id.sortImagesMenuItem, R.raw.svg_sort, R.string.listOfImages_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.listOfImages_slideshow, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //18
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //41
        newMenu.mItems.add(new CustomOrderMenuItem(ID_IMAGES_INCREASE_COLUMN_COUNT, R.id.imagesIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfImages_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_IMAGES_DECREASE_COLUMN_COUNT, R.id.imagesDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfImages_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //17

        return newMenu;
    }

    /**
     * Image list bottom bar defaults. The filter entry is an icon here but hidden in the top list,
     * so the two bars start out different.
     */
    private static CustomOrderMenu createImagesBottomMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_IMAGES, R.id.sortImagesMenuItem, R.raw.svg_sort, R.string.listOfImages_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.listOfImages_slideshow, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //18
        newMenu.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //41
        newMenu.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //17
        newMenu.mItems.add(new CustomOrderMenuItem(ID_IMAGES_INCREASE_COLUMN_COUNT, R.id.imagesIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfImages_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_IMAGES_DECREASE_COLUMN_COUNT, R.id.imagesDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfImages_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_HIDDEN));

        return newMenu;
    }

    /**
     * Image list top context defaults. The delete entry's menuId makes addSubmenu render it as a
     * submenu with one child, deleteImagesDirectlyMenuItem. A delete therefore takes a second tap
     * on that child.
     */
    private static CustomOrderMenu createImagesTopContextMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SHARE, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.listOfImages_shareMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EDIT, R.id.editImageMenuItem, R.raw.svg_edit, R.string.listOfImages_editMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        // In this menu the combined copy/move submenu is hidden and the separate copy and move
        // entries are menu items. The bottom context menu reverses this.
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_MOVE_IMAGES, R.id.copyMoveImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMoveMenuItem, R.id.copyMoveImagesToMenuItemSubmenu, R.raw.svg_copy, R.id.copyMoveImagesToMenuItemSubmenu, CustomOrderMenuItem.VISIBILITY_HIDDEN));    //40
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_IMAGES, R.id.copyImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_MOVE_IMAGES, R.id.moveImagesToMenuItem, R.raw.svg_move, R.string.listOfImages_moveMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.listOfImages_renameMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_REFRESH_THUMBNAILS, R.id.refreshThumbnailsMenuItem, R.raw.svg_refresh, R.string.listOfImages_refreshThumbnails, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, R.raw.svg_magic_wand, R.string.listOfImages_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ROTATE_SUBMENU, R.id.rotateSubmenu, R.raw.svg_rotate, R.string.listOfImages_rotateMenuItem, R.id.rotateSubmenu_dummy, 0, R.string.listOfImages_rotateMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return newMenu;
    }

    /**
     * Recycle-bin selection menu, built fresh with menu id 0 on each call and never cached or
     * saved. It holds delete, restore and details as icons, the same three entries as the bottom
     * version.
     */
    public static CustomOrderMenu createRecycleBinImagesTopContextMenu() {
        CustomOrderMenu newMenu = new CustomOrderMenu(0);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RESTORE_FROM_RECYCLE_BIN, R.id.restoreFromRecycleBin, R.raw.svg_recycle_bin_restore, R.string.listOfImages_restoreFromRecycleBin, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //45
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return newMenu;
    }

    /**
     * Image list bottom context defaults. Six icon entries lead, including copy/move and rotate,
     * which become submenu headers with icons only if they fall within the caller's icon cap.
     */
    private static CustomOrderMenu createImagesBottomContextMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_SHARE, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.listOfImages_shareMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_MOVE_IMAGES, R.id.copyMoveImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMoveMenuItem, R.id.copyMoveImagesToMenuItemSubmenu, R.raw.svg_copy, R.id.copyMoveImagesToMenuItemSubmenu, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //40
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.listOfImages_renameMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_ROTATE_SUBMENU, R.id.rotateSubmenu, R.raw.svg_rotate, R.string.listOfImages_rotateMenuItem, R.id.rotateSubmenu_dummy, 0, R.string.listOfImages_rotateMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_REFRESH_THUMBNAILS, R.id.refreshThumbnailsMenuItem, R.raw.svg_refresh, R.string.listOfImages_refreshThumbnails, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_EDIT, R.id.editImageMenuItem, R.raw.svg_edit, R.string.listOfImages_editMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, R.raw.svg_magic_wand, R.string.listOfImages_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_COPY_IMAGES, R.id.copyImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMenuItem, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_MOVE_IMAGES, R.id.moveImagesToMenuItem, R.raw.svg_move, R.string.listOfImages_moveMenuItem, CustomOrderMenuItem.VISIBILITY_HIDDEN));

        return newMenu;
    }

    /**
     * Bottom counterpart of the recycle-bin selection menu. It also uses menu id 0 and is not
     * cached, so any change to it lasts only as long as the returned object.
     */
    public static CustomOrderMenu createRecycleBinImagesBottomContextMenu() {
        CustomOrderMenu newMenu = new CustomOrderMenu(0);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        newMenu.mItems.add(new CustomOrderMenuItem(ID_RESTORE_FROM_RECYCLE_BIN, R.id.restoreFromRecycleBin, R.raw.svg_recycle_bin_restore, R.string.listOfImages_restoreFromRecycleBin, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //45
        newMenu.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return newMenu;
    }

    /**
     * Unlike the other recycle-bin builders, this one takes its menu id from the caller. It is
     * still not cached or saved. Settings is an icon here but a menu item in the top version.
     */
    public static CustomOrderMenu createRecycleBinImagesBottomMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_ALL, R.id.deleteAllMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteAll, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_IMAGES, R.id.sortImagesMenuItem, R.raw.svg_sort, R.string.listOfImages_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //41
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return newMenu;
    }

    /**
     * Top bar version of the recycle-bin list menu. It differs from the bottom one only in
     * settings being a menu item.
     */
    public static CustomOrderMenu createRecycleBinImagesTopMenu(int menu) {
        CustomOrderMenu newMenu = new CustomOrderMenu(menu);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_ALL, R.id.deleteAllMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteAll, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SORT_IMAGES, R.id.sortImagesMenuItem, R.raw.svg_sort, R.string.listOfImages_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        newMenu.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //41
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return newMenu;
    }

    /**
     * Folder context menu for the recycle-bin folder, with menu id 0. Only delete is an icon. Pin,
     * unpin and the cover submenu start as menu items.
     */
    public static CustomOrderMenu createRecycleFoldersTopContextMenu() {
        CustomOrderMenu newMenu = new CustomOrderMenu(0);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //31
        newMenu.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM)); //33
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, 0, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //42
        return newMenu;
    }


    /**
     * Bottom version of the recycle-bin folder context menu. All four entries are icons, including
     * the cover submenu header.
     */
    public static CustomOrderMenu createRecycleFoldersBottomContextMenu() {
        CustomOrderMenu newMenu = new CustomOrderMenu(0);

        newMenu.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        newMenu.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //31
        newMenu.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON)); //33
        newMenu.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, 0, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //42
        return newMenu;
    }

    /**
     * A missing key yields null from getString, and setupMenu then returns defaultMenu as it is.
     */
    private static CustomOrderMenu loadMenusFromSharedPreferences(String preferencesName, CustomOrderMenu defaultMenu) {
        SharedPreferences sharedPrefs = Globals.mApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String jsonString = sharedPrefs.getString(preferencesName, null);

        return setupMenu(jsonString, defaultMenu);
    }

    /**
     * Source of the child entries for every submenu id. It serves both submenus built inside a
     * Menu (addSubmenu) and popup menus (processItemWithSubmenu). An unknown id adds nothing.
     * Children carry their own R.id values, which are what click handlers receive.
     */
    private static void addSubmenuItems(Menu _submenu, int _menuItemId) {
        Menu submenu = _submenu;
        int menuItemId = _menuItemId;

        switch (menuItemId) {
            case R.id.deleteImagesWithSubmenuConfirmationMenuItem:
                submenu.add(Menu.NONE, R.id.deleteImagesDirectlyMenuItem, 0, R.string.general_delete);
                break;
            case R.id.copyMoveImagesToMenuItem:
                // The children reuse the standalone copy and move R.ids, so picking one from the
                // submenu triggers the same handling as the separate entries.
                submenu.add(Menu.NONE, R.id.copyImagesToMenuItem, Menu.NONE, R.string.general_copy);
                submenu.add(Menu.NONE, R.id.moveImagesToMenuItem, Menu.NONE, R.string.general_move);
                break;
            case R.id.rotateSubmenu:
                submenu.add(Menu.NONE, R.id.rotate90Clockwise, Menu.NONE, R.string.listOfImages_rotate90ClockwiseMenuItem);
                submenu.add(Menu.NONE, R.id.rotate90CounterClockwise, Menu.NONE, R.string.listOfImages_rotate90CounterClockwiseMenuItem);
                submenu.add(Menu.NONE, R.id.rotate180, Menu.NONE, R.string.listOfImages_rotate180MenuItem);
                break;
            case R.id.sortFoldersImagesMenuItem:
                // The children reuse sortImagesMenuItem and sortFoldersMenuItem, so existing sort
                // handling applies to whichever one is picked.
                submenu.add(Menu.NONE, R.id.sortImagesMenuItem, Menu.NONE, R.string.general_images);
                submenu.add(Menu.NONE, R.id.sortFoldersMenuItem, Menu.NONE, R.string.general_folders);
                break;
            case R.id.setCoverImageSubmenu:
                submenu.add(Menu.NONE, R.id.selectCoverImage, Menu.NONE, R.string.listOfFolders_pickCoverImage);
                submenu.add(Menu.NONE, R.id.setDefaultCoverImage, Menu.NONE, R.string.listOfFolders_setDefaultCoverImage);
                break;
            case R.id.changeMediaViewerBackgroundMenuItem:
                // One child per background, with the id and label taken from
                // MediaViewerBackground. The list is built on first use and then reused, so child
                // order follows getMediaViewerBackgrounds.
                ArrayList<MediaViewerBackground> mediaViewerBackgrounds = getMediaViewerBackgrounds();

                for (MediaViewerBackground background : mediaViewerBackgrounds) {
                    submenu.add(Menu.NONE, background.id, Menu.NONE, background.arrayText);
                }

                break;
            // Folder and image favourite submenus both use the same set/unset string resources,
            // but different child R.ids.
            case R.id.favoriteFolderSubmenu:
                submenu.add(Menu.NONE, R.id.setFolderFavoriteMenuItem, Menu.NONE, R.string.listOfFolders_setFavorite);
                submenu.add(Menu.NONE, R.id.unsetFolderFavoriteMenuItem, Menu.NONE, R.string.listOfFolders_unsetFavorite);
                break;
            case R.id.favoriteImageSubmenu:
                submenu.add(Menu.NONE, R.id.setImageFavoriteMenuItem, Menu.NONE, R.string.listOfFolders_setFavorite);
                submenu.add(Menu.NONE, R.id.unsetImageFavoriteMenuItem, Menu.NONE, R.string.listOfFolders_unsetFavorite);
                break;
        }
    }

    /**
     * Builds a SubMenu and returns true when menuItem.menuId is one of the eight submenu ids.
     * Otherwise it adds nothing and returns false, telling the caller to add a plain item. This id
     * list must match the cases in addSubmenuItems and the check in processItemWithSubmenu. If it
     * does not, a header appears with no children, or an entry is treated as a plain action in one
     * place and as a submenu in another.
     */
    private static boolean addSubmenu(CustomOrderMenuItem _menuItem, Menu _menu, boolean _isShowActionWithIcon) {
        CustomOrderMenuItem menuItem = _menuItem;
        Menu menu = _menu;
        boolean isShowAction = _isShowActionWithIcon;

        if (menuItem.menuId == R.id.copyMoveImagesToMenuItem || menuItem.menuId == R.id.rotateSubmenu || menuItem.menuId == R.id.deleteImagesWithSubmenuConfirmationMenuItem || menuItem.menuId == R.id.sortFoldersImagesMenuItem || menuItem.menuId == R.id.setCoverImageSubmenu  || menuItem.menuId == R.id.changeMediaViewerBackgroundMenuItem || menuItem.menuId == R.id.favoriteFolderSubmenu || menuItem.menuId == R.id.favoriteImageSubmenu) {
            // The header is registered under menuItem.subMenuId, not menuId. A tap on the header
            // reports subMenuId, and the children supply the action ids.
            SubMenu submenu = menu.addSubMenu(Menu.NONE, menuItem.subMenuId, Menu.NONE, menuItem.stringResourceId);

            MenuItem subMenuItemCore = submenu.getItem();
            // The header follows the caller's choice, shown as an action only if it won an icon
            // slot.
            subMenuItemCore.setShowAsAction(isShowAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);

            // An icon is set only when the header is shown as an action and subMenuIconResourceId
            // is non-zero. It uses the two-argument getIcon with the application context, without
            // the _iconColor tint that plain items get.
            if (menuItem.subMenuIconResourceId != 0 && isShowAction) {

                submenu.setIcon(ToolbarIconsManager.getIcon(menuItem.subMenuIconResourceId, Globals.mApplicationContext));
            }

            // Children are added after the header flags are set. They are keyed by menuId, not
            // subMenuId.
            addSubmenuItems(submenu, menuItem.menuId);

            // A hidden entry still gets its SubMenu and children, but its header is made
            // invisible.
            if (menuItem.actionType == CustomOrderMenuItem.VISIBILITY_HIDDEN && submenu != null) {
                submenu.getItem().setVisible(false);
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Linear search by the ID_* number, not by R.id. It returns the first match, or null when the
     * menu has no item with that id.
     */
    private static CustomOrderMenuItem getMenuItemById(int _id, CustomOrderMenu _menu) {
        int id = _id;
        CustomOrderMenu menu = _menu;

        for (CustomOrderMenuItem menuItem : menu.mItems) {
            if (menuItem.id == id) {
                return menuItem;
            }
        }

        return null;
    }

    /**
     * Merges saved JSON with a freshly built default list. Saved entries come first, in saved
     * order, each as the matching default item with the saved actionType. Default items the JSON
     * omits follow in default order. Example: defaults sort(13), new folder(14), camera(18), and
     * JSON menuItems [{id 18, actionType 1}, {id 13}, {id 99}]. The result is camera with 1, sort
     * with 2 (fallback), 99 skipped, then new folder appended with its default actionType.
     */
    private static CustomOrderMenu setupMenu(String _jsonString, CustomOrderMenu _defaultMenu) {
        String jsonString = _jsonString;
        CustomOrderMenu defaultMenu = _defaultMenu;
        // The merged menu takes the default's mId, so it reports the same menu key as the default.
        CustomOrderMenu customMenu = new CustomOrderMenu(defaultMenu.mId);

        if (jsonString == null) {
            // No saved text: the caller's default object is returned and becomes the cached menu
            // itself.
            return defaultMenu;
        }
        else {
            try {
                JSONObject mainObject = new JSONObject(jsonString);

                // If isVisible is missing, get throws JSONException and the whole saved order is
                // discarded in favour of the defaults.
                customMenu.mIsVisible = (Boolean)mainObject.get("isVisible");

                JSONArray items = (JSONArray)mainObject.get("menuItems");

                //Add items in custom order
                for (int count = 0; count < items.length(); count++) {
                    JSONObject item = items.getJSONObject(count);

                    // A missing id likewise throws JSONException and loses the entire saved order,
                    // not just this entry.
                    Integer id = (Integer)item.get("id");

                    // Fallback action type when an entry has no actionType or holds a non-Integer
                    // one. The inner catch swallows that case, so one bad field does not abort the
                    // merge.
                    int actionType = 2;
                    try {
                        actionType = (Integer)item.get("actionType");
                    }
                    catch (Exception ex) {}

                    // Saved ids that are not in the current defaults are skipped. This is how
                    // entries removed from a builder, or absent on this build, drop out.
                    CustomOrderMenuItem foundMenuItem = getMenuItemById(id, defaultMenu);

                    if (foundMenuItem != null) {
                        // The default item object itself is changed and moved into customMenu, so
                        // the two menus share item objects. A duplicated id in the JSON adds the
                        // same object twice, and both places then carry the last actionType read.
                        foundMenuItem.actionType = actionType;
                        customMenu.mItems.add(foundMenuItem);
                    }
                }

                //Add default menuItems missing from the saved order
                for (CustomOrderMenuItem defaultMenuItem : defaultMenu.mItems) {
                    // Any default id missing from the saved order is appended in default order
                    // with its default actionType. Entries added to a builder after the user saved
                    // an order therefore still appear, at the end.
                    CustomOrderMenuItem foundMenuItem = getMenuItemById(defaultMenuItem.id, customMenu);

                    if (foundMenuItem == null) {
                        customMenu.mItems.add(defaultMenuItem);
                    }
                }

                return customMenu;
            }
            catch (JSONException ex) {
                ex.printStackTrace();

                return defaultMenu;
            }
        }
    }

    /**
     * Serialises a menu as {"isVisible": bool, "menuItems": [{"id": n, "actionType": n}, …]} in
     * list order. Only ids and action types are stored. Icons, strings and R.ids come from the
     * defaults at load time, so they can change without migrating saved data. A null menu returns
     * null.
     */
    private static String getJSONStringForMenu(CustomOrderMenu _menu) {
        CustomOrderMenu menu = _menu;

        if (menu == null) {
            return null;
        }

        JSONObject mainObject = new JSONObject();

        try {
            mainObject.put("isVisible", menu.mIsVisible);

            JSONArray items = new JSONArray();

            for (CustomOrderMenuItem menuItem : menu.mItems) {
                JSONObject curMenuItem = new JSONObject();

                curMenuItem.put("id", menuItem.id);
                curMenuItem.put("actionType", menuItem.actionType);

                items.put(curMenuItem);
            }

            mainObject.put("menuItems", items);
        } catch (JSONException e) {
            // On failure the stack trace is printed and whatever was put before the error is still
            // returned.
            e.printStackTrace();
        }

        return mainObject.toString();
    }

    /**
     * Three-icon bar for the folder custom-order mode: cancel, save and reset. Menu id 0, new on
     * every call, never saved.
     */
    public static CustomOrderMenu createFoldersCustomOrderTop() {
        CustomOrderMenu customMenu = new CustomOrderMenu(0);

        customMenu.mItems.add(new CustomOrderMenuItem(ID_CANCEL_CUSTOM_ORDER, R.id.cancelFoldersCustomOrderMenuItem, R.raw.svg_close, R.string.listOfFolders_cancelCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        customMenu.mItems.add(new CustomOrderMenuItem(ID_SAVE_CUSTOM_ORDER, R.id.saveFoldersCustomOrderMenuItem, R.raw.svg_save, R.string.listOfFolders_saveCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        customMenu.mItems.add(new CustomOrderMenuItem(ID_RESET_CUSTOM_ORDER, R.id.resetFoldersCustomOrderMenuItem, R.raw.svg_reset, R.string.listOfFolders_resetCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return customMenu;
    }

    /**
     * Space-navigation version of the custom-order bar. It leaves out save, which
     * getFoldersCustomSortFABForSpaceNavigationMenu returns as a separate item. It is the only
     * builder here that calls setHasThreeDots(false).
     */
    public static CustomOrderMenu getFoldersCustomOrderMenuItemsForSpaceNavigation() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.setHasThreeDots(false);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_CANCEL_CUSTOM_ORDER, R.id.cancelFoldersCustomOrderMenuItem, R.raw.svg_close, R.string.listOfFolders_cancelCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_RESET_CUSTOM_ORDER, R.id.resetFoldersCustomOrderMenuItem, R.raw.svg_reset, R.string.listOfFolders_resetCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return menuItems;
    }

    /**
     * Each call returns a new item, so changes made to one returned FAB do not carry over to the
     * next call.
     */
    public static CustomOrderMenuItem getFoldersCustomSortFABForSpaceNavigationMenu() {
        return new CustomOrderMenuItem(ID_SAVE_CUSTOM_ORDER, R.id.saveFoldersCustomOrderMenuItem, R.raw.svg_save, R.string.listOfFolders_saveCustomOrder, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * FAB item for the folder list. It uses sortFoldersMenuItem, so taps reach the same handling
     * as the sort entry in the menus.
     */
    public static CustomOrderMenuItem getFoldersFABForSpaceNavigation() {
        return new CustomOrderMenuItem(ID_SORT_FOLDERS, R.id.sortFoldersMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * FAB for folder selection mode, using the folder details R.id.
     */
    public static CustomOrderMenuItem getFoldersFABForSpaceNavigationContextMenu() {
        return new CustomOrderMenuItem(ID_DETAILS, R.id.folderDetailsMenuItem, R.raw.svg_information, R.string.listOfFolders_details, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * FAB for nested folders. Its R.id is a submenu id, so processItemWithSubmenu can show a popup
     * with the images and folders sort children.
     */
    public static CustomOrderMenuItem getNestedFoldersFABForSpaceNavigation() {
        return new CustomOrderMenuItem(ID_SORT_FOLDERS_IMAGES, R.id.sortFoldersImagesMenuItem, R.raw.svg_sort, R.string.listOfFolders_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * FAB for the image list, using the image sort R.id.
     */
    public static CustomOrderMenuItem getImagesFABForSpaceNavigation() {
        return new CustomOrderMenuItem(ID_SORT_IMAGES, R.id.sortImagesMenuItem, R.raw.svg_sort, R.string.listOfImages_sort, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * FAB for image selection mode, using the share R.id with the viewer's share string.
     */
    public static CustomOrderMenuItem getImagesFABForSpaceNavigationContextMenu() {
        return new CustomOrderMenuItem(ID_SHARE, R.id.shareImagesMenuItem, R.raw.svg_share, R.string.imageViewer_share, CustomOrderMenuItem.VISIBILITY_AS_ICON);
    }

    /**
     * Fixed entry list for the folder screen in space navigation. Unlike the saved menus it is
     * rebuilt on every call, so user customisation does not apply to it.
     */
    public static CustomOrderMenu getFolderIconsForSpaceNavigation() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //18
        menuItems.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //14
        menuItems.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //17

        return menuItems;
    }

    /**
     * Companion list of menu-item entries for the same folder screen, also rebuilt on every call.
     */
    public static CustomOrderMenu getFolderMenuItemsForSpaceNavigation() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);
        menuItems.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_INCREASE_COLUMN_COUNT, R.id.foldersIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfFolders_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_FOLDERS_DECREASE_COLUMN_COUNT, R.id.foldersDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfFolders_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SWITCH_TO_FOLDER_CUSTOM_SORT, R.id.switchToFoldersCustomSort, R.raw.svg_custom_sort, R.string.listOfFolders_customSort, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return menuItems;
    }

    /**
     * Icon entries for nested folders, including the filename visibility toggle also used in the
     * image lists.
     */
    public static CustomOrderMenu getNestedFoldersIconsForSpaceNavigation() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //18
        menuItems.mItems.add(new CustomOrderMenuItem(ID_NEW_FOLDER, R.id.newFolderMenuItem, R.raw.svg_new_folder2, R.string.listOfFolders_newFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //14

        menuItems.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //41

        return menuItems;
    }

    /**
     * Menu-item entries for nested folders: slideshow and settings.
     */
    public static CustomOrderMenu getNestedFoldersMenuItemsForSpaceNavigation() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.imageViewer_slideshow, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //17

        return menuItems;
    }

    /**
     * Icon entries for folder selection mode: delete, rename and pin.
     */
    public static CustomOrderMenu getFolderIconsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        menuItems.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameFolderMenuItem, R.raw.svg_rename, R.string.listOfFolders_rename, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //8
        menuItems.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //31

        return menuItems;
    }

    /**
     * Recycle-bin folder selection icons, including the cover submenu header, which addSubmenu
     * builds when this list is rendered through it.
     */
    public static CustomOrderMenu getRecycleBinFolderIconsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_DELETE_FOLDER, R.id.deleteFolderMenuItem, R.raw.svg_delete, R.string.listOfFolders_deleteFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //32
        menuItems.mItems.add(new CustomOrderMenuItem(ID_PIN_FOLDER, R.id.pinFolderMenuItem, R.raw.svg_pin, R.string.listOfFolders_pinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON));  //31
        menuItems.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_ICON)); //33
        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, 0, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //42

        return menuItems;
    }

    /**
     * Folder selection menu entries. The separate set and unset favourite entries and the
     * favourite submenu start hidden, while the toggle entry is a visible menu item.
     */
    public static CustomOrderMenu getFolderMenuItemsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_UNPIN_FOLDER, R.id.unpinFolderMenuItem, R.raw.svg_unpin, R.string.listOfFolders_unpinFolder, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM)); //33
        menuItems.mItems.add(new CustomOrderMenuItem(ID_EXCLUDE_FOLDER, R.id.excludeFoldersMenuItem, R.raw.svg_folder_exclude, R.string.listOfFolders_exclude, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //22
        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_COVER_IMAGE_SUBMENU, R.id.setCoverImageSubmenu, R.raw.svg_set_cover, R.string.listOfFolders_setCoverImage, R.id.setCoverImageSubmenu_dummy, 0, R.string.listOfFolders_setCoverImage, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //42

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_FOLDER_FAVORITE, R.id.setFolderFavoriteMenuItem, R.raw.svg_heart, R.string.listOfFolders_setFavorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_UNSET_FOLDER_FAVORITE, R.id.unsetFolderFavoriteMenuItem, R.raw.svg_heart_off_outline, R.string.listOfFolders_unsetFavorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FOLDER_FAVORITE, R.id.toggleFavoriteFolderMenuItem, R.raw.svg_heart_half_full, R.string.listOfImages_toggleFavorite, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_FOLDER_FAVORITE, R.id.favoriteFolderSubmenu, R.raw.svg_heartoutline, R.string.listOfFolders_favorite, R.id.setCoverImageSubmenu_dummy, R.raw.svg_heart_off_outline, R.string.listOfFolders_favorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));

        return menuItems;
    }

    /**
     * Camera first, then either delete-all for the recycle bin or slideshow otherwise, then the
     * filename toggle, so the list always holds three entries.
     */
    public static CustomOrderMenu getImageIconsForSpaceNavigation(boolean _isRecycleBinSelected) {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);
        menuItems.mItems.add(new CustomOrderMenuItem(ID_CAMERA, R.id.cameraMenuItem, R.raw.svg_camera, R.string.listOfFolders_camera, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        if (_isRecycleBinSelected) {
            menuItems.mItems.add(new CustomOrderMenuItem(ID_DELETE_ALL, R.id.deleteAllMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteAll, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        }
        else {
            menuItems.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.listOfImages_slideshow, CustomOrderMenuItem.VISIBILITY_AS_ICON));
        }


        menuItems.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_FILENAME_VISIBILITY, R.id.toggleFilenameVisibility, R.raw.svg_card, R.string.listOfImages_toggleFilenameVisibility, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return menuItems;
    }

    public static CustomOrderMenu getImageIconsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_COPY_MOVE_IMAGES, R.id.copyMoveImagesToMenuItem, R.raw.svg_copy, R.string.listOfImages_copyMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));    //40
        menuItems.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        menuItems.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return menuItems;
    }

    public static CustomOrderMenu getRecycleBinImageIconsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_DELETE_IMAGES_WITH_SUBMENU_CONFIRMATION, R.id.deleteImagesWithSubmenuConfirmationMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, R.id.deleteImagesSubMenuItem, R.raw.svg_delete, R.string.listOfImages_deleteMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //10
        menuItems.mItems.add(new CustomOrderMenuItem(ID_RESTORE_FROM_RECYCLE_BIN, R.id.restoreFromRecycleBin, R.raw.svg_recycle_bin_restore, R.string.listOfImages_restoreFromRecycleBin, CustomOrderMenuItem.VISIBILITY_AS_ICON));   //45
        menuItems.mItems.add(new CustomOrderMenuItem(ID_DETAILS, R.id.detailsMenuItem, R.raw.svg_information, R.string.listOfImages_detailsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return menuItems;
    }

    public static CustomOrderMenu getRecycleBinImageMenuItemsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, 0, R.string.listOfImages_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return menuItems;
    }

    /**
     * Returns null rather than an empty menu. fillOverflowMenu handles this by returning early.
     * getMenuItemById and addMenuItemsToTopToolbar would fail on it.
     */
    public static CustomOrderMenu getRecycleBinMenuItemsForSpaceNavigationContextMenu() {
        return null;
    }

    /**
     * Same as passing false, so slideshow is left out.
     */
    public static CustomOrderMenu getImageMenuItemsForSpaceNavigation() {
        return getImageMenuItemsForSpaceNavigation(false);

    }

    /**
     * Slideshow is put first only when the flag is set. The other four entries always follow in a
     * fixed order.
     */
    public static CustomOrderMenu getImageMenuItemsForSpaceNavigation(boolean _isSlideshowEnabled) {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        boolean isSlideshowEnabled = _isSlideshowEnabled;

        if (isSlideshowEnabled) {
            menuItems.mItems.add(new CustomOrderMenuItem(ID_SLIDESHOW, R.id.slideshowMenuItem, R.raw.svg_slideshow, R.string.listOfImages_slideshow, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        }

        menuItems.mItems.add(new CustomOrderMenuItem(ID_FILTER_IMAGES, R.id.filterImages, R.raw.svg_filter_outline, R.string.listOfImages_filterImages, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_IMAGES_INCREASE_COLUMN_COUNT, R.id.imagesIncreaseColumnCount, R.raw.svg_increase_column_count, R.string.listOfImages_increaseColumnCount, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_IMAGES_DECREASE_COLUMN_COUNT, R.id.imagesDecreaseColumnCount, R.raw.svg_decrease_column_count, R.string.listOfImages_decreaseColumnCount, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SETTINGS, R.id.settingsMenuItem, R.raw.svg_settings, R.string.listOfFolders_settings, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));  //17

        return menuItems;
    }

    /**
     * Image selection menu entries. The separate favourite entries and the favourite submenu start
     * hidden, while the toggle is a visible menu item.
     */
    public static CustomOrderMenu getImageMenuItemsForSpaceNavigationContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(0);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_EDIT, R.id.editImageMenuItem, R.raw.svg_edit, R.string.listOfImages_editMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));   //7
        menuItems.mItems.add(new CustomOrderMenuItem(ID_RENAME, R.id.renameImageMenuItem, R.raw.svg_rename, R.string.listOfImages_renameMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_AS, R.id.setAsMenuItem, 0, R.string.listOfImages_setAsMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_REFRESH_THUMBNAILS, R.id.refreshThumbnailsMenuItem, R.raw.svg_refresh, R.string.listOfImages_refreshThumbnails, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_ROTATE_SUBMENU, R.id.rotateSubmenu, R.raw.svg_rotate, R.string.listOfImages_rotateMenuItem, R.id.rotateSubmenu_dummy, 0, R.string.listOfImages_rotateMenuItem, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        menuItems.mItems.add(new CustomOrderMenuItem(ID_SET_IMAGE_FAVORITE, R.id.setImageFavoriteMenuItem, R.raw.svg_heart, R.string.listOfFolders_setFavorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_UNSET_IMAGE_FAVORITE, R.id.unsetImageFavoriteMenuItem, R.raw.svg_heart_off_outline, R.string.listOfFolders_unsetFavorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_IMAGE_FAVORITE, R.id.favoriteImageSubmenu, R.raw.svg_heartoutline, R.string.listOfFolders_favorite, CustomOrderMenuItem.VISIBILITY_HIDDEN));
        menuItems.mItems.add(new CustomOrderMenuItem(ID_TOGGLE_IMAGE_FAVORITE, R.id.toggleImageFavoriteMenuItem, R.raw.svg_heartoutline, R.string.listOfImages_toggleFavorite, CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM));

        return menuItems;
    }

    /**
     * ID_PICK_MULTIPLE_OK (27) serves as both the menu id and the single item's id. 27 is not one
     * of the menu keys, so getMenu, getDefaultMenu and saveMenusToSharedPreferences do not handle
     * it.
     */
    public static CustomOrderMenu getPickMultipleImagesContextMenu() {
        CustomOrderMenu menuItems = new CustomOrderMenu(ID_PICK_MULTIPLE_OK);

        menuItems.mItems.add(new CustomOrderMenuItem(ID_PICK_MULTIPLE_OK, R.id.pickMultipleImagesMenuItem, R.raw.svg_done, R.string.general_ok, CustomOrderMenuItem.VISIBILITY_AS_ICON));

        return menuItems;
    }

    /**
     * One image viewer background choice: the label shown in the submenu, the ThemeManager value
     * it stands for, and the R.id its submenu child uses.
     */
    public static class MediaViewerBackground {
        public String arrayText;
        public int arrayValue;
        public int id;

        public MediaViewerBackground(String _arrayText, int _arrayValue, int _id) {
            arrayText = _arrayText;
            arrayValue = _arrayValue;
            id = _id;
        }
    }

    /**
     * Package-private cache filled by getMediaViewerBackgrounds. Nothing in this class clears it.
     */
    static ArrayList<MediaViewerBackground> mMediaViewerBackgrounds = new ArrayList<>();

    /**
     * Fills the list only when it is empty, so the six entries are built once and then reused.
     * Their labels are read through CommonFunctions.getString at that first call and kept. The
     * insertion order sets the order of the submenu children.
     */
    public static ArrayList<MediaViewerBackground> getMediaViewerBackgrounds() {
        if (mMediaViewerBackgrounds.size() == 0) {
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_backgroundThemeColor), ThemeManager.IMAGE_VIEWER_BACKGROUND_THEME_COLOR, R.id.imageViewerBackgroundTheme));
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_backgroundBlack), ThemeManager.IMAGE_VIEWER_BACKGROUND_BLACK, R.id.imageViewerBackgroundBlack));
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_background_50Grey), ThemeManager.IMAGE_VIEWER_BACKGROUND_50_GRAY, R.id.imageViewerBackground50Grey));
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_background_white), ThemeManager.IMAGE_VIEWER_BACKGROUND_WHITE, R.id.imageViewerBackgroundWhite));
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_background_blurredImage), ThemeManager.IMAGE_VIEWER_BACKGROUND_BLURRED_IMAGE, R.id.imageViewerBackgroundBlurredImage));
            mMediaViewerBackgrounds.add(new MediaViewerBackground(CommonFunctions.getString(R.string.array_background_custom), ThemeManager.IMAGE_VIEWER_BACKGROUND_CUSTOM, R.id.imageViewerBackgroundCustom));
        }

        return mMediaViewerBackgrounds;
    }

    /**
     * Offers a popup for an entry that has a submenu, such as a FAB or a space-navigation icon. It
     * takes the same eight ids as addSubmenu and fills the popup through addSubmenuItems, so
     * children match the in-menu submenus. Any other id returns null without showing anything.
     */
    public static PopupMenu processItemWithSubmenu(int _menuItemId, View _anchor, Activity _activity) {
        if (_menuItemId == R.id.copyMoveImagesToMenuItem || _menuItemId == R.id.rotateSubmenu || _menuItemId == R.id.deleteImagesWithSubmenuConfirmationMenuItem || _menuItemId == R.id.sortFoldersImagesMenuItem || _menuItemId == R.id.setCoverImageSubmenu || _menuItemId == R.id.changeMediaViewerBackgroundMenuItem || _menuItemId == R.id.favoriteFolderSubmenu || _menuItemId == R.id.favoriteImageSubmenu) {
            PopupMenu popup = new PopupMenu(_activity, _anchor);
            Menu menu = popup.getMenu();

            addSubmenuItems(menu, _menuItemId);

            // The popup's Menu is cast to MenuBuilder so a MenuPopupHelper can show it with forced
            // icons. This method displays the menu through the helper, not popup.show(), and
            // returns the PopupMenu that owns it.
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            MenuPopupHelper menuHelper = new MenuPopupHelper(_activity, menuBuilder, _anchor);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();

            return popup;
        }

        return null;
    }
}
