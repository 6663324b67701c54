/*
 * Runs the gallery's main screen: a pager whose pages are BaseFragment lists, one for each visible
 * tab, with a top toolbar, a bottom MyAppToolbar and an action mode for multi-select. Taps and
 * long presses from the pages come in through ListOfImagesProcessor, and every menu item from the
 * three menus goes to onOptionsItemSelectedInternal, which acts on the current page's selection.
 * Slow file work is handed to LongTaskService; a progress dialog is shown first and the local
 * broadcasts the service sends update it and close it. Most state is shared through Globals, and
 * most changes end with cancelActionMode and a rescan by the folder scanner.
 */
package com.dordavio.quicksimplegallery.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.adapters.MainScreenViewPagerAdapter;
import com.dordavio.quicksimplegallery.classes.BatchRenameResult;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.CustomOrderManager;
import com.dordavio.quicksimplegallery.classes.ExtensionsManager;
import com.dordavio.quicksimplegallery.classes.FileUtils;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MediaFilter;
import com.dordavio.quicksimplegallery.classes.PreferencesManager;
import com.dordavio.quicksimplegallery.classes.StorageUtils;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.NavigationTabItem;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.BatchRenameResultsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.CommonProgressDialogFragment;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.DetailsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.FavoritesFragment;
import com.dordavio.quicksimplegallery.fragments.FolderDetailsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragment;
import com.dordavio.quicksimplegallery.fragments.InputTextDialogFragment;
import com.dordavio.quicksimplegallery.fragments.NestedFoldersFragment;
import com.dordavio.quicksimplegallery.fragments.PickBatchRenameItemsDialogFragment;
import com.dordavio.quicksimplegallery.fragments.PinPatternDialogFragment;
import com.dordavio.quicksimplegallery.fragments.ViewPropertiesDialogFragment;
import com.dordavio.quicksimplegallery.interfaces.ListOfImagesProcessor;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.services.LongTaskService;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.views.MyAppToolbar;
import com.dordavio.quicksimplegallery.views.MyViewPager;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen and the launcher. Each visible tab of TabsNavigationManager is a page of the
 * pager. The list views on those pages report taps and long presses here (ListOfImagesProcessor),
 * and the menus CustomMenuManager builds are handled here. Started with ACTION_PICK or
 * ACTION_GET_CONTENT, a tap on an image (or OK after selecting several, with
 * EXTRA_ALLOW_MULTIPLE) returns it to the caller.
 */
public class MainFragmentActivity extends NavigationDrawerBaseActivity implements ListOfImagesProcessor {

	/**
	 * Request codes of the screens started from here. 3 (tree grant), 4 (edit), 6 (copy/move
	 * folder picker) and 13 (storage permission) are taken by the shared helpers.
	 */
	static final int REQUEST_VIEW_IMAGE = 10;
	/**
	 * Whatever the settings screen answers, onActivityResult then runs onSettingsChanged.
	 */
	static final int REQUEST_SETTINGS = 11;
	/**
	 * The cover image is picked by starting this same activity with ACTION_PICK; the chosen uri
	 * comes back in onActivityResult.
	 */
	static final int REQUEST_PICK_COVER_IMAGE = 12;

	/**
	 * The progress dialog is shown and found again through getFragmentManager under this tag, so
	 * both calls must use the same fragment manager.
	 */
	static final String LONG_TASK_PROGRESS_TAG = "longTaskProgress";

	/**
	 * Non-null exactly while the action mode is open: startMultiSelect sets it and
	 * onDestroyActionMode clears it. Taps, the bottom menu, the back key and the context menus all
	 * branch on it.
	 */
	public ActionMode mActionMode = null;
	/**
	 * BaseActivity.PICK_INTENT_NO unless another app started this screen to pick media.
	 */
	public int mPickIntentMode = BaseActivity.PICK_INTENT_NO;

	MyViewPager mViewPager;
	MainScreenViewPagerAdapter mAdapter;
	TabLayout mTabLayout;
	MyAppToolbar mBottomAppBar;
	/**
	 * Kept in a field so onDestroy unregisters the same instance that registerBroadcastReceivers
	 * registered.
	 */
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * The page whose items the action mode selects, and whether those are images or folders.
	 */
	BaseFragment mActionModeFragment = null;
	/**
	 * Read by getContextMenu to choose between the image and the folder context menus.
	 */
	boolean mActionModeForImages = false;

	/**
	 * While true, the top menu is the reorder menu, the bottom bar is hidden, paging and pull to
	 * refresh are off, and no multi-select may start.
	 */
	boolean mIsCustomReordering = false;
	/**
	 * Put back into Globals.foldersSortType only when the reordering is cancelled; saving keeps
	 * the custom sort.
	 */
	int mSortTypeBeforeCustomReordering;
	/**
	 * Put back into Globals.showTopHereImage by endCustomReordering on both save and cancel.
	 */
	boolean mShowTopHereImageBeforeReordering;
	/**
	 * The stored custom order from before reordering began, written back by cancel because every
	 * drop already saved the new order.
	 */
	ArrayList<String> mCustomOrderBeforeReordering;

	/**
	 * True from starting a LongTaskService task until its longtaskservice.finished broadcast, so
	 * only tasks started here show their progress and result on this screen.
	 */
	boolean mWaitingForLongTask = false;
	/**
	 * Kept here because the picked image arrives later, in onActivityResult, and must be assigned
	 * to the folder chosen before the picker opened.
	 */
	String mCoverImageFolderPath;
	/**
	 * Filled with MediaStore uri strings just before the write request is launched, and read and
	 * emptied by the launcher when the user agrees.
	 */
	ArrayList<String> mUrisToMoveToRecycleBinAfterReceivedPermissions = new ArrayList<>();

