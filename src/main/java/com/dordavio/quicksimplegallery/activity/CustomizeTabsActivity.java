/*
 * Reads the tabs once from TabsNavigationManager and hands them to CustomizeTabsAdapter on a
 * DragDropSwipeRecyclerView with a vertical linear layout. Only the drop callback writes to
 * preferences, so one drag costs a single save however many rows it passes.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.CustomizeTabsAdapter;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.tabs.NavigationTabItem;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;

import java.util.ArrayList;

/**
 * Host of CustomizeTabsAdapter: the main screen's tabs, reordered by dragging and shown or hidden
 * with their check boxes. The adapter saves a visibility change; a drop, which reorders the same
 * list, is saved here. The main screen reads the tabs again when the settings close.
 */
public class CustomizeTabsActivity extends BaseActivity {
    ArrayList<NavigationTabItem> mItems;

    @Override
    public void onCreate(Bundle pSavedInstance) {
        super.onCreate(pSavedInstance);
        setContentView(R.layout.customize_tabs_activity);

        Toolbar toolbar = findViewById(R.id.toolbarAB);
        setSupportActionBar(toolbar);
        CommonFunctions.setToolbarBackground(toolbar, this);
        setTitle(R.string.prefs_customizeTabs);

        mItems = TabsNavigationManager.getItemsFromJSON();
        DragDropSwipeRecyclerView list = findViewById(R.id.mainRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new CustomizeTabsAdapter(this, mItems));
        // onItemDragged may fire for every row passed during a drag, so leaving it empty avoids
        // saving positions the drag has not settled on.
        list.setDragListener(new OnItemDragListener<Object>() {
            @Override
            public void onItemDragged(int fromPosition, int toPosition, Object data) {
            }

            @Override
            public void onItemDropped(int fromPosition, int toPosition, Object data) {
                // Writes mItems in its current order. CustomizeTabsActivity.this is needed because
                // a plain this inside the anonymous listener names the listener.
                TabsNavigationManager.saveTabsSharedPreferences(CustomizeTabsActivity.this, mItems);
            }
        });
    }
}
