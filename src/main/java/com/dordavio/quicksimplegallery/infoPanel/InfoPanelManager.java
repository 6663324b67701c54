/*
 * Keeps the ordered list of info panel rows and whether each is shown, reading it from the private
 * "preferences" SharedPreferences under the key "infoPanel" and writing it back there. A load
 * starts from a fixed list of six default rows, copies onto them the visibility and position of
 * each row the saved JSON names, then sorts them by that position. The static initializer runs
 * this load into mItems the first time the class is used, so Globals.mApplicationContext must
 * already be set by then. Saving does not change mItems; init or reset must be called to reload
 * it.
 */
package com.dordavio.quicksimplegallery.infoPanel;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPanelManager {
    /**
     * Replaced as a whole by init and reset; never edited in place in this class.
     */
    public static ArrayList<InfoPanelItem> mItems = new ArrayList<>();
    static boolean mIsInitialized = false;

    static {
        init();
    }

    public static ArrayList<InfoPanelItem> getDefaultItems() {
        ArrayList<InfoPanelItem> defaultItems = new ArrayList<>();
        // Ids 1 to 6 are the keys matched against the saved JSON, and names come from string
        // resources. Only ids 5 and 6 are marked paid-only, and those two start hidden.
        defaultItems.add(new InfoPanelItem(1, CommonFunctions.getString(R.string.infoPanel_dataFileName), true, isOnlyPaidId(1)));
        defaultItems.add(new InfoPanelItem(2, CommonFunctions.getString(R.string.infoPanel_dataFullPath), true, isOnlyPaidId(2)));
        defaultItems.add(new InfoPanelItem(3, CommonFunctions.getString(R.string.infoPanel_dataModificationDate), true, isOnlyPaidId(3)));
        defaultItems.add(new InfoPanelItem(4, CommonFunctions.getString(R.string.infoPanel_dataDimensions), true, isOnlyPaidId(4)));
        defaultItems.add(new InfoPanelItem(5, CommonFunctions.getString(R.string.infoPanel_dataRating), false, isOnlyPaidId(5)));
        defaultItems.add(new InfoPanelItem(6, CommonFunctions.getString(R.string.infoPanel_title), false, isOnlyPaidId(6)));

        return defaultItems;
    }

    /**
     * Linear search returning the first item with that id, or null when none matches.
     */
    static InfoPanelItem getItemById(ArrayList<InfoPanelItem> itemsList, int id) {
        for (InfoPanelItem item : itemsList) {
            if (item.id == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the defaults unchanged when nothing is stored or when parsing fails. Any parse error
     * means no merge happens, because the merge runs only after every entry has been parsed.
     */
    public static ArrayList<InfoPanelItem> getItemsFromJSON() {
        Context context = Globals.mApplicationContext;
        SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String storedInfoPanelPreferences = sharedPref.getString("infoPanel",null);
        ArrayList<InfoPanelItem> storedItems = new ArrayList<>();
        ArrayList<InfoPanelItem> allItems = getDefaultItems();

        if (storedInfoPanelPreferences == null) {
            return allItems;
        }

        try {

            JSONObject rootJsonObject = new JSONObject(storedInfoPanelPreferences);
            // The expected shape is {"infoPanelItems":[{"id":n,"visible":b},...]}, the same shape
            // getJSONString writes.
            JSONArray jsonArray = (JSONArray) rootJsonObject.get("infoPanelItems");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject currentObject = jsonArray.getJSONObject(i);
                // A non-integer id throws ClassCastException, which the outer catch turns into a
                // return of the defaults.
                int id = (Integer) currentObject.get("id");
                boolean visible;
                try {
                    // A missing or non-boolean "visible" counts as shown.
                    visible = (boolean) currentObject.get("visible");
                }
                catch (Exception e) {
                    visible = true;
                }

                // Only id and visibility are taken from storage. The empty name is never
                // displayed, because values are copied onto the default items, which carry the
                // resource names.
                InfoPanelItem currentItem = new InfoPanelItem(id, "", visible,false);
                currentItem.paidOnly = isOnlyPaidId(currentItem.id);
                storedItems.add(currentItem);
            }

            for (InfoPanelItem item : allItems) {
                InfoPanelItem currentItemRef = InfoPanelManager.getItemById(storedItems, item.id);
                if (currentItemRef != null) {
                    // The position is the entry's index in the saved array, so only relative order
                    // matters. Stored ids with no default row are ignored, but they still take up
                    // indices.
                    item.positionInJson = storedItems.indexOf(currentItemRef);
                    item.isVisible = currentItemRef.isVisible;
                }
            }

            // Example: saved [{id:3},{id:1,visible:false}] gives row 3 position 0 and row 1
            // position 1. If the others hold -1, the result is 2,4,5,6,3,1 with row 1 hidden,
            // since -1 sorts first and the stable sort keeps default order among ties.
            Collections.sort(allItems, new InfoPanelManager.ComparableByJsonOrder());
        }
        catch (Exception e) {

        }

        return allItems;
    }

    /**
     * Writes only id and visibility, in list order, so the list's order becomes positionInJson on
     * the next load. A null list yields null.
     */
    public static String getJSONString(ArrayList<InfoPanelItem> itemList) {
        if (itemList == null) {
            return null;
        }
        JSONObject rootObject = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            for (InfoPanelItem currentItem: itemList) {
                JSONObject currentObjectInList = new JSONObject();
                currentObjectInList.put("id",currentItem.id);
                currentObjectInList.put("visible",currentItem.isVisible);
                jArray.put(currentObjectInList);
            }
            rootObject.put("infoPanelItems",jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootObject.toString();
    }

    public static void init() {
        mItems = getItemsFromJSON();
        mIsInitialized = true;
    }

    static boolean isOnlyPaidId(int id) {
        switch (id) {
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Reloads the same way as init but leaves mIsInitialized untouched.
     */
    public static void reset() { mItems = getItemsFromJSON(); }

    /**
     * A null context skips saving. A null list stores null through putString, which removes the
     * key, so the next load returns the defaults.
     */
    public static void saveInfoPanelSharedPreferences(Context context, ArrayList<InfoPanelItem> itemList) {
        if (context == null) return;
        String formattedString = getJSONString(itemList);
        SharedPreferences sharedPref = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("infoPanel",formattedString);
        editor.apply();
    }

    public static class ComparableByJsonOrder implements Comparator<InfoPanelItem> {
        @Override
        public int compare(InfoPanelItem left, InfoPanelItem right) {
            // Positions are list indices, so the subtraction below cannot overflow. Items at -1
            // sort before every positioned item.
            if (left.positionInJson != -1 && right.positionInJson == -1) {
                return 1;
            }

            if (left.positionInJson == -1 && right.positionInJson != -1) {
                return -1;
            }

            if (left.positionInJson != -1 && right.positionInJson != -1) {
                return left.positionInJson - right.positionInJson;
            }

            return 0; //no guarantee of order in neither cases

        }
    }
}