	//AndroidMediaStoreAPI
	ActivityResultLauncher<IntentSenderRequest> mDeleteMediaFileLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
			result -> {
				// Only a confirmed request changed files; if the user declines, nothing is
				// rescanned and the action mode stays open.
				if (result.getResultCode() == Activity.RESULT_OK) {
					// Ends the action mode and rescans, so the deleted files leave the lists.
					onFilesChanged();
				}
			});

	/**
	 * After the user confirms the write request, the stored uris are moved to the recycle bin.
	 */
	ActivityResultLauncher<IntentSenderRequest> mMoveToRecycleBinUsingMediaStoreAPILauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
			result -> {
				// On refusal the stored uris stay in the list until the next request clears it.
				if (result.getResultCode() == Activity.RESULT_OK) {
					// The progress dialog is shown first so mWaitingForLongTask is true before the
					// task's finished broadcast can arrive.
					showLongTaskProgress(R.string.listOfImages_deleteMenuItem, false);
					// A new list is handed over, so the clear() on the next line does not empty
					// the list the move works on.
					CommonFunctions.moveImagesToRecycleBinUsingMediaStore(new ArrayList<>(mUrisToMoveToRecycleBinAfterReceivedPermissions));
					mUrisToMoveToRecycleBinAfterReceivedPermissions.clear();
				}
			});

	@Override
	public int getResourceLayoutId() {
		// The layout super.onCreate inflates; it must hold the toolbar, tab layout and pager
		// looked up below.
		return R.layout.main_fragment_activity;
	}

	@Override
	public boolean mayCreateNavigationDrawer() {
		// This screen uses tabs instead of the navigation drawer of the base class.
		return false;
	}

	/**
	 * The picking mode is set before super.onCreate, because the pages restored there build
	 * their painters, which read it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any other action, including a normal launch, leaves mPickIntentMode at PICK_INTENT_NO.
		String action = getIntent().getAction();
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// A missing EXTRA_ALLOW_MULTIPLE counts as false, so a plain ACTION_GET_CONTENT picks
			// a single image.
			mPickIntentMode = getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ?
					BaseActivity.PICK_INTENT_MULTIPLE : BaseActivity.PICK_INTENT_SINGLE;
		}

		// Inflates the layout and restores the saved pages; nothing below may look up views before
		// it.
		super.onCreate(savedInstanceState);
		CommonFunctions.setStatusBarColor(this);

		// The bottom bar takes the same icon colour and primary colour as the top bar and the
		// tabs.
		mBottomAppBar = findViewById(R.id.myAppToolbar);
		mBottomAppBar.setIconColor(getToolbarIconsColor());
		mBottomAppBar.setBackgroundColor(ThemeManager.getPrimaryColor(this));
		mBottomAppBar.setMyAppToolbarOnClickListener((itemId, menuItemView) -> {
			// A non-null popup means the item has a submenu, and its entries go through the same
			// dispatcher.
			PopupMenu popupMenu = CustomMenuManager.processItemWithSubmenu(itemId, menuItemView, this);
			// Without a submenu the item is dispatched at once; with one, only the entry chosen in
			// the popup is.
			if (popupMenu != null) {
				popupMenu.setOnMenuItemClickListener(item -> onOptionsItemSelectedInternal(item.getItemId()));
			} else {
				onOptionsItemSelectedInternal(itemId);
			}
		});

		// The adapter is set on the pager before setupWithViewPager, so the tab layout builds one
		// tab per adapter page.
		mTabLayout = findViewById(R.id.tabLayout);
		mViewPager = findViewById(R.id.viewPagerView);
		// Paging is turned off only while folders are being reordered.
		mViewPager.setPagingEnabled(true);
		mAdapter = new MainScreenViewPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mTabLayout.setupWithViewPager(mViewPager);
		// Runs after setupWithViewPager, because setupTabs sets icons on the tabs that call
		// created.
		setupTabs();

		// Only on first creation; a recreated screen keeps the page the pager restored.
		if (savedInstanceState == null) {
			// Without animation, so the screen opens straight on the startup tab.
			mViewPager.setCurrentItem(getStartupTab(), false);
		}
		// Added after the startup selection, so that selection is not saved as the last used tab;
		// the posted call below activates it instead.
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Stored both in memory and in preferences, where getStartupTab finds it when the
				// startup screen is TAB_LAST_USED.
				Globals.lastUsedTab = position;
				PreferencesManager.saveLastUsedTabToPreferences(MainFragmentActivity.this, position);
				onCurrentPageChanged();
			}
		});
		// The pages are built at the first layout, so the first one is activated after it.
		mViewPager.post(this::onCurrentPageChanged);

		// Registered on every creation and unregistered in onDestroy, so a recreated screen holds
		// exactly one receiver.
		registerBroadcastReceivers();

		CommonFunctions.askForWriteExternalStoragePermissions(this);
		// The scan is started with rfdReloadIfEmpty, so a screen opened again reuses the folder
		// data already loaded.
		Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadIfEmpty);
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches the screen while it is torn
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * startupScreen holds a tab id; TAB_LAST_USED opens the tab shown last.
	 */
	int getStartupTab() {
		// getIndexById gives -1 for a tab that is not shown, which the range check below turns
		// into 0.
		int position = Globals.startupScreen == TabsNavigationManager.TAB_LAST_USED ?
				Globals.lastUsedTab : Globals.mTabsNavigationManager.getIndexById(Globals.startupScreen);
		// For example, a stored last tab of 5 with only 4 pages, or -1, falls back to the first
		// page (0).
		return (position >= 0 && position < mAdapter.getCount()) ? position : 0;
	}

	void setupTabs() {
		// The same colour for unselected and selected text, so only the indicator marks the
		// current tab.
		int color = getToolbarIconsColor();
		mTabLayout.setBackgroundColor(ThemeManager.getPrimaryColor(this));
		mTabLayout.setTabTextColors(color, color);
		mTabLayout.setSelectedTabIndicatorColor(ThemeManager.getAccentColor(this));

		// Icons go by position, so the tab list and the TabLayout must hold the same tabs in the
		// same order.
		if (Globals.isTabLayoutUsingIcons()) {
			ArrayList<NavigationTabItem> tabs = Globals.mTabsNavigationManager.getTabs();
			for (int i = 0; i < mTabLayout.getTabCount(); i++) {
				// Each icon is drawn in the toolbar icon colour, matching the tab text.
				mTabLayout.getTabAt(i).setIcon(SvgIconManager.getSvgIcon(this, TabsNavigationManager.getIconForIndex(tabs, i), color));
			}
		}
	}

	void onCurrentPageChanged() {
		// The action mode belongs to the page that was left, so it is closed before the new page
		// is activated.
		cancelActionMode();

		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			// Null while the pager has not built its pages yet; the posted call in onCreate covers
			// that case.
			fragment.onFragmentActivated();
		}

		// The colourful theme gives every tab its own colour.
		if (Globals.theme == ThemeManager.THEME_BLACK_COLORFUL && mAdapter.getCount() > 0) {
			// The indicator colour follows the current position, so every swipe recolours it.
			mTabLayout.setSelectedTabIndicatorColor(ThemeManager.getColorForColorfulTheme(this, mViewPager.getCurrentItem()));
		}
		// Both toolbars show the menus of the new page.
		updateToolbars();
	}

	void updateToolbars() {
		// The top toolbar is rebuilt later through onCreateOptionsMenu; the bottom one is rebuilt
		// at once.
		invalidateOptionsMenu();
		setBottomToolbar();
	}

	/**
	 * The page of the current tab. It is asked for by position: after a swipe the pager makes
	 * the new page its primary one only once the page has settled. Null before the pager has
	 * built its pages.
	 */
	public BaseFragment getCurrentFragment() {
		// Null when the adapter has not been made yet or holds no page at the current position.
		Fragment fragment = mAdapter != null ? mAdapter.getFragment(mViewPager.getCurrentItem()) : null;
		// Any page that is not a BaseFragment is treated like a missing one.
		return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
	}

	boolean isRecycleBinShown() {
		BaseFragment fragment = getCurrentFragment();
		// True only when the current page shows images and the folder they come from is the
		// recycle bin; any missing link in the chain gives false.
		return fragment != null && fragment.mIsListOfImages && fragment.getListOfImagesView() != null
				&& fragment.getListOfImagesView().mFolderShowingImagesAdapterItem != null
				&& fragment.getListOfImagesView().mFolderShowingImagesAdapterItem.mIsRecycleBin;
	}

	void showTab(int tabId) {
		int position = Globals.mTabsNavigationManager.getIndexById(tabId);
		// A tab that is hidden has no position, and then the pager stays where it is.
		if (position != -1) {
			mViewPager.setCurrentItem(position);
		}
	}

	//region toolbars and menus

	void setBottomToolbar() {
		// The bar stays hidden (null menu) when there is no page or folders are being reordered.
		CustomOrderMenu menu = null;
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null && !mIsCustomReordering) {
			// During the action mode the bottom context menu replaces the page's own menu.
			menu = mActionMode != null ? getContextMenu(false) : fragment.getBottomOptionsMenu(isRecycleBinShown());
		}

		// A menu may exist and still be marked not visible, which also hides the bar.
		mBottomAppBar.setVisibility(menu != null && menu.mIsVisible ? View.VISIBLE : View.GONE);
		mBottomAppBar.setMenu(menu);
		// The bar lays its items out again for the new menu.
		mBottomAppBar.reLayout();
	}

	/**
	 * The menus of the action mode: top (true) or bottom (false).
	 */
	CustomOrderMenu getContextMenu(boolean top) {
		// In pick mode only the top menu exists; a null bottom menu hides the bottom bar.
		if (mPickIntentMode != BaseActivity.PICK_INTENT_NO) {
			return top ? CustomMenuManager.getPickMultipleImagesContextMenu() : null;
		}

		if (mActionModeForImages) {
			// Images of the recycle bin get the restore and remove items instead of the normal
			// image actions.
			if (isRecycleBinShown()) {
				return top ? CustomMenuManager.createRecycleBinImagesTopContextMenu() : CustomMenuManager.createRecycleBinImagesBottomContextMenu();
			}
			return top ? CustomMenuManager.getImagesTopContextMenu() : CustomMenuManager.getImagesBottomContextMenu();
		}

		// The folder list records the long-pressed folder before switching to multi-select.
		if (Globals.mLongPressedFolderItem != null && Globals.mLongPressedFolderItem.mIsRecycleBin) {
			return top ? CustomMenuManager.createRecycleFoldersTopContextMenu() : CustomMenuManager.createRecycleFoldersBottomContextMenu();
		}
		return top ? CustomMenuManager.getFoldersTopContextMenu() : CustomMenuManager.getFoldersBottomContextMenu();
	}

	/**
	 * clear() keeps repeated calls from adding duplicate items. The home arrow leads from a
	 * folder's images back to its folder list.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseFragment fragment = getCurrentFragment();
		// Returning false shows no menu until a page exists; updateToolbars asks again later.
		if (fragment == null) {
			return false;
		}

		// While reordering, the top toolbar holds only the save, cancel and reset items.
		CustomOrderMenu topMenu = mIsCustomReordering ? CustomMenuManager.createFoldersCustomOrderTop() : fragment.getTopOptionsMenu(isRecycleBinShown());

		// The same Menu object comes back on every invalidateOptionsMenu.
		menu.clear();
		CustomMenuManager.addMenuItemsToTopToolbar(topMenu, menu, 3, getToolbarIconsColor(), this);
		// Of the two hidden folders items, the one for the present state is left out.
		MenuItem hiddenFoldersItem = menu.findItem(Globals.followNomediaFile ? R.id.hideHiddenFoldersMenuItem : R.id.showHiddenFoldersMenuItem);
		if (hiddenFoldersItem != null) {
			hiddenFoldersItem.setVisible(false);
		}

		// The home arrow appears only while the page shows a list of images.
		getSupportActionBar().setDisplayHomeAsUpEnabled(fragment.mIsListOfImages);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow is not part of the customisable menus, so it is handled before the shared
		// dispatcher.
		if (item.getItemId() == android.R.id.home) {
			BaseFragment fragment = getCurrentFragment();
			if (fragment != null) {
				// The page decides where the arrow leads, for example back to its folder list.
				fragment.processClickOnHomeArrow();
			}
			// Consumed even with no page, so the system does not act on it.
			return true;
		}

		return onOptionsItemSelectedInternal(item.getItemId());
	}

	/**
	 * One dispatcher for the top toolbar, the bottom toolbar and the action mode. Returns false
	 * for ids it does not handle.
	 */
	public boolean onOptionsItemSelectedInternal(int itemId) {
		BaseFragment fragment = getCurrentFragment();
		// With no page every item is refused, since nearly all of them act on the page or its
		// selection.
		if (fragment == null) {
			return false;
		}

		switch (itemId) {
			case R.id.sortFoldersMenuItem:
				showFoldersViewProperties(fragment);
				break;
			case R.id.sortImagesMenuItem:
				showImagesViewProperties(fragment);
				break;
			case R.id.newFolderMenuItem:
				createNewFolder(fragment);
				break;
			case R.id.cameraMenuItem:
				openCamera();
				break;
			case R.id.filterImages:
				showFilter();
				break;
			case R.id.switchToFoldersCustomSort:
				startCustomReordering(fragment);
				break;
			case R.id.saveFoldersCustomOrderMenuItem:
				// The order itself is saved by each drop (CustomOrderManager.setPaths).
				Globals.foldersSortType = 7;
				// Stores the new sort type before endCustomReordering redraws the page.
				CommonFunctions.savePreferences(this);
				endCustomReordering(fragment);
				break;
			case R.id.cancelFoldersCustomOrderMenuItem:
				// The order from before reordering is written back, undoing every drop made since.
				CustomOrderManager.setPaths(mCustomOrderBeforeReordering);
				Globals.foldersSortType = mSortTypeBeforeCustomReordering;
				endCustomReordering(fragment);
				break;
			case R.id.resetFoldersCustomOrderMenuItem:
				// An empty list is stored as the custom order; the page then redraws with it.
				CustomOrderManager.setPaths(new ArrayList<>());
				fragment.notifyChanges();
				break;
			case R.id.foldersIncreaseColumnCount:
				fragment.increaseFoldersColumnCount();
				break;
			case R.id.foldersDecreaseColumnCount:
				fragment.decreaseFoldersColumnCount();
				break;
			case R.id.imagesIncreaseColumnCount:
				fragment.increaseImagesColumnCount();
				break;
			case R.id.imagesDecreaseColumnCount:
				fragment.decreaseImagesColumnCount();
				break;
			case R.id.settingsMenuItem:
				// The answer comes back in onActivityResult as REQUEST_SETTINGS, which reapplies
				// the settings.
				startActivityForResult(new Intent(this, MainPreferenceActivity.class), REQUEST_SETTINGS);
				break;
			case R.id.switchToAllImagesViewMenuItem:
				showTab(TabsNavigationManager.TAB_ALL_MEDIA);
				break;
			case R.id.switchToFoldersViewMenuItem:
				showTab(TabsNavigationManager.TAB_FOLDERS);
				break;
			case R.id.slideshowMenuItem:
				// A null item makes openImageViewer start the slideshow at the first image.
				openImageViewer(fragment.getListOfImages(), null, true);
				break;
			case R.id.toggleFilenameVisibility:
				// The setting is flipped, saved and applied to the page at once.
				Globals.displayFilenamesInGrid = !Globals.displayFilenamesInGrid;
				CommonFunctions.saveDisplayFilenamesInGridToDefaultPreferences(this);
				fragment.notifyChanges();
				break;
			case R.id.deleteAllMenuItem:
				// Asks for confirmation before anything is removed.
				emptyRecycleBin();
				break;

			// folders
			case R.id.deleteFolderMenuItem:
				// Handles both the recycle bin folder and ordinary folders.
				deleteSelectedFolders(fragment);
				break;
			case R.id.folderDetailsMenuItem:
				// Details are shown for the first selected folder only.
				FolderDetailsDialogFragment.newInstance(fragment.getSelectedFoldersPaths().get(0)).show(getFragmentManager(), "folderDetails");
				break;
			case R.id.excludeFoldersMenuItem:
				// The excluded folders disappear after the rescan onFilesChanged starts.
				Globals.mDatabaseWrapper.excludeFolders(fragment.getSelectedFoldersPaths());
				onFilesChanged();
				break;
			case R.id.renameFolderMenuItem:
				// Renaming works on the first selected folder only.
				renameFolder(fragment.getSelectedFoldersPaths().get(0));
				break;
			case R.id.createNomediaFileMenuItem:
				// Hiding and showing folders share startHiddenFoldersTask; only the task type
				// differs.
				startHiddenFoldersTask(fragment.getSelectedFoldersPaths(), LongTaskService.TASK_CREATE_NOMEDIA_FILE);
				break;
			case R.id.deleteNomediaFileMenuItem:
				startHiddenFoldersTask(fragment.getSelectedFoldersPaths(), LongTaskService.TASK_DELETE_NOMEDIA_FILE);
				break;
			case R.id.showHiddenFoldersMenuItem:
				// Showing hidden folders asks for the PIN or pattern when hidden files are
				// protected; hiding them again never does.
				runWithPinPattern(Globals.protectHiddenFiles, () -> setFollowNomediaFile(false));
				break;
			case R.id.hideHiddenFoldersMenuItem:
				setFollowNomediaFile(true);
				break;
			case R.id.pinFolderMenuItem:
				// Each path is stored one by one; onPinnedFoldersChanged then reloads the pinned
				// list once for all of them.
				for (String path : fragment.getSelectedFoldersPaths()) {
					Globals.mDatabaseWrapper.insertPinnedFolder(path);
				}
				onPinnedFoldersChanged(fragment);
				break;
			case R.id.unpinFolderMenuItem:
				for (String path : fragment.getSelectedFoldersPaths()) {
					Globals.mDatabaseWrapper.removePinnedFolder(path);
				}
				onPinnedFoldersChanged(fragment);
				break;
			case R.id.selectCoverImage:
				// The cover is chosen for the first selected folder only.
				pickCoverImage(fragment.getSelectedFoldersPaths().get(0));
				break;
			case R.id.setDefaultCoverImage:
				// The stored cover is removed; the page redraws with its default cover.
				Globals.mDatabaseWrapper.resetCoverImageForFolder(fragment.getSelectedFoldersPaths().get(0));
				cancelActionMode();
				fragment.notifyChanges();
				break;
			case R.id.lockFolderMenuItem:
				// Locking needs a PIN or pattern; unlocking asks for it.
				lockFolders(fragment.getSelectedFoldersPaths());
				break;
			case R.id.unlockFolderMenuItem:
				unlockFolders(fragment.getSelectedFoldersPaths());
				break;
			case R.id.setFolderFavoriteMenuItem:
			case R.id.unsetFolderFavoriteMenuItem:
			case R.id.toggleFavoriteFolderMenuItem:
				// The three ids share one method, which picks set, unset or toggle by the id.
				changeFavoriteFolders(fragment.getSelectedFoldersPaths(), itemId);
				break;

			// images
			case R.id.shareImagesMenuItem:
				// One image and several images are shared in different ways.
				shareImages(fragment.getSelectedImagesPaths());
				break;
			case R.id.deleteImagesDirectlyMenuItem:
				// The PIN check, the recycle bin choice and the permission requests all happen
				// inside deleteSelectedImages.
				deleteSelectedImages(fragment);
				break;
			case R.id.editImageMenuItem:
				// Editing works on the first selected image only.
				CommonFunctions.editOneImage(fragment.getSelectedImagesPaths().get(0), this);
				break;
			case R.id.copyImagesToMenuItem:
				// The copy or move choice is remembered because the target folder comes back later
				// through onActivityResult (request 6) into copyMoveImages.
				mIsCopy = true;
				CommonFunctions.askForCopyFolder(this, true);
				break;
			case R.id.moveImagesToMenuItem:
				mIsCopy = false;
				CommonFunctions.askForCopyFolder(this, false);
				break;
			case R.id.detailsMenuItem:
				// Details are shown for the first selected image only.
				DetailsDialogFragment.newInstance(fragment.getSelectedImagesPaths().get(0)).show(getFragmentManager(), "folderDetails");
				break;
			case R.id.renameImageMenuItem:
				// More than one selected image goes to the batch rename with a pattern.
				if (fragment.getSelectedImages().size() > 1) {
					batchRenameImages(fragment.getSelectedImagesPaths());
				} else if (!askForFoldersPermissions(fragment.getSelectedImagesPaths())) {
					CommonFunctions.openRenameImageDialog(fragment.getSelectedImages().get(0), this);
				}
				break;
			case R.id.refreshThumbnailsMenuItem:
				// After the thumbnails are deleted the action mode ends and the grid is drawn
				// again.
				CommonFunctions.deleteThumbnails(fragment.getSelectedImagesPaths());
				cancelActionMode();
				fragment.invalidateUI();
				break;
			case R.id.setAsMenuItem:
				// Set as uses the first selected image only.
				CommonFunctions.setAs(fragment.getSelectedImagesPaths().get(0), this);
				break;
			case R.id.rotate90Clockwise:
				// The three rotations share rotateImages and differ only in the rotate type.
				rotateImages(fragment.getSelectedImagesPaths(), Globals.RotateType.ROTATE_RIGHT);
				break;
			case R.id.rotate90CounterClockwise:
				rotateImages(fragment.getSelectedImagesPaths(), Globals.RotateType.ROTATE_LEFT);
				break;
			case R.id.rotate180:
				rotateImages(fragment.getSelectedImagesPaths(), Globals.RotateType.ROTATE_180);
				break;
			case R.id.restoreFromRecycleBin:
				// The selected items are recycle bin entries, which restoreImagesFromRecycleBin
				// turns into their ids.
				restoreImagesFromRecycleBin(fragment.getSelectedImages());
				break;
			case R.id.setImageFavoriteMenuItem:
			case R.id.unsetImageFavoriteMenuItem:
			case R.id.toggleImageFavoriteMenuItem:
				changeFavoriteImages(fragment, itemId);
				break;
			case R.id.pickMultipleImagesMenuItem:
				// The OK item of the multiple pick: returns the selection and finishes.
				returnPickedImages(fragment.getSelectedImages());
				break;
			case android.R.id.selectAll:
				// After selecting everything, the grid and the counter in the title are both
				// updated.
				fragment.selectOrDeselectAllItems(true);
				fragment.invalidateUI();
				updateActionModeTitle();
				break;
			default:
				// An id not handled here returns false, so the caller may handle it.
				return false;
		}

		// Every handled id is reported as consumed.
		return true;
	}

	//endregion

	//region ListOfImagesProcessor

	@Override
	public boolean mayMultiSelectFolders() {
		BaseFragment fragment = getCurrentFragment();
		// Folders are never multi-selected while another app picks media, nor while reordering.
		return mPickIntentMode == BaseActivity.PICK_INTENT_NO && !mIsCustomReordering
				&& fragment != null && fragment.maySelectFolders();
	}

	@Override
	public boolean mayMultiSelectImages() {
		BaseFragment fragment = getCurrentFragment();
		// Images may be multi-selected in the multiple pick mode but not in the single one.
		return mPickIntentMode != BaseActivity.PICK_INTENT_SINGLE && !mIsCustomReordering
				&& fragment != null && fragment.maySelectImages();
	}

	@Override
	public void switchToFolderMultiSelect() {
		// Both switches share startMultiSelect, which records whether folders or images are
		// selected.
		startMultiSelect(false);
	}

	@Override
	public void switchToImageMultiSelect() {
		startMultiSelect(true);
	}

	/**
	 * Without an action mode a tap opens the folder; with one it selects or deselects it.
	 */
	@Override
	public void processSingleTapUpOnFolder(FolderAdapterItem folderItem) {
		BaseFragment fragment = getCurrentFragment();
		// Ignored when there is no page or no folder under the finger.
		if (fragment == null || folderItem == null) {
			return;
		}

		if (mActionMode == null) {
			// The page opens the folder, for example by showing its images.
			fragment.processSingleTapUpOnFolder(folderItem);
			return;
		}

		// A page that does not allow folder selection leaves the tap without effect during the
		// action mode.
		if (!fragment.maySelectFolders()) {
			return;
		}
		// Toggled here, then onSelectionChanged redraws the page and may end the mode.
		folderItem.isSelected = !folderItem.isSelected;
		onSelectionChanged(fragment);
	}

	/**
	 * Returns true only when the tap changed the selection, which lets a long press go on into
	 * drag selection. Otherwise the tap opens the image, or returns it to the app that asked to
	 * pick one.
	 */
	@Override
	public boolean processSingleTapUpOnImage(ImageAdapterItem imageItem) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment == null || imageItem == null) {
			return false;
		}

		// In single pick mode a tap returns the image and finishes the screen; nothing is
		// selected.
		if (mPickIntentMode == BaseActivity.PICK_INTENT_SINGLE) {
			ArrayList<ImageAdapterItem> picked = new ArrayList<>();
			picked.add(imageItem);
			returnPickedImages(picked);
			return false;
		}

		// Picking several, every tap selects.
		if (mPickIntentMode == BaseActivity.PICK_INTENT_MULTIPLE) {
			// startMultiSelect ignores a second call, so every tap passes here. For example, the
			// first tap opens the action mode and falls through to select that same image.
			switchToImageMultiSelect();
		}

		if (mActionMode == null) {
			// Opens the viewer on the page's whole list, starting at the tapped image.
			openImageViewer(fragment.getListOfImages(), imageItem, false);
			return false;
		}

		// A page that does not allow image selection ignores the tap in the action mode.
		if (!fragment.maySelectImages()) {
			return false;
		}
		imageItem.isSelected = !imageItem.isSelected;
		onSelectionChanged(fragment);
		// True tells the caller that the selection changed.
		return true;
	}

	@Override
	public void updateActionModeTitle() {
		// Nothing to update when no action mode or no page is recorded.
		if (mActionMode == null || mActionModeFragment == null) {
			return;
		}

		// Select all skips the recycle bin folder, so it is not counted in the folder list.
		int total = mActionModeFragment.getListOfFoldersView() != null ?
				mActionModeFragment.getTotalNumItemsWithoutRecycleBin() : mActionModeFragment.getTotalNumItems();
		// For example, 3 of 40 items selected gives the title "3/40".
		mActionMode.setTitle(mActionModeFragment.getNumSelectedItems() + "/" + total);
	}

	@Override
	public boolean isCustomReordering() {
		return mIsCustomReordering;
	}

	/**
	 * Each page has its own pull-to-refresh; this is the current page's.
	 */
	@Override
	public SwipeRefreshLayout getSwipeRefreshLayout() {
		BaseFragment fragment = getCurrentFragment();
		// Null when no page exists yet.
		return fragment != null ? fragment.mSwipeLayout : null;
	}

	//endregion

	//region multi-select

	void startMultiSelect(boolean forImages) {
		// Once the mode is open, later calls are ignored, so the page and the item kind of the
		// first call stay in force.
		if (mActionMode != null) {
			return;
		}

		// These are set before startSupportActionMode because onCreateActionMode calls
		// getContextMenu, which reads mActionModeForImages.
		mActionModeForImages = forImages;
		mActionModeFragment = getCurrentFragment();
		// The callback builds the top menu of the mode; the bottom bar is switched to the context
		// menu on the next line.
		mActionMode = startSupportActionMode(mActionModeCallback);
		setBottomToolbar();
	}

	void onSelectionChanged(BaseFragment fragment) {
		// The page redraws the changed check marks, then the counter in the title follows.
		fragment.invalidateUI();
		updateActionModeTitle();
		// Checked last, so a selection that became empty can end the mode after the counter was
		// updated.
		checkIfNeedToDisableActionMode();
	}

	public void checkIfNeedToDisableActionMode() {
		// The page decides whether its selection still needs the mode.
		if (mActionMode != null && mActionModeFragment != null && mActionModeFragment.shouldCancelActionMode()) {
			cancelActionMode();
		}
	}

	public void cancelActionMode() {
		// finish() ends in onDestroyActionMode, which clears all action mode state; with no mode
		// open this does nothing.
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The top context menu is chosen by getContextMenu(true), so it depends on the pick
			// mode and on images or folders.
			CustomMenuManager.addMenuItemsToTopToolbar(getContextMenu(true), menu, 3, getToolbarIconsColor(), MainFragmentActivity.this);
			// The customisable menus have no item for it, so it is added here.
			menu.add(Menu.NONE, android.R.id.selectAll, Menu.NONE, android.R.string.selectAll);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False reports the menu as unchanged after onCreateActionMode built it.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Items of the action mode go through the same dispatcher as the toolbars.
			return onOptionsItemSelectedInternal(item.getItemId());
		}

		/**
		 * The long-pressed folder is forgotten first: BaseFragment leaves the selection alone
		 * while it is the recycle bin.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared first, so setBottomToolbar below sees no action mode and shows the page's
			// menu again.
			mActionMode = null;
			Globals.mLongPressedFolderItem = null;
			// The page's view may already be gone, for example when the screen is being torn down;
			// then the selection is not touched.
			if (mActionModeFragment != null && mActionModeFragment.getView() != null) {
				mActionModeFragment.selectOrDeselectAllItems(false);
				mActionModeFragment.invalidateUI();
			}
			// Cleared so a later updateActionModeTitle does nothing.
			mActionModeFragment = null;
			// The bottom bar returns to the page's own menu.
			setBottomToolbar();
		}
	};

	//endregion

	//region called by the pages

	/**
	 * A pull to refresh rescans the device.
	 */
	public void onSwipeRefresh() {
		// rfdReloadAlways rescans even when folder data is already loaded; the foldersScanned
		// broadcast then stops the refresh spinner.
		Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
	}

	/**
	 * Pull to refresh may only start at the top of the list.
	 */
	public void enableDisableSwipeLayout(int scrollY) {
		// Only the current page's layout is changed.
		SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
		if (swipeRefreshLayout != null) {
			// For example, scrollY 0 enables it and any other value disables it; while reordering
			// it stays disabled at any scroll.
			swipeRefreshLayout.setEnabled(scrollY == 0 && !mIsCustomReordering);
		}
	}

	/**
	 * Lets the user pick which orientations, favourite states and extensions are shown, and a file
	 * and a folder name to look for. The choice is saved (the folder name only for this run), and
	 * the pages reload their lists with it.
	 */
	public void showFilter() {
		// The global filter object is changed in place when OK is pressed, so every page sees the
		// new choice.
		final MediaFilter filter = Globals.mMediaFilter;
		final String[] extensions = ExtensionsManager.EXTENSIONS;
		// The first five entries hold the orientation and favourite choices; copyOf pads the rest
		// with false, to be filled with one entry per extension.
		final boolean[] checked = Arrays.copyOf(new boolean[]{filter.isShowPortrait(), filter.isShowLandscape(), filter.isShowSquare(),
				filter.isShowFavorites(), filter.isShowNotFavorites()}, 5 + extensions.length);
		// The names array is padded to the same length as checked, so index i names the choice
		// checked[i].
		String[] items = Arrays.copyOf(new String[]{getString(R.string.filter_portrait), getString(R.string.filter_landscape),
				getString(R.string.filter_square), getString(R.string.filter_favorites), getString(R.string.filter_notFavorites)}, checked.length);
		// The extensions follow as more choices, named without their dot.
		for (int i = 0; i < extensions.length; i++) {
			// For example, an extension of ".png" is listed as "PNG".
			items[5 + i] = extensions[i].substring(1).toUpperCase();
			// Each extension starts checked when the filter shows it now.
			checked[5 + i] = filter.showExtensionId(ExtensionsManager.getExtensionId(extensions[i]));
		}
		// The dialog layout adds the two name fields under the list of choices.
		View layout = getLayoutInflater().inflate(R.layout.filter_dialog, null);
		final EditText fileName = layout.findViewById(R.id.fileNameEditText);
		final EditText folderName = layout.findViewById(R.id.folderNameEditText);
		fileName.setText(filter.getFileName());
		// The folder name is read straight from the field the filter keeps for this run.
		folderName.setText(filter.mFolderNameFilter);

		new AlertDialog.Builder(this)
				.setTitle(R.string.listOfImages_filterImages)
				.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
				.setView(layout)
				.setPositiveButton(R.string.general_ok, (dialog, which) -> {
					// Positions 0 to 4 follow the order of the items array: portrait, landscape,
					// square, favourites, not favourites.
					filter.setShowPortrait(checked[0]);
					filter.setShowLandscape(checked[1]);
					filter.setShowSquare(checked[2]);
					filter.setShowFavorites(checked[3]);
					filter.setShowNotFavorites(checked[4]);
					// The extensions are emptied first, so only the ones checked now stay in the
					// filter.
					filter.resetExtensions();
					for (int i = 0; i < extensions.length; i++) {
						if (checked[5 + i])
							filter.addExtension(ExtensionsManager.getExtensionId(extensions[i]));
					}
					filter.setFileName(fileName.getText().toString());
					// Stored straight in the field.
					filter.mFolderNameFilter = folderName.getText().toString();
					// Saved before the lists are filtered again.
					PreferencesManager.saveMediaFilter();
					// Every item's filtered-out state is reset, so all items are tested against
					// the new filter.
					Globals.mFolderScannerData.resetAllIsFilteredOutStates();
					// With the data loaded this only tells the pages to reload their lists.
					Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadIfEmpty);
				})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}

	//endregion

	//region menu actions

	void openImageViewer(ArrayList<ImageAdapterItem> images, ImageAdapterItem item, boolean isSlideshow) {
		// An empty or null list opens nothing.
		if (images == null || images.size() == 0) {
			return;
		}

		// The viewer takes its list from here.
		Globals.mTempListOfImages = images;

		// The answer comes back as REQUEST_VIEW_IMAGE, which scrolls the page to the last shown
		// image.
		Intent intent = new Intent(this, ViewImageActivity.class);
		// With a null item, as for a slideshow, the viewer starts at the first image of the list.
		intent.putExtra("ImagePath", (item != null ? item : images.get(0)).imagePath);
		intent.putExtra("folderPath", getCurrentFragment().getCurrentFolder());
		intent.putExtra("title", String.valueOf(getTitle()));
		intent.putExtra("IsSlideshow", isSlideshow);
		// Lets the viewer know the images come from the recycle bin.
		intent.putExtra("isRecycleBin", isRecycleBinShown());
		startActivityForResult(intent, REQUEST_VIEW_IMAGE);
	}

	void showFoldersViewProperties(final BaseFragment fragment) {
		// The folder dialog offers its own sets of sorts and view types, different from the image
		// dialog's.
		ViewPropertiesDialogFragment dialog = ViewPropertiesDialogFragment.newInstance();
		dialog.setListOfAvailableSorts(new ArrayList<>(Arrays.asList(1, 2, 4, 5, 7)));
		dialog.setListOfAvailableViewTypes(new ArrayList<>(Arrays.asList(1, 2, 3, 6)));
		// The starting values come from the page, so each page kind shows its own settings.
		dialog.setInitialSortOrder(fragment.getFolderSortType());
		dialog.setInitialIsAscending(fragment.getIsSortingAscending());
		dialog.setInitialViewType(fragment.getFolderViewStyle());
		dialog.setShowOptions(false);
		dialog.setViewPropertiesDialogListener((sortType, isAscending, viewStyle, onlyThisFolder, showGroups, groupType) -> {
			// The page kind chooses which set of global folder settings is changed: favourites,
			// nested folders, or the folders tab.
			if (fragment instanceof FavoritesFragment) {
				Globals.favoriteFoldersSortType = sortType;
				Globals.favoriteFoldersSortIsAscending = isAscending;
				Globals.favoriteFoldersViewStyle = viewStyle;
			} else if (fragment instanceof NestedFoldersFragment) {
				Globals.nestedFoldersSortType = sortType;
				Globals.nestedFoldersSortIsAscending = isAscending;
				Globals.nestedFoldersViewStyle = viewStyle;
			} else {
				Globals.foldersSortType = sortType;
				Globals.foldersSortIsAscending = isAscending;
				Globals.foldersViewStyle = viewStyle;
			}
			// The new values are saved first, then the page redraws with them.
			CommonFunctions.savePreferences(this);
			fragment.notifyChanges();
		});
		// Shown with the support fragment manager, unlike the input dialogs shown with
		// getFragmentManager.
		dialog.show(getSupportFragmentManager(), "viewProperties");
	}

	/**
	 * The page's own view properties (per folder) win over the defaults. Saving for all folders
	 * changes the defaults and drops the per-folder ones of this page kind.
	 */
	void showImagesViewProperties(final BaseFragment fragment) {
		// Null when the page has no view properties of its own; the dialog then starts from the
		// global image defaults.
		DatabaseCreator.TableViewProperties viewProperties = fragment.getViewProperties();

		ViewPropertiesDialogFragment dialog = ViewPropertiesDialogFragment.newInstance();
		dialog.setListOfAvailableSorts(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 6)));
		dialog.setListOfAvailableViewTypes(new ArrayList<>(Arrays.asList(4, 5, 7)));
		dialog.setInitialSortOrder(viewProperties != null ? viewProperties.sortType : Globals.imagesSortType);
		// The stored value is an int, where 1 means ascending.
		dialog.setInitialIsAscending(viewProperties != null ? viewProperties.isAscending == 1 : Globals.imagesSortIsAscending);
		dialog.setInitialViewType(viewProperties != null ? viewProperties.viewStyle : Globals.imagesViewStyle);
		dialog.setInitialShowGroups(viewProperties != null ? viewProperties.showGroups : Globals.imagesShowGroups);
		dialog.setInitialGrouping(viewProperties != null ? viewProperties.groupType : Globals.imagesGroupType);
		// The "only this folder" box starts checked exactly when the page already has its own
		// properties.
		dialog.setInitialOnlyThisFolder(viewProperties != null);
		dialog.setViewPropertiesDialogListener((sortType, isAscending, viewStyle, onlyThisFolder, showGroups, groupType) -> {
			if (onlyThisFolder) {
				// Only the page's own properties change; the defaults stay.
				fragment.saveViewProperties(sortType, isAscending, viewStyle, showGroups, groupType);
			} else {
				Globals.imagesSortType = sortType;
				Globals.imagesSortIsAscending = isAscending;
				Globals.imagesViewStyle = viewStyle;
				Globals.imagesShowGroups = showGroups;
				Globals.imagesGroupType = groupType;
				CommonFunctions.savePreferences(this);
				// The per-folder properties of this page kind are removed, so the new defaults
				// apply to every folder of that kind.
				Globals.mDatabaseWrapper.deleteViewPropertiesForPropertiesMode(fragment.getViewPropertiesMode());
			}
			// The page redraws in both cases.
			fragment.notifyChanges();
		});
		dialog.show(getSupportFragmentManager(), "viewProperties");
	}

	/**
	 * The new folder goes into the folder shown, or into the internal storage. Being empty, the
	 * scan does not find it, so it is listed as a new folder.
	 */
	void createNewFolder(BaseFragment fragment) {
		String currentFolder = fragment.getCurrentFolder();
		// A null or empty current folder, as on a page that lists folders, puts the new folder in
		// the internal storage root.
		final String parentFolder = (currentFolder != null && !currentFolder.equals("")) ? currentFolder : StorageUtils.getInternalStorageRoot();

		// The input field starts empty.
		InputTextDialogFragment dialog = InputTextDialogFragment.newInstance("", 0, R.string.listOfFolders_newFolder, R.string.listOfFolders_newFolder, false);
		dialog.setInputTextDialogClosedListener((inputText, id) -> {
			String newFolderPath = FileUtils.mkdir(parentFolder, inputText);
			// A null path means the folder could not be made; an error toast is shown and nothing
			// else changes.
			if (newFolderPath == null) {
				Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
				return;
			}
			// Kept in the list of new folders, so the empty folder is shown after the rescan.
			Globals.mListOfNewFolders.add(newFolderPath);
			onFilesChanged();
		});
		dialog.show(getFragmentManager(), "newFolder");
	}

	void renameFolder(final String folderPath) {
		final File folder = new File(folderPath);
		// True means the user was sent to grant access to the parent folder; the rename is
		// repeated afterwards.
		if (CommonFunctions.checkPermissionsForFolder(folder.getParent(), this)) {
			return;
		}

		// The input field starts with the folder's current name.
		InputTextDialogFragment dialog = InputTextDialogFragment.newInstance(folder.getName(), 0, R.string.listOfFolders_rename, R.string.listOfFolders_rename, false);
		dialog.setInputTextDialogClosedListener((inputText, id) -> {
			// The new folder keeps the same parent; only its name changes.
			if (!FileUtils.renameFolder(folder, new File(folder.getParent(), inputText))) {
				// On failure only the toast is shown and nothing is rescanned.
				Toast.makeText(this, R.string.renaming_errorRenamingFailed, Toast.LENGTH_LONG).show();
				return;
			}
			onFilesChanged();
		});
		dialog.show(getFragmentManager(), "renameFolder");
	}

	/**
	 * Several images are renamed with a pattern: the part picked from the list is added to the
	 * last pattern, the user completes it, and the images are numbered in their order.
	 */
	void batchRenameImages(final ArrayList<String> paths) {
		// True means access to the images' folders is being asked for; the user repeats the rename
		// after granting it.
		if (askForFoldersPermissions(paths)) {
			return;
		}

		PickBatchRenameItemsDialogFragment picker = (PickBatchRenameItemsDialogFragment) PickBatchRenameItemsDialogFragment.newInstance();
		picker.setPickBatchRenameItemListener(item -> {
			// The text of the picked item is added to the end of the last pattern, for example the
			// last pattern followed by the counter item's text.
			InputTextDialogFragment dialog = InputTextDialogFragment.newInstance(Globals.lastBatchRenamePattern + item.text, 0, R.string.batchRename_title, R.string.batchRename_pattern, false);
			dialog.setInputTextDialogClosedListener((pattern, id) -> {
				// The pattern is saved before the task starts, so the next batch rename begins
				// with it.
				Globals.lastBatchRenamePattern = pattern;
				PreferencesManager.saveLastBatchRenamePattern();

				Bundle bundle = new Bundle();
				bundle.putInt("taskType", LongTaskService.TASK_BATCH_RENAME);
				bundle.putStringArrayList("selectedImages", paths);
				bundle.putString("batchRenamePattern", pattern);
				// Numbering starts at 1 and goes up by 1, so three images are numbered 1, 2 and 3.
				bundle.putInt("counterStart", 1);
				bundle.putInt("counterInterval", 1);
				// A plain progress dialog; the finished broadcast later shows the results of each
				// rename.
				startLongTask(bundle, R.string.listOfImages_renameMenuItem, false);
			});
			dialog.show(getFragmentManager(), "batchRename");
		});
		picker.show(getSupportFragmentManager(), "pickBatchRenameItem");
	}

	/**
	 * Hides the folders (a .nomedia file in each) or shows them again.
	 */
	void startHiddenFoldersTask(ArrayList<String> folders, int taskType) {
		// Nothing starts while folder access is being asked for.
		if (askForFoldersPermissions(folders)) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("taskType", taskType);
		bundle.putStringArrayList("selectedFolders", folders);
		// The progress message tells hiding from showing by the task type.
		startLongTask(bundle, taskType == LongTaskService.TASK_CREATE_NOMEDIA_FILE ? R.string.listOfFolders_hideFolder : R.string.listOfFolders_unhideFolder, false);
	}

	/**
	 * Folders holding a .nomedia file are shown (false) or hidden again: the "follow .nomedia
	 * files" setting.
	 */
	void setFollowNomediaFile(boolean followNomediaFile) {
		// Saved to the default preferences, then the lists are rescanned with the new setting.
		Globals.followNomediaFile = followNomediaFile;
		CommonFunctions.saveFollowNoMediaToDefaultPreferences(this);
		onFilesChanged();
		// Rebuilds the menus so the other one of the two hidden folders items is shown.
		updateToolbars();
	}

	void openCamera() {
		try {
			// Only opens the camera; a photo taken there reaches the lists through a later scan.
			startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
		} catch (ActivityNotFoundException e) {
			// A device without a camera app gets a toast instead of a crash.
			Toast.makeText(this, R.string.general_noCameraApp, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * While reordering, the folders are shown in their custom order, and each drop saves it.
	 * Cancel puts back the order and sort type from before.
	 */
	void startCustomReordering(BaseFragment fragment) {
		// Only the folders tab while it shows folders can be reordered; any other page is ignored.
		if (!(fragment instanceof FoldersFragment) || fragment.mIsListOfImages) {
			return;
		}

		// Kept so cancel can put back the sort type.
		mSortTypeBeforeCustomReordering = Globals.foldersSortType;
		// The drop slots of the cells are those without the top strip, so it is off while reordering.
		mShowTopHereImageBeforeReordering = Globals.showTopHereImage;
		Globals.showTopHereImage = false;
		// Loaded from the database before the drops change it, so cancel can write it back.
		mCustomOrderBeforeReordering = Globals.mDatabaseWrapper.loadFolderCustomOrder();
		// The folders are sorted by the custom order while they are being reordered.
		Globals.foldersSortType = 7;
		mIsCustomReordering = true;
		// Paging is off so a drag cannot swipe to another page.
		mViewPager.setPagingEnabled(false);
		// With mIsCustomReordering already true, this turns pull to refresh off.
		enableDisableSwipeLayout(0);
		fragment.notifyChanges();
		// The toolbars switch to the reorder menu and the bottom bar hides.
		updateToolbars();
	}

	void endCustomReordering(BaseFragment fragment) {
		// Cleared first, so the calls below bring back paging, pull to refresh and the page's
		// menus.
		mIsCustomReordering = false;
		Globals.showTopHereImage = mShowTopHereImageBeforeReordering;
		mViewPager.setPagingEnabled(true);
		// Re-enabled as if the list were at its top.
		enableDisableSwipeLayout(0);
		fragment.notifyChanges();
		updateToolbars();
	}

	void emptyRecycleBin() {
		CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(CommonFunctions.getString(R.string.general_confirm), CommonFunctions.getString(R.string.preferences_confirmClearRecycleBin));
		dialog.addPositiveButton(R.string.general_yes, () -> {
			// The action mode closes after the bin is emptied, since the selected items no longer
			// exist.
			CommonFunctions.emptyRecycleBin(this);
			cancelActionMode();
			// The dialog closes itself only after the work has run.
			dialog.dismiss();
		});
		dialog.addNeutralButton(R.string.general_cancel, () -> dialog.dismiss());
		dialog.show(getSupportFragmentManager(), "customizable_dialog");
	}

	/**
	 * Deleting the recycle bin folder empties it. Other folders go to the recycle bin or are
	 * deleted, after a confirmation and, when set, the PIN or pattern.
	 */
	void deleteSelectedFolders(BaseFragment fragment) {
		// A long press on the recycle bin folder turns delete into emptying the bin.
		if (Globals.mLongPressedFolderItem != null && Globals.mLongPressedFolderItem.mIsRecycleBin) {
			emptyRecycleBin();
			return;
		}

		final ArrayList<String> folders = fragment.getSelectedFoldersPaths();
		// True means the user was sent to grant access to the folders; nothing is deleted now.
		if (CommonFunctions.checkPermissionsForFolders(folders, this)) {
			return;
		}

		// The question names the recycle bin when it is on, and final deletion otherwise.
		final CustomizableDialogFragment dialog = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(
				CommonFunctions.getString(R.string.general_confirm),
				CommonFunctions.getString(Globals.useRecycleBin ? R.string.imageViewer_confirmMoveToRecycleBin : R.string.imageViewer_confirmImageDelete));
		dialog.addPositiveButton(R.string.general_confirm, () -> {
			// The dialog closes before the PIN or pattern dialog opens.
			dialog.dismiss();
			runWithPinPattern(Globals.protectDeletingFiles, () -> {
				Bundle bundle = new Bundle();
				// The task type follows useRecycleBin at the moment the user confirms.
				bundle.putInt("taskType", Globals.useRecycleBin ? LongTaskService.TASK_MOVE_FOLDERS_TO_RECYCLE_BIN : LongTaskService.TASK_DELETE_FOLDERS);
				bundle.putStringArrayList("selectedFolders", folders);
				startLongTask(bundle, R.string.listOfFolders_deleteFolder, false);
			});
		});
		dialog.addNeutralButton(R.string.general_cancel, () -> dialog.dismiss());
		dialog.show(getSupportFragmentManager(), "customizable_dialog");
	}

	void onPinnedFoldersChanged(BaseFragment fragment) {
		// Reloads the pinned list once after all inserts or removals, then redraws the page.
		Globals.mDatabaseWrapper.reloadPinnedFolders();
		cancelActionMode();
		fragment.notifyChanges();
	}

	/**
	 * The cover is picked with this screen's own picking mode.
	 */
	void pickCoverImage(String folderPath) {
		// Stored before the picker opens; the action mode is closed because the pick replaces this
		// screen for a while.
		mCoverImageFolderPath = folderPath;
		cancelActionMode();
		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.setAction(Intent.ACTION_PICK);
		// Only images are offered as covers.
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_COVER_IMAGE);
	}

	/**
	 * Locking needs a PIN or pattern; without one the user sets one first.
	 */
	void lockFolders(final ArrayList<String> folders) {
		// With protection already on, the folders are locked at once.
		if (Globals.usePinPatternProtection) {
			lockFoldersInternal(folders, true);
			return;
		}

		CommonFunctions.askForNewPinPassword(getSupportFragmentManager(), new PinPatternDialogFragment.OnNewPinPatternListener() {
			@Override
			public void onPatternCreated(String currentProtectionString) {
				// The new PIN and the new pattern are handled the same way: protection is saved as
				// on, then the folders are locked.
				PreferencesManager.saveUsePinPatternProtectionToPreferences();
				lockFoldersInternal(folders, true);
			}

			@Override
			public void onPinCreated(String currentProtectionString) {
				PreferencesManager.saveUsePinPatternProtectionToPreferences();
				lockFoldersInternal(folders, true);
			}
		});
	}

	void unlockFolders(final ArrayList<String> folders) {
		// Always asks for the PIN or pattern when protection is on; without protection
		// runWithPinPattern unlocks at once.
		runWithPinPattern(true, () -> lockFoldersInternal(folders, false));
	}

	void lockFoldersInternal(ArrayList<String> folders, boolean lock) {
		// Each path is stored or removed one by one; the locked list is reloaded once afterwards.
		for (String path : folders) {
			if (lock) {
				Globals.mDatabaseWrapper.insertLockedFolder(path);
			} else {
				Globals.mDatabaseWrapper.removeLockedFolder(path);
			}
		}
		Globals.mDatabaseWrapper.reloadLockedFolders();
		cancelActionMode();
		// Pages that show locked folders listen for this broadcast and redraw.
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(new Intent("com.dordavio.quicksimplegallery.lockedFoldersChanged"));
	}

	void changeFavoriteFolders(ArrayList<String> folders, int itemId) {
		for (String path : folders) {
			// For example, the set item makes every selected folder a favourite, while the toggle
			// item flips each folder on its own.
			if (itemId == R.id.setFolderFavoriteMenuItem) {
				MetadataManager.setFavoriteFolder(path);
			} else if (itemId == R.id.unsetFolderFavoriteMenuItem) {
				MetadataManager.unsetFavoriteFolder(path);
			} else {
				MetadataManager.toggleFavoriteFolder(path);
			}
		}
		cancelActionMode();
		// The favourites page reloads on this broadcast.
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(new Intent("com.dordavio.quicksimplegallery.favoriteFoldersChanged"));
	}

	void changeFavoriteImages(BaseFragment fragment, int itemId) {
		// The same choice of set, unset or toggle as for folders, applied to each selected image.
		for (String path : fragment.getSelectedImagesPaths()) {
			if (itemId == R.id.setImageFavoriteMenuItem) {
				MetadataManager.setFavoriteImage(path);
			} else if (itemId == R.id.unsetImageFavoriteMenuItem) {
				MetadataManager.unsetFavoriteImage(path);
			} else {
				MetadataManager.toggleFavoriteImage(path);
			}
		}
		cancelActionMode();
		// The current page redraws at once; the broadcast below reaches the favourites tab.
		fragment.notifyChanges();
		// The favourites tab lists favourite images too, and reloads on this broadcast.
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(new Intent("com.dordavio.quicksimplegallery.favoriteFoldersChanged"));
	}

	void shareImages(ArrayList<String> paths) {
		// One image goes through shareOneImage; several go through a single ACTION_SEND_MULTIPLE
		// chooser.
		if (paths.size() == 1) {
			CommonFunctions.shareOneImage(paths.get(0), this);
			return;
		}

		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			Uri uri = FolderPermissionsHelper.getUriFromPathOrUri(path, this);
			// Paths with no uri are skipped, so the share may hold fewer files than were selected.
			if (uri != null) {
				uris.add(uri);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// A mixed selection of images and videos is shared with a wildcard type.
		intent.setType("*/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		CommonFunctions.addIntentFlags(intent);
		startActivity(Intent.createChooser(intent, getString(R.string.general_shareUsing)));
	}

	void rotateImages(ArrayList<String> paths, Globals.RotateType rotateType) {
		// Nothing is rotated while folder access is being asked for.
		if (askForFoldersPermissions(paths)) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("taskType", LongTaskService.TASK_ROTATE_IMAGES);
		bundle.putStringArrayList("selectedImages", paths);
		bundle.putSerializable("rotation", rotateType);
		// The rotation is the only task here that shows a progress bar filled by the
		// updateprogress broadcasts.
		startLongTask(bundle, R.string.listOfImages_rotateMenuItem, true);
	}

	void restoreImagesFromRecycleBin(ArrayList<ImageAdapterItem> images) {
		// Recycle bin items are passed to the task by their ids, not their paths.
		ArrayList<String> uuids = CommonFunctions.getListOfRecycleBinUuids(images);
		// Access is asked for the folders the images are restored to, not for the recycle bin.
		if (askForFoldersPermissions(CommonFunctions.getUniqueTargetFoldersForSelectedRecycleBinItems(uuids))) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("taskType", LongTaskService.TASK_RESTORE_FROM_RECYCLE_BIN);
		bundle.putStringArrayList("selectedUuids", uuids);
		startLongTask(bundle, R.string.listOfImages_restoreFromRecycleBin, false);
	}

	/**
	 * In the recycle bin the images are removed from it. Elsewhere they go to the recycle bin
	 * when it is on, or are deleted. The PIN or pattern is asked for first when set.
	 */
	void deleteSelectedImages(BaseFragment fragment) {
		// A copy of the selection is taken now, so the work after the PIN dialog uses the items
		// selected at this moment.
		final ArrayList<ImageAdapterItem> images = new ArrayList<>(fragment.getSelectedImages());
		// Read before the PIN dialog for the same reason as the selection.
		final boolean isRecycleBin = isRecycleBinShown();

		runWithPinPattern(Globals.protectDeletingFiles, () -> {
			if (isRecycleBin) {
				// Removing images from the recycle bin is final; no recycle bin or permission
				// choice is involved.
				showLongTaskProgress(R.string.listOfImages_deleteMenuItem, false);
				CommonFunctions.removeImagesFromRecycleBin(images);
				return;
			}

			ArrayList<String> paths = CommonFunctions.getPathsFromImageAdapterItems(images);
			// The operation type decides between the MediaStore requests and SAF with folder
			// access.
			Globals.FileOperationsType fileOperationsType = CommonFunctions.getFileOperationsType(paths);
			if (Globals.useRecycleBin) {
				moveImagesToRecycleBin(paths, fileOperationsType);
			} else {
				deleteImages(paths, fileOperationsType);
			}
		});
	}

	void moveImagesToRecycleBin(ArrayList<String> paths, Globals.FileOperationsType fileOperationsType) {
		// Every type except SAF_FOR_ALL_FILES goes through a MediaStore write request.
		if (fileOperationsType != Globals.FileOperationsType.SAF_FOR_ALL_FILES) {
			moveImagesToRecycleBinUsingCreateWriteRequest(paths);
			return;
		}

		// The paths are stored so the launcher can replay the move once access is granted.
		mImagesToMoveToRecycleBinAfterReceivedPermissions.clear();
		mImagesToMoveToRecycleBinAfterReceivedPermissions.addAll(paths);
		if (askForFilesPermissions(paths, mMoveToRecycleBinAfterOpenPermissionsDialogLauncher, false)) {
			return;
		}
		// With access already in place the move runs at once, and the stored paths are no longer
		// needed.
		moveImagesToRecycleBinUsingSAFInternal(paths);
		mImagesToMoveToRecycleBinAfterReceivedPermissions.clear();
	}

	/**
	 * MediaStore.createWriteRequest exists only from API 30, so nothing happens below it.
	 */
	void moveImagesToRecycleBinUsingCreateWriteRequest(ArrayList<String> paths) {
		// Below API 30 this returns without a message.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return;
		}

		ArrayList<Uri> uris = new ArrayList<>();
		// Emptied before filling, so no uri from an earlier request stays in the list.
		mUrisToMoveToRecycleBinAfterReceivedPermissions.clear();
		for (String path : paths) {
			Uri uri = CommonFunctions.GetMediaStoreURIFromPath(path, this);
			// One path without a MediaStore uri stops the whole move with an error; no request is
			// made.
			if (uri == null) {
				CommonFunctions.showErrorMessage(getString(R.string.listOfImages_errorMovingToRecycleBin), getSupportFragmentManager());
				return;
			}
			uris.add(uri);
			mUrisToMoveToRecycleBinAfterReceivedPermissions.add(uri.toString());
		}

		// The user is asked once for write access to all the uris; the launcher then moves them.
		PendingIntent pendingIntent = MediaStore.createWriteRequest(getContentResolver(), uris);
		mMoveToRecycleBinUsingMediaStoreAPILauncher.launch(new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build());
	}

	void deleteImages(ArrayList<String> paths, Globals.FileOperationsType fileOperationsType) {
		// With the MediaStore API the system asks the user to confirm, and
		// mDeleteMediaFileLauncher rescans after it.
		if (fileOperationsType == Globals.FileOperationsType.MEDIA_STORE_API) {
			CommonFunctions.deleteWithCreateDeleteRequest(paths, mDeleteMediaFileLauncher);
			return;
		}

		// Stored so the launcher can replay the deletion once access is granted.
		mImagesToDeleteAfterReceivedPermissions.clear();
		mImagesToDeleteAfterReceivedPermissions.addAll(paths);
		if (askForFilesPermissions(paths, mDeleteAfterOpenPermissionsDialogLauncher, false)) {
			return;
		}
		// With access already in place the deletion runs at once and the stored paths are dropped.
		deleteFilesUsingSAF(paths);
		mImagesToDeleteAfterReceivedPermissions.clear();
	}

	/**
	 * A move also needs access to the folders it takes the images from.
	 */
	void copyMoveImages(String targetPath) {
		BaseFragment fragment = getCurrentFragment();
		// A null path means the folder picker returned nothing usable.
		if (targetPath == null || fragment == null) {
			return;
		}

		ArrayList<String> selectedImages = fragment.getSelectedImagesPaths();
		// Nothing is copied when the selection is empty.
		if (selectedImages.size() == 0) {
			return;
		}

		ArrayList<String> pathsThatNeedPermission = new ArrayList<>();
		pathsThatNeedPermission.add(targetPath);
		// For example, moving two images from /a and /b to /c needs access to /c, /a and /b; a
		// copy needs only /c.
		if (!mIsCopy) {
			for (String path : selectedImages) {
				pathsThatNeedPermission.add(new File(path).getParent());
			}
		}

		mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.clear();
		// Everything the launcher needs to replay the copy or move is stored before asking.
		mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.addAll(pathsThatNeedPermission);
		mImagesToCopyMoveAfterReceivedPermissions.clear();
		mImagesToCopyMoveAfterReceivedPermissions.addAll(selectedImages);
		mCopyMoveTargetPath = targetPath;

		// true also counts folders that are always writable, so a target there is checked as well.
		if (askForFilesPermissions(pathsThatNeedPermission, mCopyPermissionsDialogLauncher, true)) {
			return;
		}
		// With access in place the copy or move runs now and the stored values are cleared.
		copyFilesUsingSAF(selectedImages, targetPath, mIsCopy);
		mImagesToCopyMoveAfterReceivedPermissions.clear();
		mPathsThatNeedPermissionToCopyMoveAfterReceivedPermissions.clear();
		mCopyMoveTargetPath = null;
	}

	/**
	 * Returns true when it asked for access to the folders of paths. On API 26 and up a single
	 * folder is asked for directly; the launcher replays the operation once access is granted.
	 */
	boolean askForFilesPermissions(ArrayList<String> paths, ActivityResultLauncher<Intent> launcher, boolean includeAlwaysWritableFolders) {
		// For example, when exactly one folder lacks access on API 26 or later, that folder is
		// asked for directly; with none or several the helper decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && FolderPermissionsHelper.getNumFoldersWithoutPermissionsByPath(paths, includeAlwaysWritableFolders) == 1) {
			CommonFunctions.askForOneFolderPermissionAndPerformFileOperation(launcher, paths, this, includeAlwaysWritableFolders);
			return true;
		}
		// The helper returns true when it showed a dialog; the launcher replays the operation
		// afterwards.
		return FolderPermissionsHelper.checkFilesPermissionsAndShowDialogIfNeeded(paths, this, launcher, includeAlwaysWritableFolders);
	}

	/**
	 * For operations without a launcher: returns true when it sent the user to grant access to
	 * the folders of paths, after which the user repeats the operation.
	 */
	boolean askForFoldersPermissions(ArrayList<String> paths) {
		// Each folder is asked about once, however many of the paths lie in it.
		return CommonFunctions.checkPermissionsForFolders(FolderPermissionsHelper.getUniqueFoldersAsStringArray(paths), this);
	}

	/**
	 * The file operation hooks show the progress of the task they start.
	 */
	@Override
	void copyFilesUsingSAF(ArrayList<String> selectedImages, String targetPath, boolean isCopy) {
		// Shows the progress before super starts the task, so mWaitingForLongTask is set in time.
		showLongTaskProgress(R.string.listOfImages_copyMoveMenuItem, false);
		super.copyFilesUsingSAF(selectedImages, targetPath, isCopy);
	}

	@Override
	void deleteFilesUsingSAF(ArrayList<String> selectedImages) {
		// Same order as for copying: progress first, then the task.
		showLongTaskProgress(R.string.listOfImages_deleteMenuItem, false);
		super.deleteFilesUsingSAF(selectedImages);
	}

	@Override
	void moveImagesToRecycleBinUsingSAFInternal(ArrayList<String> pathsToDelete) {
		// Same order as for copying: progress first, then the task.
		showLongTaskProgress(R.string.listOfImages_deleteMenuItem, false);
		super.moveImagesToRecycleBinUsingSAFInternal(pathsToDelete);
	}

	/**
	 * Runs runnable at once, or after the correct PIN or pattern when protection is on and
	 * protect is true. Cancelling the dialog does nothing.
	 */
	void runWithPinPattern(boolean protect, final Runnable runnable) {
		// Runs at once when this action is not protected or no PIN or pattern is set.
		if (!protect || !Globals.usePinPatternProtection) {
			runnable.run();
			return;
		}

		PinPatternDialogFragment dialog = PinPatternDialogFragment.newInstance(2, Globals.currentProtectionString, Globals.isUsingPin);
		dialog.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
			// Cancelling the dialog drops the action; nothing runs.
			@Override
			public void onDialogCanceled() {

			}

			@Override
			public void onPinPatternCorrect() {
				// Runs only after a correct PIN or pattern.
				runnable.run();
			}
		});
		// Shown with the support fragment manager; the runnable waits for the listener.
		dialog.show(getSupportFragmentManager(), "pinPatternDialog");
	}

	/**
	 * The uri goes to the caller with read access: one as the data, several as clip data.
	 */
	void returnPickedImages(ArrayList<ImageAdapterItem> images) {
		// An empty list returns nothing and the screen stays open.
		if (images.size() == 0) {
			return;
		}

		ArrayList<Uri> uris = new ArrayList<>();
		for (ImageAdapterItem image : images) {
			// An item's own uri is used when it has one; otherwise one is made from its path.
			uris.add(image.uri != null ? image.uri : FolderPermissionsHelper.getUriFromPathOrUri(image.imagePath, this));
		}

		Intent result = new Intent();
		// For example, three images give clip data holding the first uri followed by two more
		// items, while one image is set as the data.
		if (uris.size() == 1) {
			result.setData(uris.get(0));
		} else {
			ClipData clipData = ClipData.newRawUri(null, uris.get(0));
			for (int i = 1; i < uris.size(); i++) {
				clipData.addItem(new ClipData.Item(uris.get(i)));
			}
			result.setClipData(clipData);
		}
		// The caller may read the returned uris.
		result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(RESULT_OK, result);
		// The result is set before finish, so the caller receives it.
		finish();
	}

	//endregion

	//region long tasks and broadcasts

	void startLongTask(Bundle bundle, int messageId, boolean useProgressBar) {
		// The progress goes up before the service starts, so mWaitingForLongTask is true when its
		// finished broadcast arrives.
		showLongTaskProgress(messageId, useProgressBar);
		Intent intent = new Intent(Globals.mApplicationContext, LongTaskService.class);
		intent.putExtras(bundle);
		// Started with the application context, so the task goes on after this screen closes.
		Globals.mApplicationContext.startService(intent);
	}

	void showLongTaskProgress(int messageId, boolean useProgressBar) {
		// Set here, not in startLongTask, so the SAF and MediaStore operations also wait for their
		// broadcast.
		mWaitingForLongTask = true;
		CommonProgressDialogFragment.newInstance(messageId, useProgressBar).show(getFragmentManager(), LONG_TASK_PROGRESS_TAG);
	}

	CommonProgressDialogFragment getLongTaskProgress() {
		// Null when no progress dialog is showing, for example after a screen rotation closed it.
		return (CommonProgressDialogFragment) getFragmentManager().findFragmentByTag(LONG_TASK_PROGRESS_TAG);
	}

	/**
	 * Tasks started here end their progress dialog and tell their result. Whoever started it, a
	 * task changed files, so the device is rescanned.
	 */
	public void onLongTaskServiceCompleted(int taskType, String errorMessage) {
		// A task started elsewhere only triggers the rescan below.
		if (mWaitingForLongTask) {
			mWaitingForLongTask = false;
			// Dismissed allowing state loss because the broadcast may arrive while the screen is
			// in the background.
			if (getLongTaskProgress() != null) {
				getLongTaskProgress().dismissAllowingStateLoss();
			}

			String message = errorMessage;
			// An error message from the service wins over the success message.
			if (message == null) {
				// Task types not listed here, such as rename or rotate, end without a toast when
				// they succeed.
				switch (taskType) {
					case LongTaskService.TASK_DELETE_IMAGES:
					case LongTaskService.TASK_DELETE_FOLDERS:
						message = getString(R.string.listOfImages_finishedDeletingFiles);
						break;
					case LongTaskService.TASK_MOVE_TO_RECYCLE_BIN:
					case LongTaskService.TASK_MOVE_TO_RECYCLE_BIN_USING_MEDIA_STORE:
					case LongTaskService.TASK_MOVE_FOLDERS_TO_RECYCLE_BIN:
						message = getString(R.string.listOfImages_finishedMovingMediaToRecycleBin);
						break;
					case LongTaskService.TASK_REMOVE_FROM_RECYCLE_BIN:
						message = getString(R.string.listOfImages_finishedRemovingMediaFromRecycleBin);
						break;
					case LongTaskService.TASK_COPY_MOVE_IMAGES:
						message = getString(R.string.listOfImages_finishedCopyingMovingFiles);
						break;
				}
			}
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			// The selection of finished work is no longer valid, so the action mode closes.
			cancelActionMode();
		}

		// Runs for every finished task, including those started by other screens.
		Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
	}

	void onFilesChanged() {
		// Closes the action mode before the rescan changes the lists under it.
		cancelActionMode();
		Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
	}

	/**
	 * Registered for the whole life of the screen, so results of work done while another screen
	 * was in front are not missed.
	 */
	void registerBroadcastReceivers() {
		// All actions go to one receiver, which tells them apart by action.
		IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.foldersScanned");
		intentFilter.addAction("com.dordavio.quicksimplegallery.longtaskservice.finished");
		intentFilter.addAction("com.dordavio.quicksimplegallery.longtaskservice.updateprogress");
		intentFilter.addAction("com.dordavio.quicksimplegallery.permissionGranted");
		intentFilter.addAction("com.dordavio.quicksimplegallery.fixBottomToolbarVisibility");
		intentFilter.addAction("com.dordavio.quicksimplegallery.threeFingersSwipeDown");
		intentFilter.addAction("com.dordavio.quicksimplegallery.appPurchased");

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without an action is ignored.
				if (intent == null || intent.getAction() == null) {
					return;
				}

				switch (intent.getAction()) {
					case "com.dordavio.quicksimplegallery.foldersScanned": {
						// The scan is done, so the pull to refresh spinner of the current page
						// stops.
						SwipeRefreshLayout swipeRefreshLayout = getSwipeRefreshLayout();
						if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
						}
						break;
					}
					case "com.dordavio.quicksimplegallery.longtaskservice.finished":
						// A batch rename started here shows how each file was renamed.
						if (mWaitingForLongTask && intent.getIntExtra("taskType", -1) == LongTaskService.TASK_BATCH_RENAME) {
							BatchRenameResultsDialogFragment.newInstance((ArrayList<BatchRenameResult>) intent.getSerializableExtra("renameResults"))
									.show(getSupportFragmentManager(), "batchRenameResults");
						}
						// Runs for every finished task, started here or elsewhere.
						onLongTaskServiceCompleted(intent.getIntExtra("taskType", -1), intent.getStringExtra("errorMessage"));
						break;
					case "com.dordavio.quicksimplegallery.longtaskservice.updateprogress":
						// The maximum is set before the progress, so the dialog scales the new
						// value against the right total.
						if (getLongTaskProgress() != null) {
							getLongTaskProgress().setMaxProgress(intent.getIntExtra("max", 0));
							getLongTaskProgress().setProgress(intent.getIntExtra("progress", 0));
						}
						break;
					// A newly granted folder may hold media the last scan could not read.
					case "com.dordavio.quicksimplegallery.permissionGranted":
						// rfdReloadAlways rescans even when folder data is already loaded.
						Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
						break;
					// A page switched between its folders and images.
					case "com.dordavio.quicksimplegallery.fixBottomToolbarVisibility":
						updateToolbars();
						break;
					case "com.dordavio.quicksimplegallery.threeFingersSwipeDown":
						// Three fingers swiping down shows or hides the toolbar.
						toggleToolbar();
						break;
					// Screens in front thank for their own purchases.
					case "com.dordavio.quicksimplegallery.appPurchased":
						// Only a screen in the resumed state thanks the user, and the flag is
						// cleared so it happens once.
						if (Globals.showPurchaseNotification && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
							Globals.showPurchaseNotification = false;
							CommonFunctions.showThankYouDialog(MainFragmentActivity.this);
						}
						break;
				}
			}
		};

		// Local broadcasts only, sent within this app.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
	}

	//endregion

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles its own request codes first.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			//copy/move folder chooser
			case 6:
				// Only an OK result from the folder chooser copies or moves; the path extra is the
				// target folder.
				if (resultCode == RESULT_OK) {
					copyMoveImages(data.getStringExtra("path"));
				}
				break;
			// The viewer reports the image it showed last, which is scrolled into view.
			case REQUEST_VIEW_IMAGE: {
				BaseFragment fragment = getCurrentFragment();
				// The position defaults to 0 when the viewer sent none.
				if (resultCode == RESULT_OK && data != null && fragment != null) {
					fragment.makeItemVisible(data.getIntExtra("selectedImagePosition", 0));
				}
				break;
			}
			case REQUEST_SETTINGS:
				// The general settings answer RESULT_OK once the included or excluded folders were opened.
				if (resultCode == RESULT_OK) {
					Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
				}
				// The settings are reloaded for any result, including a cancelled one.
				onSettingsChanged();
				break;
			case REQUEST_PICK_COVER_IMAGE: {
				BaseFragment fragment = getCurrentFragment();
				// A cancelled pick or one with no uri leaves the cover unchanged.
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					// The picked uri is stored as the folder's cover by its real path or name.
					Globals.mDatabaseWrapper.setCoverImageForFolder(mCoverImageFolderPath, CommonFunctions.getRealPathOrNameFromURI(data.getData(), this));
					if (fragment != null) {
						fragment.notifyChanges();
					}
				}
				break;
			}
		}
	}

	/**
	 * A new theme needs the screen built again; other settings are applied by rebuilding the
	 * tabs, their pages and the toolbars.
	 */
	void onSettingsChanged() {
		// The preferences are loaded again before the tabs are rebuilt from them.
		CommonFunctions.loadDefaultSharedPreferences();
		Globals.mTabsNavigationManager.init(true);
		// The flag is cleared before recreate, so the new screen does not recreate itself again.
		if (Globals.restartApp) {
			Globals.restartApp = false;
			recreate();
			return;
		}

		// The adapter rebuilds its pages for the new tab list; then tabs, icons and toolbars
		// follow.
		mAdapter.notifyDataSetChanged();
		setupTabs();
		onCurrentPageChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The shared helper acts on the permission results after the base class has seen them.
		CommonFunctions.onRequestPermissionsResult(requestCode, permissions, grantResults, this, getSupportFragmentManager());
	}

	/**
	 * Back ends the action mode or the reordering first, then lets the page go back (for example
	 * from a folder's images to the folders), and only then leaves.
	 */
	@Override
	public void onBackPressed() {
		// With an action mode open, back only closes it.
		if (mActionMode != null) {
			cancelActionMode();
			return;
		}

		BaseFragment fragment = getCurrentFragment();
		if (mIsCustomReordering) {
			// Back during reordering works like cancel: the order and sort type from before come
			// back.
			onOptionsItemSelectedInternal(R.id.cancelFoldersCustomOrderMenuItem);
			return;
		}

		// Each page kind may go back inside itself, for example from a folder's images to its
		// folders, and then the screen stays open.
		if (fragment instanceof FoldersFragment && ((FoldersFragment) fragment).onBackPressed()) {
			return;
		}
		if (fragment instanceof FavoritesFragment && ((FavoritesFragment) fragment).onBackPressed()) {
			return;
		}
		if (fragment instanceof NestedFoldersFragment && ((NestedFoldersFragment) fragment).onBackPressed()) {
			return;
		}

		// Only when no page handled back does the screen close.
		super.onBackPressed();
	}
}
