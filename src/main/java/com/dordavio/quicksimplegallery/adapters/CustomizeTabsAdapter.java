package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.tabs.NavigationTabItem;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.viewHolders.CustomizeTabsViewHolder;

import java.util.ArrayList;

/**
 * Reorderable list of navigation tabs with a visibility checkbox on each row. The caller's list is
 * kept as is, not copied, so visibility changes land in the caller's items.
 */
public class CustomizeTabsAdapter extends DragDropSwipeAdapter<NavigationTabItem, CustomizeTabsViewHolder> {

    private final Drawable mDragDrawable;
    ArrayList<NavigationTabItem> mItems;
    Context mContext;

    public CustomizeTabsAdapter(Context aContext, ArrayList<NavigationTabItem> aNavigationTabItems) {
        super();
        mContext = aContext;

        mDragDrawable = SvgIconManager.getSvgIcon(mContext, R.raw.svg_drag, Color.parseColor("#555555"));
        mItems = aNavigationTabItems;
        setDataSet(mItems);
    }

    /**
     * An empty or null list counts as all hidden.
     */
    boolean areAllTabsInvisible() {
        if (mItems == null) {
            return true;
        }

        for (NavigationTabItem item : mItems) {
            if (item.isVisible) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected CustomizeTabsViewHolder getViewHolder(final View itemView) {
        return new CustomizeTabsViewHolder(itemView);
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(NavigationTabItem item, CustomizeTabsViewHolder viewHolder, int position) {
        return viewHolder.mDragImageView;
    }

    @Override
    protected void onBindViewHolder(final NavigationTabItem aItem, CustomizeTabsViewHolder aTabViewHolder, final int aPosition) {
        aTabViewHolder.mDragImageView.setImageDrawable(mDragDrawable);

        aTabViewHolder.mTitleTextView.setText(aItem.title);
        aTabViewHolder.mVisibilityCheckBox.setChecked(aItem.isVisible);

        final int id = aItem.id;
        final CustomizeTabsViewHolder tabViewHolder = aTabViewHolder;

        aTabViewHolder.mVisibilityCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Read the position at click time rather than using the bound position, which goes
                // stale once rows are dragged into a new order.
                int displayPosition  = tabViewHolder.getAbsoluteAdapterPosition();
                NavigationTabItem item = mItems.get(displayPosition);
                item.isVisible = tabViewHolder.mVisibilityCheckBox.isChecked();

                // At least one tab must stay visible. Undo this uncheck and rebind the row so the
                // checkbox shows checked again.
                if (areAllTabsInvisible()) {
                    item.isVisible = true;
                    notifyItemChanged(displayPosition);
                    Toast.makeText(mContext, R.string.customizeTabs_canNotDisableAllTabs, Toast.LENGTH_LONG).show();
                }

                // Saves in both cases, so the stored state never has every tab hidden.
                TabsNavigationManager.saveTabsSharedPreferences(mContext, mItems);
            }
        });
    }
}
