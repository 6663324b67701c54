/*
 * Base fragment that shows either a list of images or a list of folders, with mIsListOfImages
 * choosing which view, menus and selection rules the shared methods use. The view getters return
 * null here, so subclasses supply the real views, and most null-guarded methods quietly return or
 * give zero without them. A column change checks for a grid painter, updates the column count,
 * calls notifyChanges to rebuild the painter and refresh the view, then calls the invalidateUI
 * hook. Scroll restores are queued as runnables on the view's list, to run once its data set is
 * filled. The tab id in mId is saved and restored through the instance state bundle.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;
import com.dordavio.quicksimplegallery.views.ListOfFoldersView;
import com.dordavio.quicksimplegallery.views.ListOfImagesView;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

	public static final String BUNDLE_ID = "id";

	/**
	 * False means the fragment shows folders; every mode-dependent method branches on this flag.
	 */
	public boolean mIsListOfImages = false;

	public SwipeRefreshLayout mSwipeLayout;

	public int mTabPosition = 0;

	/**
	 * Restored from the saved bundle in onCreate, so a fragment recreated through the no-argument
	 * constructor keeps its tab id.
	 */
	public int mId = TabsNavigationManager.TAB_FOLDERS; // Just a default

	public BaseFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public BaseFragment(int id) {
		super();
		mId = id;
	}

	/**
	 * Needs R.id.swipeContainer in the layout. A pull hands the refresh to MainFragmentActivity
	 * and does nothing under any other activity. The spinner colors follow the theme's accent and
	 * list background.
	 */
	void setupPullToRefresh(View view) {
		mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		mSwipeLayout.setEnabled(true);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				FragmentActivity activity = getActivity();
				if (activity instanceof MainFragmentActivity) {
					MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) activity;
					mainFragmentActivity.onSwipeRefresh();
				}
			}
		});
		mSwipeLayout.setColorSchemeColors(ThemeManager.getAccentColor(getActivity()));
		mSwipeLayout.setProgressBackgroundColorSchemeColor(Globals.mThemeItems.getListBackgroundColor(getActivity()));
	}

	/**
	 * Empty in the base class; subclasses override these hooks.
	 */
	public void fillSettings() {
	}

	public void onFragmentActivated() {
	}

	/**
	 * Only grid painters can change their column count; any other painter gets a toast and nothing
	 * changes. After the update, notifyChanges installs a fresh painter and refreshes, then
	 * invalidateUI lets subclasses redraw the rest.
	 */
	public void increaseImagesColumnCount() {
		ListOfImagesView listOfImagesView = getListOfImagesView();
		if (listOfImagesView == null)
			return;

		if (!listOfImagesView.getPainter().isGridPainter()) {
			Toast.makeText(getActivity(), R.string.listOfImages_canNotIncreaseDecreaseColumnCount, Toast.LENGTH_LONG).show();
			return;
		}

		listOfImagesView.updateNumberOfColumns(2, 1);
		notifyChanges();
		invalidateUI();

	}

	/**
	 * Same flow as increaseImagesColumnCount, with the two arguments to updateNumberOfColumns
	 * swapped.
	 */
	public void decreaseImagesColumnCount() {
		ListOfImagesView listOfImagesView = getListOfImagesView();
		if (listOfImagesView == null)
			return;

		if (!listOfImagesView.getPainter().isGridPainter()) {
			Toast.makeText(getActivity(), R.string.listOfImages_canNotIncreaseDecreaseColumnCount, Toast.LENGTH_LONG).show();
			return;
		}

		listOfImagesView.updateNumberOfColumns(1, 2);
		notifyChanges();
		invalidateUI();
	}

	/**
	 * Same flow as the image variants, applied to the folders view.
	 */
	public void increaseFoldersColumnCount() {
		ListOfFoldersView listOfFoldersView = getListOfFoldersView();
		if (listOfFoldersView == null)
			return;

		if (!listOfFoldersView.getPainter().isGridPainter()) {
			Toast.makeText(getActivity(), R.string.listOfImages_canNotIncreaseDecreaseColumnCount, Toast.LENGTH_LONG).show();
			return;
		}

		listOfFoldersView.updateNumberOfColumns(2, 1);
		notifyChanges();
		invalidateUI();
	}

	public void decreaseFoldersColumnCount() {
		ListOfFoldersView listOfFoldersView = getListOfFoldersView();
		if (listOfFoldersView == null)
			return;

		if (!listOfFoldersView.getPainter().isGridPainter()) {
			Toast.makeText(getActivity(), R.string.listOfImages_canNotIncreaseDecreaseColumnCount, Toast.LENGTH_LONG).show();
			return;
		}

		listOfFoldersView.updateNumberOfColumns(1, 2);
		notifyChanges();
		invalidateUI();
	}

	/**
	 * Shows the no-data-due-to-filters layout only when the active list ends up empty while some
	 * media filter is enabled. In folder mode, a missing view just hides that layout.
	 */
	public void notifyChanges() {

		boolean showDataDueToFiltersLayout = false;
		if (mIsListOfImages) {
			// The images painter depends on the view properties mode and on the shown folder's
			// path, or on null when no folder item is set.
			getListOfImagesView().setPainter(CommonFunctions.getImagesPainter(getListOfImagesView(), getViewPropertiesMode(),
					getListOfImagesView().mFolderShowingImagesAdapterItem != null ? getListOfImagesView().mFolderShowingImagesAdapterItem.mFolderPath : null, getActivity()));
			getListOfImagesView().notifyChanges();
			if (getListOfImagesView().mItems.size() == 0 && Globals.mMediaFilter.isAnyFilterEnabled())
				showDataDueToFiltersLayout = true;
		} else {
			if (getListOfFoldersView() == null) {
				hideShowNoDataDueToFilterLayout(false);
				return;
			}
			getListOfFoldersView().setPainter(CommonFunctions.getFoldersPainter(getListOfFoldersView(), getActivity()));
			getListOfFoldersView().notifyChanges();
			if (getListOfFoldersView().mItems.size() == 0 && Globals.mMediaFilter.isAnyFilterEnabled())
				showDataDueToFiltersLayout = true;
		}
		hideShowNoDataDueToFilterLayout(showDataDueToFiltersLayout);
	}

	/**
	 * Empty hook; column changes call it after notifyChanges.
	 */
	public void invalidateUI() {

	}

	/**
	 * The recycle-bin flag only changes the image menus; folder menus ignore it.
	 */
	public CustomOrderMenu getMenuItemsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
		CustomOrderMenu myMenuItems;
		if (mIsListOfImages)
			myMenuItems = CustomMenuManager.getImageMenuItemsForSpaceNavigation(aIsRecycleBin);
		else
			myMenuItems = CustomMenuManager.getFolderMenuItemsForSpaceNavigation();

		return myMenuItems;
	}

	public CustomOrderMenu getIconsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
		CustomOrderMenu myMenuItems;
		if (mIsListOfImages)
			myMenuItems = CustomMenuManager.getImageIconsForSpaceNavigation(aIsRecycleBin);
		else
			myMenuItems = CustomMenuManager.getFolderIconsForSpaceNavigation();

		return myMenuItems;
	}

	public CustomOrderMenuItem getFABMenuItem() {
		CustomOrderMenuItem myMenuItem;
		if (mIsListOfImages)
			myMenuItem = CustomMenuManager.getImagesFABForSpaceNavigation();
		else
			myMenuItem = CustomMenuManager.getFoldersFABForSpaceNavigation();

		return myMenuItem;
	}

	/**
	 * In image mode the recycle bin gets its own top menu, built with argument 0; the bottom menu
	 * below follows the same pattern.
	 */
	public CustomOrderMenu getTopOptionsMenu(boolean aIsRecycleBin) {
		CustomOrderMenu topMenu;
		if (mIsListOfImages) {
			if (aIsRecycleBin)
				topMenu = CustomMenuManager.createRecycleBinImagesTopMenu(0);
			else
				topMenu = CustomMenuManager.getImagesTopMenu();
		} else
			topMenu = CustomMenuManager.getFoldersTopMenu();
		return topMenu;
	}

	public CustomOrderMenu getBottomOptionsMenu(boolean aIsRecycleBin) {
		CustomOrderMenu bottomMenu;
		if (mIsListOfImages) {
			if (aIsRecycleBin)
				bottomMenu = CustomMenuManager.createRecycleBinImagesBottomMenu(0);
			else
				bottomMenu = CustomMenuManager.getImagesBottomMenu();
		} else
			bottomMenu = CustomMenuManager.getFoldersBottomMenu();
		return bottomMenu;
	}

	/**
	 * Delegates to the active view with no null check, so that view must exist.
	 */
	public int getNumSelectedItems() {
		if (mIsListOfImages)
			return getListOfImagesView().getNumSelectedItems();
		else
			return getListOfFoldersView().getNumSelectedItems();
	}

	/**
	 * Returns 0 when the active view or its item list is missing, otherwise the list size.
	 */
	public int getTotalNumItems() {
		if (mIsListOfImages) {
			if (getListOfImagesView() == null)
				return 0;
			if (getListOfImagesView().getItems() == null)
				return 0;
			return getListOfImagesView().getItems().size();
		}
		if (getListOfFoldersView() == null)
			return 0;
		if (getListOfFoldersView().getItems() == null)
			return 0;
		return getListOfFoldersView().getItems().size();
	}

	@SuppressWarnings("unchecked")
	public int getTotalNumItemsWithoutRecycleBin() {
		if (mIsListOfImages)
			return getTotalNumItems();

		if (getListOfFoldersView() == null)
			return 0;
		if (getListOfFoldersView().getItems() == null)
			return 0;

		// At most one recycle bin entry is excluded
		int recycleBinCount = 0;
		// The unchecked double cast reads the view's items as folder items. Example: 6 items, one
		// of them the recycle bin, gives 5; the loop stops at the first match.
		for (FolderAdapterItem folderAdapterItem : (ArrayList<FolderAdapterItem>) (ArrayList) getListOfFoldersView().getItems()) {
			if (folderAdapterItem.mIsRecycleBin) {
				recycleBinCount = 1;
				break;
			}
		}
		return getListOfFoldersView().getItems().size() - recycleBinCount;
	}

	/**
	 * Folder sort and view settings come from global state and are shared by all fragments.
	 */
	public int getFolderSortType() {
		return Globals.foldersSortType;
	}

	public boolean getIsSortingAscending() {
		return Globals.foldersSortIsAscending;
	}

	public int getFolderViewStyle() {
		return Globals.foldersViewStyle;
	}

	/**
	 * A fixed mode value in the base class. It keys the stored view properties for image lists and
	 * is passed to the images painter; subclasses can override it.
	 */
	public int getViewPropertiesMode() {
		return 6;
	}

	/**
	 * Null here, so every null-guarded method bails out until a subclass overrides these getters.
	 */
	public ListOfImagesView getListOfImagesView() {
		return null;
	}

	public ListOfFoldersView getListOfFoldersView() {
		return null;
	}

	public String getCurrentFolder() {
		return null;
	}

	/**
	 * These getters delegate straight to the images or folders view and need it to be present.
	 */
	public ArrayList<String> getSelectedImagesPaths() {
		return getListOfImagesView().getSelectedImagesPaths();
	}

	public ArrayList<ImageAdapterItem> getListOfImages() {
		return null;
	}

	public String getPainterTitle() {
		return "";
	}

	public ArrayList<ImageAdapterItem> getSelectedImages() {
		return getListOfImagesView().getSelectedImages();
	}

	public ArrayList<String> getAllImagesPaths() {
		return getListOfImagesView().getAllImagesPaths();
	}

	public ArrayList<String> getSelectedFoldersPaths() {
		return getListOfFoldersView().getSelectedFoldersPaths();
	}

	public void processSingleTapUpOnFolder(FolderAdapterItem aFolderAdapterItem) {
	}

	/**
	 * Reads each selected folder's mImages while holding the folder scanner's mutex. Selected
	 * items that are not FolderAdapterItem are skipped, and an empty selection returns an empty
	 * list.
	 */
	public ArrayList<String> getImagesPathsForSelectedFolders() {
		ArrayList<String> imagesPaths = new ArrayList<String>();
		synchronized (Globals.mFolderScannerData.mutex) {
			ArrayList<?> selectedItems = getSelectedItems();
			if (selectedItems.size() != 0) {
				for (Object item : selectedItems) {
					if (item instanceof FolderAdapterItem) {
						FolderAdapterItem folderAdapterItem = (FolderAdapterItem) item;
						for (ImageAdapterItem imageAdapterItem : folderAdapterItem.mImages)
							imagesPaths.add(imageAdapterItem.imagePath);
					}
				}
			}
			return imagesPaths;
		}
	}

	public ArrayList<?> getSelectedItems() {
		if (mIsListOfImages)
			return getListOfImagesView().getSelectedItems();
		return getListOfFoldersView().getSelectedItems();
	}

	/**
	 * Folders are selectable exactly when images are not.
	 */
	public boolean maySelectFolders() {
		if (mIsListOfImages)
			return false;

		return true;
	}

	public boolean maySelectImages() {
		return mIsListOfImages;
	}

	/**
	 * Only image lists have stored view properties; folder mode returns null. The key is the mode
	 * plus the shown folder path, or a null path when no folder item is set.
	 */
	public DatabaseCreator.TableViewProperties getViewProperties() {
		if (mIsListOfImages) {
			ListOfImagesView listOfImagesView = getListOfImagesView();
			return Globals.mDatabaseWrapper.loadViewProperties(getViewPropertiesMode(), listOfImagesView.mFolderShowingImagesAdapterItem != null ? listOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath : null);
		}
		return null;
	}

	/**
	 * Folder mode ignores this call. Sort direction is stored as 1 for ascending and 0 for
	 * descending.
	 */
	public void saveViewProperties(int aSortType, boolean aSortAscending, int aViewStyle, boolean aShowGroups, int aGroupType) {
		if (!mIsListOfImages)
			return;

		ListOfImagesView listOfImagesView = getListOfImagesView();
		Globals.mDatabaseWrapper.saveOrUpdateViewPropertiesForImageFolder(getViewPropertiesMode(), listOfImagesView.mFolderShowingImagesAdapterItem != null ? listOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath : null, aSortType, aSortAscending ? 1 : 0, aViewStyle, aShowGroups, aGroupType);

	}

	/**
	 * True when nothing is selected, or when the folders view is missing, which tells the caller
	 * to end action mode.
	 */
	public boolean shouldCancelActionMode() {
		if (mIsListOfImages) {
			if (getListOfImagesView().getNumSelectedItems() == 0)
				return true;
		} else {
			if (getListOfFoldersView() == null)
				return true;
			if (getListOfFoldersView().getNumSelectedItems() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Folder select-all is skipped while the long-pressed folder is the recycle bin.
	 */
	public void selectOrDeselectAllItems(boolean aSelect) {
		if (mIsListOfImages) {
			getListOfImagesView().selectOrDeselectAllItems(aSelect);
		} else {
			if (Globals.mLongPressedFolderItem != null && Globals.mLongPressedFolderItem.mIsRecycleBin)
				return;
			getListOfFoldersView().selectOrDeselectAllItems(aSelect);
		}
	}

	public float getImagesScrollPercentage() {
		if (getListOfImagesView() == null)
			return 0;
		return getListOfImagesView().getScrollPercentage();
	}

	/**
	 * The ratio of the scroll offset to the first child's height; for example, scrollY 300 over a
	 * height of 1200 gives 0.25.
	 */
	public float getFoldersScrollPercentage() {

		if (getListOfFoldersView() == null)
			return 0;

		float contentHeight = getListOfFoldersView().getChildAt(0).getHeight();
		float scrollYPos = getListOfFoldersView().getScrollY();
		return scrollYPos / contentHeight;
	}

	/**
	 * Images restore an absolute pixel offset, cut to int, while folders restore a percentage.
	 */
	public void fixScrollForImages(final float aScrollPosition) {
		// Run it when data set is complete:
		Runnable aRunnable = new Runnable() {
			@Override
			public void run() {
				getListOfImagesView().scrollTo(0, (int) aScrollPosition);
			}
		};
		getListOfImagesView().mListOfRunnablesToRunOnDataSet.add(aRunnable);
	}

	public void fixPercentageForFolders(final float aPercentage) {
		if (getListOfFoldersView() == null)
			return;

		// Run it when data set is complete:
		Runnable aRunnable = new Runnable() {
			@Override
			public void run() {
				getListOfFoldersView().fixScrollPercentage(aPercentage);
			}
		};
		getListOfFoldersView().mListOfRunnablesToRunOnDataSet.add(aRunnable);
	}

	/**
	 * The runnable looks up the images view again when it runs, not when it is queued.
	 */
	public void fixScrollPercentageForImages(final float aPercentage) {

		Runnable aRunnable = new Runnable() {
			@Override
			public void run() {
				getListOfImagesView().fixScrollPercentage(aPercentage);
			}
		};

		if (getListOfImagesView() == null)
			return;

		getListOfImagesView().mListOfRunnablesToRunOnDataSet.add(aRunnable);
	}

	public void hideShowNoDataDueToFilterLayout(boolean aVisible) {

	}

	/**
	 * Underlines the change-filter text so it reads as a link; a tap opens the filter through
	 * MainFragmentActivity.
	 */
	void setupClearFilterTextView(View aMainLayout) {
		TextView aChangeText = (TextView) aMainLayout.findViewById(R.id.changeFilterTextView);
		aChangeText.setPaintFlags(aChangeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		aChangeText.setOnClickListener(aView -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainFragmentActivity) {
                MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) activity;
                mainFragmentActivity.showFilter();
            }
        });
	}

	/**
	 * aNumber selects an image draw item through the painter. Nothing happens in folder mode,
	 * without a view, or when the painter has no such item.
	 */
	public void makeItemVisible(int aNumber) {
		if (!mIsListOfImages)
			return;

		ListOfImagesView listOfImagesView = getListOfImagesView();
		if (listOfImagesView == null)
			return;
		DrawItem nthImageDrawItem = listOfImagesView.getPainter().getNthImageDrawItem(aNumber);
		if (nthImageDrawItem == null)
			return;

		int currentYScroll = listOfImagesView.getScrollY();
		int currentYMax = currentYScroll + listOfImagesView.getHeight();

		int itemTop = nthImageDrawItem.bounds.top;
		int itemBottom = nthImageDrawItem.bounds.bottom;

		// Scroll unless the item lies completely inside the visible area
		boolean shouldScroll = false;

		// Example: scrollY 100 and height 500 make 100 to 600 visible. An item from 550 to 650 has
		// its bottom at or past 600, so the view scrolls to 550. The edges count as outside, so an
		// item whose top equals scrollY also triggers a scroll.
		if (itemTop <= currentYScroll || itemTop >= currentYMax)
			shouldScroll = true;
		if (itemBottom <= currentYScroll || itemBottom >= currentYMax)
			shouldScroll = true;

		if (shouldScroll)
			listOfImagesView.scrollTo(0, itemTop);
	}

	/**
	 * The home arrow finishes the hosting activity, but only while attached to one.
	 */
	public void processClickOnHomeArrow() {
		if (getActivity() != null)
			getActivity().finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mId = savedInstanceState.getInt(BUNDLE_ID);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(BUNDLE_ID, mId);
	}

	/**
	 * Only the folders view is refreshed, with a freshly built painter so changed settings take
	 * effect.
	 */
	public void updateAfterSettingsChanged() {
		if (getListOfFoldersView() != null) {
			getListOfFoldersView().setPainter(CommonFunctions.getFoldersPainter(getListOfFoldersView(), getActivity()));
			getListOfFoldersView().notifyChanges();
		}
	}

}
