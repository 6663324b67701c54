/*
 * Lets the user reorder one custom menu's items by drag and drop, show or hide that menu, or reset
 * it to its factory default. The menu is looked up by the "menuId" extra in onCreate. The adapter
 * and the drop listener both work on that menu's mItems list. When the activity is destroyed,
 * sortItems groups the items by display type while keeping their dragged order, and the menus are
 * then saved under mMenuId.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.EditToolbarAndMenuItemsAdapter;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;

import java.util.Collections;
import java.util.Comparator;

public class EditToolbarAndMenuItemsActivity extends BaseActivity {
    EditToolbarAndMenuItemsAdapter mAdapter;
    DragDropSwipeRecyclerView mMainRecyclerView;
    CheckBox mShowToolbarCheckBox;
    CustomOrderMenu mMenu;
    int mMenuId;

    /**
     * Puts VISIBILITY_AS_ICON items before VISIBILITY_AS_MENU_ITEM items. Any other pair is
     * ordered by tempPosition, which sortItems fills in just before sorting. For example, menu
     * A(0), icon B(1), menu C(2) sorts to B, A, C.
     */
    public static class ComparableByVisibility implements Comparator<CustomOrderMenuItem> {
        @Override
        public int compare(CustomOrderMenuItem first, CustomOrderMenuItem second) {
            // Items with action type 1 go before items with action type 2, otherwise keep the current order
            if(first.actionType == CustomOrderMenuItem.VISIBILITY_AS_ICON && second.actionType == CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM) {
                return -1;
            }
            if(second.actionType == CustomOrderMenuItem.VISIBILITY_AS_ICON && first.actionType == CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM) {
                return 1;
            }
            // The tempPosition values are list indices, so subtracting them restores the order the
            // user dragged.
            return first.tempPosition - second.tempPosition;
        }
    }

    @Override
    public void onCreate(Bundle pSavedInstance) {
        super.onCreate(pSavedInstance);
        setContentView(R.layout.activity_edit_toolbar_items);
        // The result is OK from the start, so a plain back press still reports success to the
        // caller.
        setResult(RESULT_OK);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar);
        CommonFunctions.setToolbarBackground(toolbar, this);

        setTitle(R.string.editToolbar_title);

        // Retrieve the values from previous activity
        try {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // getInt returns 0 when "menuId" is absent.
                mMenuId = extras.getInt("menuId");
                mMenu = CustomMenuManager.getMenu(mMenuId);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        mMainRecyclerView = findViewById(R.id.mainRecyclerView);
        mShowToolbarCheckBox = findViewById(R.id.showToolbarCheckBox);
        setViews();

        // The adapter gets the menu's own item list, the same list the drop listener edits. The
        // third argument tells the adapter whether this menu is the top toolbar.
        mAdapter = new EditToolbarAndMenuItemsAdapter(this, mMenu.mItems, CustomMenuManager.isTopToolbar(mMenuId));
        mMainRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mMainRecyclerView.setHasFixedSize(true);
        mMainRecyclerView.setAdapter(mAdapter);
        mMainRecyclerView.setDragListener(new OnItemDragListener<Object>() {
            @Override
            public void onItemDragged(int fromPosition, int toPosition, Object data) {
            }

            @Override
            public void onItemDropped(int fromPosition, int toPosition, Object data) {
                // Applies the drop to mMenu.mItems by removing the item and then inserting it. For
                // example, in [A,B,C] a move from 0 to 2 gives [B,C] and then [B,C,A].
                CustomOrderMenuItem item = mMenu.mItems.get(fromPosition);
                mMenu.mItems.remove(fromPosition);
                mMenu.mItems.add(toPosition, item);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Sorting and saving run on every destroy, so the user's edits are stored without any
        // explicit save step.
        super.onDestroy();

        CheckBox showToolbarCheckBox = this.findViewById(R.id.showToolbarCheckBox);

        // Sort the menu items
        sortItems();

        // Save the menus to the shared preferences.
        CustomMenuManager.saveMenusToSharedPreferences(this, mMenuId);
    }

    public void onResetButtonClick(View pView) {
        // assign copies the factory default into the existing mMenu object. The checkbox and the
        // adapter are then refreshed to show it.
        CustomOrderMenu factoryDefaultMenu = CustomMenuManager.getDefaultMenu(mMenuId);
        mMenu.assign(factoryDefaultMenu);
        setViews();
        mAdapter.setDataSet(mMenu.mItems);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs from onCreate and after a reset. The listener is attached before setChecked, so the
     * listener receives the restored value and writes it back into mMenu.mIsVisible.
     */
    public void setViews() {
        if(CustomMenuManager.isTopToolbar(mMenuId)) {
            mShowToolbarCheckBox.setEnabled(false);     // User can't hide the top toolbar
        }
        mShowToolbarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(mMenu != null) mMenu.mIsVisible = isChecked;
            }
        });
        if(mMenu != null) {
            mShowToolbarCheckBox.setChecked(mMenu.mIsVisible);
        }
    }

    /**
     * Writes each item's current index into tempPosition so the comparator can keep the drag order
     * within each display-type group.
     */
    void sortItems() {
        int i = 0;
        for(CustomOrderMenuItem menuItem : mMenu.mItems) {
            menuItem.tempPosition = i;
            i++;
        }
        Collections.sort(mMenu.mItems, new ComparableByVisibility());
    }
}
