/*
 * A toolbar that rebuilds its row of icon buttons from a CustomOrderMenu each time its size
 * changes. reLayout derives icon size and margins from the height, places as many icons as the
 * width allows, and flags the rest with forceShowInOverflow. When anything is left over it adds an
 * overflow button that opens a popup filled by CustomMenuManager. Icon and popup clicks go through
 * onActionItemClick to the registered listener. setMenu and setIconColor only store values, so
 * they take effect at the next reLayout.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.TooltipCompat;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.ToolbarIconsManager;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;

import java.util.HashMap;

public class MyAppToolbar extends RelativeLayout {

	/**
	 * Maps menuId to its icon view; it is rebuilt on each reLayout and read by setIconForItem.
	 */
	HashMap<Integer, ImageViewWithMenu> mItems = new HashMap<>();
	MyAppToolbarOnClickListener mMyAppToolbarOnClickListener;
	CustomOrderMenu mMenu;
	/**
	 * Starts as the theme's toolbar icon color from init, and is applied only to icons built by
	 * later layouts.
	 */
	int mColor = Color.WHITE;
	boolean mUseCenteredIcons = true;

	onToolbarSizeChangedListener mOnToolbarSizeChangedListener;
	Context mContext;

	public MyAppToolbar(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public MyAppToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public MyAppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		init(context);
	}

	public MyAppToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init(context);
	}

	/**
	 * Re-measures the view at exactly its current measured size and lays it out at its current
	 * bounds. This places the newly added children right away instead of waiting for a layout
	 * pass.
	 */
	private static void relayoutChildren(View c) {
		c.measure(View.MeasureSpec.makeMeasureSpec(c.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(c.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
		c.layout(c.getLeft(), c.getTop(), c.getRight(), c.getBottom());
	}

	void init(Context context) {
		mColor = ThemeManager.getToolbarIconColor(context);
	}

	public void onActionItemClick(View view, int pId) {
		// The view is null when the click comes from the overflow popup.
		if (mMyAppToolbarOnClickListener != null) {
			mMyAppToolbarOnClickListener.onMyToolbarItemClick(pId, view);
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The icons are rebuilt first, so the size listener sees the new row.
		reLayout();
		if (mOnToolbarSizeChangedListener != null) {
			mOnToolbarSizeChangedListener.onToolbarSizeChanged();
		}
	}

	public void reLayout() {
		// Clearing happens before the early returns, so no stale icons remain when there is no
		// menu or no height.
		removeAllViews();
		mItems.clear();
		if (mMenu == null) {
			return;
		}
		int numIcons = mMenu.getNumVisibleItemsAsIcons();
		if (getHeight() == 0) {
			return;
		}
		// The icon is at most 25dp and never taller than the bar. For example, a 56px bar with a
		// 50px icon gives margin 3, lastIconSize 50 and lastIconMargin 1.
		int iconSize = Math.min((int) CommonFunctions.getPixelsFromDip(25), getHeight());
		int margin = (getHeight() - iconSize) / 2;
		int lastIconSize = getHeight() - margin * 2;
		int lastIconMargin = margin/2;

		boolean hasOverflowMenu = mMenu.getNumVisibleItemsAsMenuItems() > 0;
		// Each slot takes iconSize + margin after one leading margin; with the numbers above and a
		// width of 400, (400 - 3) / 53 = 7 slots.
		int maxNumIcons = (getWidth() - margin) / (iconSize + margin);
		// When the icons do not fit, one slot is given up to make room for the overflow button.
		if (maxNumIcons < mMenu.getNumVisibleItemsAsIcons()) {
			// For example, 9 wanted icons with 7 slots leave 6 icons plus the overflow button; the
			// max keeps the count from going negative.
			maxNumIcons = Math.max(maxNumIcons - 1, 0);
			numIcons = Math.min(numIcons, maxNumIcons);
			hasOverflowMenu = true;
		}
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(getWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
		setClickable(true);
		LinearLayout iconRow = new LinearLayout(mContext);

		iconRow.setLayoutParams(p);
		this.addView(iconRow, p);

		int widthNeeded = iconSize * numIcons + (hasOverflowMenu ? (lastIconSize + lastIconMargin) : 0);
		// Space left over after the icons and the overflow button, shared out as margins below.
		int totalLeftMargin = getWidth() - widthNeeded;
		int firstIconLeftMargin = 0;
		int iconRightMargin;
		if (mUseCenteredIcons || numIcons == maxNumIcons) {
			// When centered, the free space splits into numIcons + 1 equal gaps. For example, 6
			// icons of 50px plus a 51px overflow in 400px leave 49px, giving gaps of 8px.
			firstIconLeftMargin = (totalLeftMargin / (numIcons + 1));
			iconRightMargin = firstIconLeftMargin;
		} else {
			// the below code makes the rightmost icons on the right, which, by the way, seems to
			// be the traditional appbar.
			firstIconLeftMargin = (totalLeftMargin - numIcons * margin);
			// Each icon gets a right margin of margin, and the first icon's left margin takes
			// whatever is left.
			iconRightMargin = margin;
		}

		TypedValue outValue = new TypedValue();
		// Resolves the theme's action-bar item background, used as the touch feedback for every
		// button.
		getContext().getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, outValue, true);
		int numIconsAdded = 0;

		for (int i = 0; i < mMenu.mItems.size(); i++) {
			final CustomOrderMenuItem item = mMenu.mItems.get(i);
			if (item.forceShowInOverflow) {
				// The flag is reset on every pass, so only items that do not fit this time are
				// pushed to the overflow.
				item.forceShowInOverflow = false;
			}

			if (item.actionType == CustomOrderMenuItem.VISIBILITY_HIDDEN || !item.isVisible) {
				continue;
			}
			if (item.actionType == CustomOrderMenuItem.VISIBILITY_AS_MENU_ITEM) {
				// Items shown as menu entries are never turned into icons; they count only toward
				// hasOverflowMenu.
				continue;
			}
			if (numIconsAdded >= maxNumIcons) {
				// Once the slots are full, each remaining icon item is flagged for the overflow
				// popup instead.
				item.forceShowInOverflow = true;
			} else {
				LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, RelativeLayout.LayoutParams.MATCH_PARENT);
				// Only the first icon gets the left margin that positions the whole row.
				iconParam.setMargins(numIconsAdded == 0 ? firstIconLeftMargin : 0, 0, iconRightMargin, 0);

				ImageViewWithMenu imageView = new ImageViewWithMenu(mContext);
				imageView.setMenuItem(item);
				imageView.setLayoutParams(iconParam);
				imageView.setImageDrawable(ToolbarIconsManager.getIcon(item.iconResourceId, mContext, mColor));
				// The vertical padding shrinks the drawn image inside the full-height view.
				imageView.setPadding(0, margin, 0, margin);
				imageView.setClickable(true);
				imageView.setBackgroundResource(outValue.resourceId);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The captured final item makes each button report its own menuId.
						onActionItemClick(v, item.menuId);
					}
				});

				TooltipCompat.setTooltipText(imageView, CommonFunctions.getString(item.stringResourceId));
				iconRow.addView(imageView);
				mItems.put(item.menuId, imageView);
				numIconsAdded++;
			}
		}
		if (hasOverflowMenu) {
			// The overflow button sits after the icons, sized lastIconSize with lastIconMargin on
			// its right.
			LinearLayout.LayoutParams overflowIconParam = new LinearLayout.LayoutParams(lastIconSize, RelativeLayout.LayoutParams.MATCH_PARENT);
			overflowIconParam.setMargins(0, 0, lastIconMargin, 0);


			ImageView overflowImageView = new ImageView(mContext);
			overflowImageView.setLayoutParams(overflowIconParam);
			overflowImageView.setPadding(0, margin, 0, margin);
			overflowImageView.setClickable(true);
			overflowImageView.setBackgroundResource(outValue.resourceId);
			iconRow.addView(overflowImageView);
			Drawable d = getResources().getDrawable(R.drawable.dots_vertical);
			d.setTint(mColor);
			overflowImageView.setImageDrawable(d);
			// On a dark theme a white color filter is also applied over the tinted drawable.
			if (Globals.mThemeItems.getIsDarkTheme(mContext)) {
				overflowImageView.setColorFilter(Color.argb(255, 255, 255, 255));
			}
			overflowImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					showOverflowPopUpMenu(mMenu,v);
				}
			});
		}
		// The new children are laid out at once, since this can run from inside onSizeChanged.
		relayoutChildren(this);
	}

	public void setIconColor(int color) {
		mColor = color;
	}

	public void setIconForItem(int menuId, Object selection) {
		// Does nothing when the item is not currently shown as an icon, for example when it was
		// pushed to the overflow.
		ImageViewWithMenu imageView = mItems.get(menuId);
		if (imageView == null) {
			return;
		}
		// The icon resource is chosen by the item from the given selection and tinted with the
		// current mColor.
		imageView.setImageDrawable(ToolbarIconsManager.getIcon(imageView.menuItem.getIconResourceId(selection), mContext, mColor));
	}

	public void setMenu(CustomOrderMenu menu) {
		mMenu = menu;
	}

	public void setMyAppToolbarOnClickListener(MyAppToolbarOnClickListener pMyAppToolbarOnClickListener) {
		mMyAppToolbarOnClickListener = pMyAppToolbarOnClickListener;
	}

	public void setOnToolbarSizeChangedListener(onToolbarSizeChangedListener pOnToolbarSizeChangedListener) {
		mOnToolbarSizeChangedListener = pOnToolbarSizeChangedListener;
	}

	/**
	 * The popup's menu is filled by CustomMenuManager and shown through MenuPopupHelper with
	 * setForceShowIcon, so the entries display icons. The click listener forwards each item id to
	 * onActionItemClick with no view.
	 */
	void showOverflowPopUpMenu(CustomOrderMenu menu, View anchor) {

		PopupMenu popup = new PopupMenu(mContext, anchor);

		Menu menu2 = popup.getMenu();
		CustomMenuManager.fillOverflowMenu(menu, menu2);


		MenuPopupHelper menuHelper = new MenuPopupHelper(this.getContext(), (MenuBuilder) menu2, anchor);
		menuHelper.setForceShowIcon(true);
		menuHelper.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onActionItemClick(null, item.getItemId());
				return false;
			}
		});
	}

	void showPopupMenu(View anchor) {

		PopupMenu popup = new PopupMenu(mContext, anchor);

		Menu menu = popup.getMenu();

		// A single untitled entry with id 5555 and a delete icon.
		menu.add(Menu.NONE, 5555, Menu.NONE, "").setIcon(ToolbarIconsManager.getIcon(R.raw.svg_delete, mContext, mColor));

		MenuPopupHelper menuHelper = new MenuPopupHelper(this.getContext(), (MenuBuilder) menu, anchor);
		menuHelper.setForceShowIcon(true);
		menuHelper.show();
	}

	public interface MyAppToolbarOnClickListener {
		void onMyToolbarItemClick(int pMenuItemId, View pView);
	}

	public interface onToolbarSizeChangedListener {
		void onToolbarSizeChanged();
	}

	/**
	 * An icon view that keeps its menu item, so setIconForItem can ask the item for a
	 * selection-dependent icon.
	 */
	static class ImageViewWithMenu extends ImageView {
		CustomOrderMenuItem menuItem;

		public ImageViewWithMenu(Context context) {
			super(context);
		}

		public ImageViewWithMenu(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImageViewWithMenu(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		public ImageViewWithMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		public void setMenuItem(CustomOrderMenuItem item) {
			menuItem = item;
		}
	}

}
