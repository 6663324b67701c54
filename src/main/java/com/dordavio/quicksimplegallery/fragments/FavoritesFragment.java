/*
 * Shows the favorites tab as a two-level browser: a root list of favorite folders, and the
 * contents of one opened folder. loadExplorerData hands a path (null for the root) to an
 * ImageFinder. Its callback filters the images through the global media filter, then fills the
 * ListOfFoldersAndImagesView on the UI thread. The path kept in the view's folder state and the
 * mIsFirstLevel flag together decide which level is on screen. onResume registers local broadcast
 * receivers and reloads, and onPause unregisters them, so scans and favorite changes trigger
 * reloads only while the fragment is resumed.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageFinder;
import com.dordavio.quicksimplegallery.classes.ScrollPositionManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.MyViewForGrid;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment {

    public FavoritesFragment() {
    }

    public FavoritesFragment(int id) {
        super(id);
    }

    /**
     * Key under which the root level's scroll position is stored, because the root level has no
     * folder path of its own.
     */
    static String ROOT_DUMMY_NAME = "root_dummy";

    private ListOfFoldersAndImagesView mListOfFoldersAndImagesView;
    private BroadcastReceiver mBroadcastReceiver;

    private long mLastTapOnBack = 0;
    private boolean mIsLoadingFolderData = false;
    /**
     * True while the root list of favorites is shown. loadExplorerData sets it to false when it
     * receives data for a non-null path, and onBackPressed sets it back to true before reloading
     * the root.
     */
    private boolean mIsFirstLevel = true;

    /**
     * A null path loads the root list of favorite folders; a non-null path loads the contents of
     * that folder. The results replace the view's folder and image lists, restore the scroll
     * position saved for that level, and refresh painters, title and action mode.
     */
    private void loadExplorerData(final String aFolderPath) {
        final ImageFinder imagesLoader = new ImageFinder(ImageFinder.ID_LOAD_FAVORITES, aFolderPath, (aFolders, aImages) -> {
            try {
                // If the fragment has lost its activity by the time results arrive, getActivity()
                // returns null and the empty catch below drops the results without updating the
                // view.
                getActivity().runOnUiThread(() -> {
                    ArrayList<ImageAdapterItem> tmpImageList = new ArrayList<>();
                    // A new list is always built. With any filter enabled it holds only the images
                    // the filter keeps; otherwise it holds all of them.
                    if (Globals.mMediaFilter.isAnyFilterEnabled()) {
                        for (ImageAdapterItem currentItem : aImages) {
                            if (!Globals.mMediaFilter.filterOutItem(currentItem)) {
                                tmpImageList.add(currentItem);
                            }
                        }
                    } else {
                        tmpImageList.addAll(aImages);
                    }

                    // Only a non-null path marks the level as nested. A null path leaves
                    // mIsFirstLevel as the caller set it, which is true on every path that passes
                    // null.
                    if (aFolderPath != null) {
                        mIsFirstLevel = false;
                    }

                    mListOfFoldersAndImagesView.mFolders = aFolders;
                    mListOfFoldersAndImagesView.mImages = tmpImageList;
                    mListOfFoldersAndImagesView.addImagesToFolders();
                    // The key follows the level being shown. Opening a folder "/x/y" looks up the
                    // position stored under "/x/y", while the root level looks it up under
                    // ROOT_DUMMY_NAME.
                    mListOfFoldersAndImagesView.mScrollToOnNextUpdate = ScrollPositionManager
                            .getScrollPosition(mIsFirstLevel ? ROOT_DUMMY_NAME : aFolderPath);

                    // The path must be set before notifyChanges, because notifyChanges reads it to
                    // build the images painter for this folder, and setTitle reads the name from
                    // the same state.
                    mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(aFolderPath);
                    notifyChanges();
                    mListOfFoldersAndImagesView.invalidate();
                    // The title names the level now shown, once its path is set, on the current page
                    // only (the menu of the page swiped from stays visible until the pager settles).
                    if (getActivity() instanceof MainFragmentActivity && ((MainFragmentActivity) getActivity()).getCurrentFragment() == this) {
                        setTitle();
                    }

                    // With no image and no folder left selected, the action mode is closed, but
                    // only while a FavoritesFragment is the page currently shown.
                    if (FavoritesFragment.this.shouldCancelActionMode()) {
                        FragmentActivity activity = FavoritesFragment.this.getActivity();
                        if (activity instanceof MainFragmentActivity) {
                            MainFragmentActivity fragmentActivity = (MainFragmentActivity) activity;
                            if (fragmentActivity.getCurrentFragment() instanceof FavoritesFragment) {
                                fragmentActivity.cancelActionMode();
                            }
                        }
                    }
                });
            } catch (Exception e) {

            }
        });

        imagesLoader.start();
    }

    /**
     * Reloads the data of the level currently shown: the root level or the opened folder.
     */
    private void onFoldersScanned() {
        // If the user hasn't tapped a folder open?
        if (mIsFirstLevel) {
            // The root level reloads the favorites list itself.
            loadExplorerData(null);
        } else {
            // A nested level without a stored path is not reloaded at all.
            if (mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null) {
                loadExplorerData(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath());
            }
        }
    }

    private void registerBroadcastReceivers() {
        // Four actions are registered, but spaceNavigationLayoutFinished reaches the default
        // branch, which does nothing.
        IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.bitmapLoaded");
        intentFilter.addAction("com.dordavio.quicksimplegallery.foldersScanned");
        intentFilter.addAction("com.dordavio.quicksimplegallery.spaceNavigationLayoutFinished");
        intentFilter.addAction("com.dordavio.quicksimplegallery.favoriteFoldersChanged");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent aIntent) {
                if (aIntent != null) {
                    if (aIntent.getAction() != null) {
                        switch (aIntent.getAction()) {
                            // A finished bitmap only needs a redraw, not a reload of the data.
                            case "com.dordavio.quicksimplegallery.bitmapLoaded": {
                                invalidateUI();
                                break;
                            }
                            case "com.dordavio.quicksimplegallery.foldersScanned":
                                onFoldersScanned();
                                break;
                            // Falls through into default, which only breaks, so this behaves the
                            // same as foldersScanned: it reloads the current level.
                            case "com.dordavio.quicksimplegallery.favoriteFoldersChanged":
                                onFoldersScanned();
                            default:
                                break;
                        }
                    }
                }
            }
        };

        // Uses the application context's manager, the same one onPause unregisters from. Each
        // onResume creates a new receiver, so every register is matched by the unregister in the
        // next onPause.
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Stores the current vertical scroll under the key of the level shown. A nested level with no
     * folder state or no path stores nothing.
     */
    private void rememberCurrentFolderScroll() {
        if (mIsFirstLevel) {
            ScrollPositionManager.setScrollPosition(ROOT_DUMMY_NAME, mListOfFoldersAndImagesView.getScrollY());
        } else {
            if (mListOfFoldersAndImagesView.mExplorerFoldersState != null) {
                if (mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null) {
                    ScrollPositionManager.setScrollPosition(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath(), mListOfFoldersAndImagesView.getScrollY());
                }
            }
        }
    }

    @Override
    public CustomOrderMenu getBottomOptionsMenu(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersBottomMenu();
    }

    /**
     * Returns "" before the view exists, and null when the view exists but no path is set, as at
     * the root level, where loadExplorerData sets a null path.
     */
    @Override
    public String getCurrentFolder() {
        String aCurrentFolder = "";
        if (mListOfFoldersAndImagesView == null) {
            return aCurrentFolder;
        }

        if (mListOfFoldersAndImagesView.mExplorerFoldersState == null) {
            return null;
        }

        if (mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() == null) {
            return null;
        }

        aCurrentFolder = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        return aCurrentFolder;
    }

    @Override
    public CustomOrderMenuItem getFABMenuItem() {
        return CustomMenuManager.getNestedFoldersFABForSpaceNavigation();
    }

    @Override
    public int getFolderSortType() {
        return Globals.favoriteFoldersSortType;
    }

    @Override
    public int getFolderViewStyle() {
        return Globals.favoriteFoldersViewStyle;
    }

    @Override
    public CustomOrderMenu getIconsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersIconsForSpaceNavigation();
    }

    @Override
    public boolean getIsSortingAscending() {
        return Globals.favoriteFoldersSortIsAscending;
    }

    @Override
    public ArrayList<ImageAdapterItem> getListOfImages() {
        return mListOfFoldersAndImagesView.mImages;
    }

    @Override
    public CustomOrderMenu getMenuItemsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersMenuItemsForSpaceNavigation();
    }

    @Override
    public int getNumSelectedItems() {
        return mListOfFoldersAndImagesView.getNumSelectedItems();
    }

    @Override
    public ArrayList<String> getSelectedFoldersPaths() {
        return mListOfFoldersAndImagesView.getSelectedFoldersPaths();
    }

    @Override
    public ArrayList<ImageAdapterItem> getSelectedImages() {
        return (ArrayList<ImageAdapterItem>) mListOfFoldersAndImagesView.getSelectedImages();
    }

    @Override
    public ArrayList<String> getSelectedImagesPaths() {
        return mListOfFoldersAndImagesView.getSelectedImagesPaths();
    }

    @Override
    public ArrayList<?> getSelectedItems() {
        return mListOfFoldersAndImagesView.getSelectedItems();
    }

    @Override
    public CustomOrderMenu getTopOptionsMenu(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersTopMenu();
    }

    @Override
    public int getTotalNumItems() {
        return mListOfFoldersAndImagesView.getTotalNumItems();
    }

    /**
     * Properties are looked up by this fragment's mode together with the open folder; the root
     * level uses a null folder.
     */
    @Override
    public DatabaseCreator.TableViewProperties getViewProperties() {
        String aCurrentFolder = null;
        if (mListOfFoldersAndImagesView != null &&
                mListOfFoldersAndImagesView.mExplorerFoldersState != null &&
                mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null) {
            aCurrentFolder = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        }
        return Globals.mDatabaseWrapper.loadViewProperties(getViewPropertiesMode(), aCurrentFolder);
    }

    /**
     * Both getViewProperties and saveViewProperties pass this value, so saved settings are read
     * back under the same mode.
     */
    @Override
    public int getViewPropertiesMode() {
        return 9;
    }

    @Override
    public void invalidateUI() {
        mListOfFoldersAndImagesView.invalidate();
    }

    @Override
    public boolean maySelectFolders() {
        // Folders and images are never selected together: folders can be selected only while no
        // image is, and images only while no folder is.
        return mListOfFoldersAndImagesView.areImagesSelected() ? false : true;
    }

    @Override
    public boolean maySelectImages() {
        return mListOfFoldersAndImagesView.areFoldersSelected() ? false : true;
    }

    /**
     * Both painters are rebuilt on each call, because the images painter depends on the current
     * folder path.
     */
    @Override
    public void notifyChanges() {
        String aCurrentFolder = null;
        if (mListOfFoldersAndImagesView != null &&
                mListOfFoldersAndImagesView.mExplorerFoldersState != null &&
                mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null) {
            aCurrentFolder = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        }

        mListOfFoldersAndImagesView.setFoldersPainter(CommonFunctions.getFoldersPainter(mListOfFoldersAndImagesView, getActivity()));
        mListOfFoldersAndImagesView.setImagesPainter(CommonFunctions.getImagesPainter(mListOfFoldersAndImagesView,
                mListOfFoldersAndImagesView.getImagesViewType(), aCurrentFolder, getActivity()));
        mListOfFoldersAndImagesView.notifyChanges();
    }

    /**
     * Returns true when the back press was handled here. At the root level it returns false, so
     * the activity handles the press.
     */
    public boolean onBackPressed() {
        if (mIsLoadingFolderData) {
            return true;
        }

        if (mIsFirstLevel) {
            return false;
        }

        // The scroll is saved before any early return, so the nested folder's position is kept
        // even when the press goes to the action mode.
        rememberCurrentFolderScroll();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainFragmentActivity) {
            // While an action mode is active, the press is left to the activity and the folder
            // stays open.
            if (((MainFragmentActivity)activity).mActionMode != null) {
                return false;
            }
        }

        if (!mIsFirstLevel) {
            mIsFirstLevel = true;
            loadExplorerData(null);
        }

        // This runs before the root data arrives. loadExplorerData sets the title again once the
        // null path is stored, if this fragment is the current page.
        setTitle();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View rootView = inflater.inflate(R.layout.favorites_fragment, container, false);
        setupPullToRefresh(rootView);

        mListOfFoldersAndImagesView = rootView.findViewById(R.id.listOfImagesAndFoldersView);
        mListOfFoldersAndImagesView.setTopHeroImageTitle(CommonFunctions.getString(R.string.topHero_favorites));

        MyViewForGrid newView = new MyViewForGrid(getActivity(), 0);
        mListOfFoldersAndImagesView.addView(newView);
        mListOfFoldersAndImagesView.setImagesViewType(9);
        mListOfFoldersAndImagesView.setTabType(TabsNavigationManager.TAB_FAVORITES);
        mListOfFoldersAndImagesView.setFoldersPainter(CommonFunctions.getFoldersPainter(mListOfFoldersAndImagesView, getActivity()));
        mListOfFoldersAndImagesView.setImagesPainter(CommonFunctions.getImagesPainter(mListOfFoldersAndImagesView,
                mListOfFoldersAndImagesView.getImagesViewType(), null, getActivity()));
        // The black colorful theme gives each tab its own color, chosen by mTabPosition; all other
        // themes use the accent color.
        mListOfFoldersAndImagesView.setFastScrollerColor(Globals.theme == ThemeManager.THEME_BLACK_COLORFUL ?
                ThemeManager.getColorForColorfulTheme(getActivity(), mTabPosition) : ThemeManager.getAccentColor(getActivity()));

        // Each scroll change saves the position for the level shown, so leaving a level at any
        // moment keeps where it was.
        mListOfFoldersAndImagesView.setOnScrollChangedListener((aScrollX, aScrollY, aOldScrollX, aOldScrollY) -> {
            if (FavoritesFragment.this.getActivity() instanceof MainFragmentActivity) {
                rememberCurrentFolderScroll();
            }
        });
        return rootView;
    }

    @Override
    public void onFragmentActivated() {
        setTitle();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration made in onResume. An exception here is only printed.
        try {
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceivers();
        // Reloads on every resume, so changes made while the fragment was paused appear without a
        // broadcast.
        onFoldersScanned();
    }

    @Override
    public void processSingleTapUpOnFolder(final FolderAdapterItem aItem) {
        if (aItem == null) {
            return;
        }

        if (mIsLoadingFolderData) {
            return;
        }

        // A locked folder opens only after the pin or pattern dialog reports a correct entry.
        // Canceling the dialog leaves the current level unchanged.
        if (Globals.mLockedFolders.contains(aItem.mFolderPath)) {
            PinPatternDialogFragment frag = PinPatternDialogFragment.newInstance(
                    2,
                    Globals.currentProtectionString,
                    Globals.isUsingPin);

            frag.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
                @Override
                public void onDialogCanceled() {

                }

                @Override
                public void onPinPatternCorrect() {
                    // The folder is opened 50 ms later on the looper of the thread that created
                    // this Handler, not directly inside the dialog callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processSingleTapUpOnFolderInternal(aItem);
                        }
                    }, 50);
                }
            });

            frag.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");
        } else {
            processSingleTapUpOnFolderInternal(aItem);
        }
    }

    /**
     * Opens a tapped folder of the favorites list
     */
    public void processSingleTapUpOnFolderInternal(final FolderAdapterItem aItem) {
        if (aItem == null) {
            return;
        }

        // The scroll of the level being left is saved under its own key first, so going back
        // restores it.
        rememberCurrentFolderScroll();
        loadExplorerData(aItem.mFolderPath);
        // This runs before the folder's data arrives, so the title is also set again by
        // loadExplorerData when the new path is stored.
        setTitle();
    }

    @Override
    public void saveViewProperties(final int sortType, final boolean isAscending,
                                   final int viewStyle, final boolean showGroups,
                                   final int groupType) {
        String aCurrentFolder = null;
        // Unlike getViewProperties, this passes the path without a null check. At the root level
        // the path is null, so both methods use the same null folder.
        if (mListOfFoldersAndImagesView != null && mListOfFoldersAndImagesView.mExplorerFoldersState != null) {
            aCurrentFolder = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        }

        // The ascending flag is stored as 1 or 0.
        Globals.mDatabaseWrapper.saveOrUpdateViewPropertiesForImageFolder(getViewPropertiesMode(),
                aCurrentFolder, sortType, isAscending ? 1 : 0,
                viewStyle, showGroups, groupType);
    }

    @Override
    public void selectOrDeselectAllItems(final boolean shouldSelect) {
        ArrayList<? extends AdapterItem> itemsList;
        // The action applies to images when any image is selected, and to folders otherwise,
        // including when nothing is selected. Only the flags change here; the view is not redrawn.
        if (mListOfFoldersAndImagesView.areImagesSelected()) {
            itemsList = mListOfFoldersAndImagesView.mImages;
        } else {
            itemsList = mListOfFoldersAndImagesView.mFolders;
        }

        int count = itemsList.size();
        for (int i = 0; i < count; ++i) {
            itemsList.get(i).isSelected = shouldSelect;
        }
    }

    void setTitle() {
        if (mListOfFoldersAndImagesView == null) {
            return;
        }

        if (mListOfFoldersAndImagesView.mExplorerFoldersState == null) {
            return;
        }

        // The activity title comes from the name held in the view's folder state. The method
        // returns silently before the view and that state exist.
        getActivity().setTitle(mListOfFoldersAndImagesView.mExplorerFoldersState.getName());
    }

    @Override
    public boolean shouldCancelActionMode() {
        // True only when no image and no folder is selected. loadExplorerData uses this after each
        // reload to decide whether to close the action mode.
        return mListOfFoldersAndImagesView.getSelectedImages().size() == 0 && mListOfFoldersAndImagesView.getSelectedFolders().size() == 0;
    }
}
