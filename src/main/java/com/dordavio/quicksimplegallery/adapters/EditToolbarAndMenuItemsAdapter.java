/*
 * Backs a reorderable list for choosing how each toolbar action is shown: as a toolbar icon, as an
 * overflow menu entry, or hidden. Each row shows the action's title and icon, a drag handle and a
 * status icon. Tapping the status icon opens a popup menu whose choice is written straight into
 * the item's actionType, after which the rows are re-bound. The adapter keeps its own list but
 * holds the same item objects, so the caller's items carry the new actionType values. Swiping is
 * turned off, so drag is the only gesture.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;
import com.dordavio.quicksimplegallery.viewHolders.EditToolbarItemsViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class EditToolbarAndMenuItemsAdapter extends DragDropSwipeAdapter<CustomOrderMenuItem, EditToolbarItemsViewHolder> {
    /**
     * Filled by copying the constructor's list, so adding or removing entries in the caller's list
     * does not change the rows shown here.
     */
    private ArrayList<CustomOrderMenuItem> mItems = new ArrayList<>();
    private Drawable mDragDrawable;
    private Drawable mVisibilityAsIconDrawable;
    private Drawable mVisibilityAsMenuItemDrawable;
    private Drawable mVisibilityHiddenDrawable;
    private Context mContext;
    /**
     * Icon cache keyed by icon resource id. It is filled lazily in onBindViewHolder so each icon
     * is rendered from its SVG only once.
     */
    private HashMap<Integer, Drawable> mDrawables = new HashMap<>();
    /**
     * When true, the popup refuses to hide the settings action and shows a message instead.
     */
    private boolean mDisableSettings;

    public EditToolbarAndMenuItemsAdapter(Context aContext, ArrayList<CustomOrderMenuItem> aEditToolbarAndMenuItems, boolean aDisableSettings) {
        super();
        mDisableSettings = aDisableSettings;

        mContext = aContext;
        mItems.addAll(aEditToolbarAndMenuItems);

        // All icons share one fixed color. The three status drawables are built once here and
        // reused by every row.
        Integer iconColor = Color.parseColor("#555555");
        mDragDrawable = SvgIconManager.getSvgIcon(mContext, R.raw.svg_drag, iconColor);
        mVisibilityHiddenDrawable = SvgIconManager.getSvgIcon(mContext, R.raw.svg_eye_off, iconColor);
        mVisibilityAsIconDrawable = SvgIconManager.getSvgIcon(mContext, R.raw.svg_image, iconColor);
        mVisibilityAsMenuItemDrawable = SvgIconManager.getSvgIcon(mContext, R.raw.svg_dots, iconColor);

        setDataSet(mItems);
    }

    @Override
    public boolean canBeSwiped(CustomOrderMenuItem item, EditToolbarItemsViewHolder viewHolder, int position) {
        return false;
    }

    @Override
    public int getItemCount() { return mItems.size(); }

    @Override
    protected EditToolbarItemsViewHolder getViewHolder(final View itemView) {
        return new EditToolbarItemsViewHolder(itemView);
    }

    @Override
    protected View getViewToTouchToStartDraggingItem(CustomOrderMenuItem item, EditToolbarItemsViewHolder viewHolder, int position) {
        return viewHolder.mDragImageView;
    }

    @Override
    protected void onBindViewHolder(final CustomOrderMenuItem aMenuItem, final EditToolbarItemsViewHolder aEditToolbarItemsViewHolder, final int aPosition) {
        aEditToolbarItemsViewHolder.mTitleTextView.setText(CommonFunctions.getString(aMenuItem.stringResourceId));
        aEditToolbarItemsViewHolder.mDragImageView.setImageDrawable(mDragDrawable);

        // The first bind for a given icon id renders and stores the drawable; later binds,
        // including those for recycled rows, reuse the stored one.
        if (mDrawables.get(aMenuItem.iconResourceId) == null) {
            BitmapDrawable bitmapDrawable = SvgIconManager.getSvgIcon(mContext, aMenuItem.iconResourceId, Color.parseColor("#555555"));
            mDrawables.put(aMenuItem.iconResourceId, bitmapDrawable);
        }

        aEditToolbarItemsViewHolder.mTitleImageView.setImageDrawable(mDrawables.get(aMenuItem.iconResourceId));

        // 1: shown as toolbar icon, 2: shown as menu item, 3: hidden
        switch (aMenuItem.actionType) {
            case CustomOrderMenuItem.VISIBILITY_AS_ICON:
                aEditToolbarItemsViewHolder.mVisibilityStatusImageView.setImageDrawable(mVisibilityAsIconDrawable);
                break;
            case CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM:
                aEditToolbarItemsViewHolder.mVisibilityStatusImageView.setImageDrawable(mVisibilityAsMenuItemDrawable);
                break;
            case CustomOrderMenuItem.VISIBILITY_HIDDEN:
                aEditToolbarItemsViewHolder.mVisibilityStatusImageView.setImageDrawable(mVisibilityHiddenDrawable);
                break;
        }

        // A new listener is attached on each bind, replacing the one left from the item a recycled
        // row showed before, so aMenuItem refers to the row's current item.
        aEditToolbarItemsViewHolder.mVisibilityStatusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(mContext, aEditToolbarItemsViewHolder.mVisibilityStatusImageView);
                popup.inflate(R.menu.toolbar_item_visibility_menu);

                popup.getMenu();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.visibleAsIconMenuItem:
                                aMenuItem.actionType = CustomOrderMenuItem.VISIBILITY_AS_ICON;
                                break;
                            case R.id.visibleAsMenuItemMenuItem:
                                aMenuItem.actionType = CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM;
                                break;
                            case R.id.hideMenuItem:
                                // Only the hide choice is guarded. With mDisableSettings set, the
                                // settings item keeps its current actionType, while any other item
                                // becomes hidden; when the flag is off, the settings item is
                                // hidden like the rest.
                                if (aMenuItem.menuId == R.id.settingsMenuItem && mDisableSettings) {
                                    Toast.makeText(mContext, R.string.editToolbar_canNotDisableSettingsItem, Toast.LENGTH_LONG).show();
                                } else {
                                    aMenuItem.actionType = CustomOrderMenuItem.VISIBILITY_HIDDEN;
                                }
                                break;
                        }

                        // Rebinds all rows so each status icon matches the new actionType.
                        // Returning true marks the click as handled.
                        notifyDataSetChanged();

                        return true;
                    }
                });

                popup.show();
            }
        });
    }
}
