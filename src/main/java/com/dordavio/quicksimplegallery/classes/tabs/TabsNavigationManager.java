/*
 * Builds, orders and persists the navigation tabs, and maps them to icons, bottom-navigation menu
 * items and fragments. The default tab set depends on AppVersionsManager variant checks.
 * getItemsFromJSON applies the order and visibility saved as JSON under "tabItems" in the
 * "preferences" SharedPreferences, and saveTabsSharedPreferences writes that JSON back. getTabs
 * fills mTabs lazily with visible tabs only, so every position used by the lookups counts visible
 * tabs. getInstance returns a new manager on each call, and each manager keeps its own list.
 */
package com.dordavio.quicksimplegallery.classes.tabs;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.fragments.AllMediaFragment;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FavoritesFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragment;
import com.dordavio.quicksimplegallery.fragments.NestedFoldersFragment;
import com.dordavio.quicksimplegallery.fragments.PremiumFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsNavigationManager {

    /**
     * These ids are saved in the preferences JSON and switched on throughout. Changing a value
     * would make saved entries match a different tab, or none.
     */
    public static final int TAB_ALL_MEDIA = 0;
    public static final int TAB_PHOTOS = 1;
    public static final int TAB_FOLDERS = 2;
    public static final int TAB_NESTED_FOLDERS = 3;
    public static final int TAB_VIDEOS = 4;
    public static final int TAB_LAST_USED = 5;
    public static final int TAB_BUY_PREMIUM = 6;
    public static final int TAB_FAVORITES = 7;
    public static final int TAB_IMAGE_FOLDERS  = 8;
    public static final int TAB_VIDEO_FOLDERS = 9;

    private ArrayList<NavigationTabItem> mTabs = null;

    private void addTabItem(NavigationTabItem item, ArrayList<NavigationTabItem> items) {
        items.add(item);
    }

    /**
     * Maps a list position, not an id, to an icon resource, so index must be in range. Ids without
     * a case, such as TAB_FOLDERS, TAB_LAST_USED and TAB_BUY_PREMIUM, get the plain folder icon.
     */
    public static int getIconForIndex(ArrayList<NavigationTabItem> list, int index) {
        switch (list.get(index).id) {
            case TAB_ALL_MEDIA:
                return R.raw.svg_all_media;

            case TAB_PHOTOS:
                return R.raw.svg_image;

            case TAB_NESTED_FOLDERS:
                return R.raw.svg_tree;

            case TAB_VIDEOS:
                return R.raw.svg_video;

            case TAB_FAVORITES:
                return R.raw.svg_heart;

            case TAB_IMAGE_FOLDERS:
                return R.raw.svg_folder_image;

            case TAB_VIDEO_FOLDERS:
                return R.raw.svg_folder_play;

            default:
                return R.raw.svg_folder;
        }
    }

    /**
     * The default order is Folders, then Video Folders and Image Folders only for Elite Pro, then
     * Photos, Videos and All Media, then Explorer unless isGallery() is true, then Favorites.
     * Saved JSON can only reorder or hide these ids, never add others.
     */
    public ArrayList<NavigationTabItem> getDefaultItemsEssentialAndEliteGallery() {
        ArrayList<NavigationTabItem> items = new ArrayList();

        // Folders
        NavigationTabItem item = new NavigationTabItem(TAB_FOLDERS, CommonFunctions.getString(R.string.tabs_folders), R.id.foldersMenuItem, R.raw.svg_folder, true);
        addTabItem(item, items);
        if (AppVersionsManager.isGalleryElitePro()) {
            // Video Folders
            item = new NavigationTabItem(TAB_VIDEO_FOLDERS, CommonFunctions.getString(R.string.tabs_videoFolders), R.id.videoFoldersMenuItem, R.raw.svg_folder_play, false);
            addTabItem(item, items);

            // Image Folders
            item = new NavigationTabItem(TAB_IMAGE_FOLDERS, CommonFunctions.getString(R.string.tabs_imageFolders), R.id.imageFoldersMenuItem, R.raw.svg_folder_image, false);
            addTabItem(item, items);
        }

        // Photos
        item = new NavigationTabItem(TAB_PHOTOS, CommonFunctions.getString(R.string.tabs_photos), R.id.allPhotos, R.raw.svg_all_media, false);
        addTabItem(item, items);

        // Videos
        item = new NavigationTabItem(TAB_VIDEOS, CommonFunctions.getString(R.string.tabs_videos), R.id.allVideos, R.raw.svg_all_media, false);
        addTabItem(item, items);

        // All
        item = new NavigationTabItem(TAB_ALL_MEDIA, CommonFunctions.getString(R.string.tabs_allMedia), R.id.allMediaMenuItem, R.raw.svg_all_media, true);
        addTabItem(item, items);

        // Explorer (Nested Folders)
        if (!AppVersionsManager.isGallery()) {
            item = new NavigationTabItem(TAB_NESTED_FOLDERS, CommonFunctions.getString(R.string.tabs_explorer), R.id.nestedFoldersMenuItem, R.raw.svg_nested_folders, true);
            addTabItem(item, items);
        }

        item = new NavigationTabItem(TAB_FAVORITES, CommonFunctions.getString(R.string.tabs_favorites), R.id.favorites, R.raw.svg_all_media, true);
        addTabItem(item, items);


        return items;
    }

    /**
     * Returns the position among visible tabs, or -1 when no visible tab uses that menu id.
     */
    public int getIndexByBottomNavigationId(int bottomNavigationMenuId) {
        int i = 0;
        for (NavigationTabItem item : getTabs()) {
            if (bottomNavigationMenuId == item.bottomNavigationViewItemId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Like getIndexByBottomNavigationId but matches on tab id; a hidden tab gives -1.
     */
    public int getIndexById(int id) {
        int i = 0;
        for (NavigationTabItem item : getTabs()) {
            if (id == item.id) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * position is not range-checked.
     */
    public NavigationTabItem getItem(int position) {
        return getTabs().get(position);
    }

    public NavigationTabItem getItemByBottomNavigationId(int bottomNavigationMenuId) {
        for (NavigationTabItem item : getTabs()) {
            if (bottomNavigationMenuId == item.bottomNavigationViewItemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Not a singleton. A fresh manager has no tabs yet, so its first getTabs call reads the
     * preferences again.
     */
    public static TabsNavigationManager getInstance() {
        return new TabsNavigationManager();
    }

    /**
     * Returns null only when no tab is visible; otherwise position must be in range. The three
     * folder tab ids share FoldersFragment and differ only in the id passed in. Any id without a
     * case, TAB_LAST_USED among them, gets the all-media fragment.
     */
    public BaseFragment getNewFragmentByPosition(int position) {
        if (getTabs().size() == 0) return null;

        int id = getTabs().get(position).id;

        BaseFragment f;

        switch (id) {
            case TAB_FOLDERS:
                f = new FoldersFragment(TAB_FOLDERS);
                break;

            case TAB_IMAGE_FOLDERS:
                f = new FoldersFragment(TAB_IMAGE_FOLDERS);
                break;

            case TAB_VIDEO_FOLDERS:
                f = new FoldersFragment(TAB_VIDEO_FOLDERS);
                break;

            case TAB_FAVORITES:
                f = new FavoritesFragment(TAB_FAVORITES);
                break;

            case TAB_NESTED_FOLDERS:
                f = new NestedFoldersFragment(TAB_NESTED_FOLDERS);
                break;

            case TAB_VIDEOS:
                f = new AllMediaFragment(TAB_VIDEOS);
                break;

            case TAB_PHOTOS:
                f = new AllMediaFragment(TAB_PHOTOS);
                break;

            case TAB_BUY_PREMIUM:
                f = new PremiumFragment(true, false, TAB_BUY_PREMIUM);
                break;

            default:
                f = new AllMediaFragment(TAB_ALL_MEDIA);
                break;
        }

        // Records the visible-tab position the fragment was made for.
        f.mTabPosition = position;
        return f;
    }

    public int getNumTabs() {
        return getTabs().size();
    }

    public ArrayList<NavigationTabItem> getTabs() {
        if (mTabs == null) {
            init(true);
        }
        return mTabs;
    }

    /**
     * With force false an existing list is kept. With force true the list is rebuilt from
     * preferences.
     */
    public void init(boolean force) {

        if (force == false) {
            if (mTabs != null) {
                return;
            }
        }

        // initEssentialAndEliteGallery calls clear() on mTabs, so it must not be null.
        if (mTabs == null) {
            mTabs = new ArrayList();
        }

        initEssentialAndEliteGallery();

    }

    public void initEssentialAndEliteGallery() {
        // clear() empties the old list object before it is replaced, so a caller still holding a
        // list from an earlier getTabs call sees it become empty.
        mTabs.clear();

        mTabs = removeInvisibleTabs(getItemsFromJSON());
    }

    ////// JSON stuff

    public static ArrayList<NavigationTabItem> getItemsFromJSON() {
        // Needs Globals.mApplicationContext to be set, or this throws NullPointerException.
        Context context = Globals.mApplicationContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String tabsJSON = sharedPreferences.getString("tabItems", null);

        ArrayList<NavigationTabItem> temporaryItems = new ArrayList();
        ArrayList<NavigationTabItem> defaultItems = TabsNavigationManager.getInstance().getDefaultItemsEssentialAndEliteGallery();

        // With nothing saved, the defaults come back unsorted with their initial visibility.
        if (tabsJSON == null) {
            // Create the list from the default items
            return defaultItems;
        }

        try {
            JSONObject json = new JSONObject(tabsJSON);
            // A missing key or a wrong type throws. The outer catch then returns the defaults in
            // default order, because the defaults are only changed after the whole array parses.
            JSONArray tabItemsArray = (JSONArray) json.get("tabItems");

            // Do this in the order of the temporary list, then sort the original list.
            for (int i = 0; i < tabItemsArray.length(); i++) {
                JSONObject tab = tabItemsArray.getJSONObject(i);
                int tabId = (Integer) tab.get("id");

                boolean visible = true;

                // A missing or non-boolean "visible" throws, and the item stays visible.
                try { // items without the visible property stay visible
                    visible = (Boolean) tab.get("visible");
                } catch (Exception e) {
                }

                NavigationTabItem item = new NavigationTabItem(tabId, visible);
                temporaryItems.add(item);
            }

            // Saved ids that are not in the defaults are dropped. Default tabs missing from the
            // JSON keep their current positionInJson and visibility.
            for (NavigationTabItem originalItem : defaultItems) {
                NavigationTabItem temporaryItem = getItemById(temporaryItems, originalItem.id);
                // Null when the saved JSON doesn't contain this tab
                if (temporaryItem != null) {
                    originalItem.positionInJson = temporaryItems.indexOf(temporaryItem);
                    originalItem.isVisible = temporaryItem.isVisible;
                }
            }

            // Example: saved ids [7, 2] and defaults [2, 1, 4, 0, 7] give tab 7 position 0 and tab
            // 2 position 1. If the other tabs hold -1, the stable sort puts them first in default
            // order, giving [1, 4, 0, 7, 2].
            Collections.sort(defaultItems, new ComparableByJsonOrder());
        } catch (Exception e) {
        }
        return defaultItems;
    }

    /**
     * Linear scan that returns the first item with a matching id, or null.
     */
    static NavigationTabItem getItemById(ArrayList<NavigationTabItem> list, int id) {
        for (NavigationTabItem item : list) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * A null list gives null, which leaves getItemsFromJSON finding no saved JSON. A JSONException
     * is only printed, so a partly built object can still be returned.
     */
    public static String getJSONString(ArrayList<NavigationTabItem> list) {
        if (list == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            JSONArray tabItemsArray = new JSONArray();

            for (NavigationTabItem item : list) {
                JSONObject tab = new JSONObject();
                tab.put("id", item.id);
                // Only id and visibility are stored. Order is stored by array position and is read
                // back as positionInJson.
                tab.put("visible", item.isVisible);
                tabItemsArray.put(tab);
            }
            json.put("tabItems", tabItemsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * A null context saves nothing. apply() writes in the background, and managers that already
     * built their tabs keep them until init(true) is called.
     */
    public static void saveTabsSharedPreferences(Context context, ArrayList<NavigationTabItem> tabItems) {
        if (context == null) return;

        String JSONString = getJSONString(tabItems);

        SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("tabItems", JSONString);
        editor.apply();
    }

    /**
     * Returns a new list and leaves the argument unchanged.
     */
    public static ArrayList<NavigationTabItem> removeInvisibleTabs(ArrayList<NavigationTabItem> tabs) {
        ArrayList<NavigationTabItem> items = new ArrayList();

        for (NavigationTabItem item : tabs) {
            if (item.isVisible) {
                items.add(item);
            }
        }

        return items;
    }

    static public class ComparableByJsonOrder implements Comparator<NavigationTabItem> {

        /**
         * Sorts tabs with positionInJson -1 before saved ones, and saved tabs by ascending
         * position. The final subtraction cannot overflow because both values are array indices.
         */
        @Override
        public int compare(NavigationTabItem item1, NavigationTabItem item2) {

            if (item1.positionInJson != -1 && item2.positionInJson == -1) {
                return 1;
            }

            if (item1.positionInJson == -1 && item2.positionInJson != -1) {
                return -1;
            }

            // Both items have -1
            if (item1.positionInJson == -1 && item2.positionInJson == -1) {
                return 0;
            }

            // Now we can safely do the difference
            return item1.positionInJson - item2.positionInJson;
        }
    }


}
