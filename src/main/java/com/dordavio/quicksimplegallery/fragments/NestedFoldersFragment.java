/*
 * Drives a folder-by-folder explorer tab: a breadcrumb bar tracks the way from a root entry to the
 * folder on screen, and a combined folder/image list view shows that folder's contents. Folder
 * taps, breadcrumb clicks, the back key, local broadcasts and caller-supplied breadcrumb lists all
 * end in loadExplorerData. That method builds the root list of scanned folders from the database,
 * loads a document-URI folder on the calling thread, or loads a file-path folder on a background
 * thread. Loaded lists go through updateUI into the list view, whose explorer state path is the
 * shared record of the current folder, with null meaning root. While a threaded load runs,
 * mIsLoadingFolderData blocks folder taps, breadcrumb clicks and back presses, and each folder's
 * scroll offset is saved before leaving it and restored on the next visit.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.PurchasePremiumActivity;
import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.BreadcrumbItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.FullVersionManager;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ScrollPositionManager;
import com.dordavio.quicksimplegallery.classes.StorageAccessFrameworkManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.interfaces.LoadingExplorerDataProgressListener;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenu;
import com.dordavio.quicksimplegallery.menu.CustomOrderMenuItem;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;
import com.dordavio.quicksimplegallery.views.BreadcrumbLayout;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.MyViewForGrid;

import java.io.File;
import java.util.ArrayList;

/**
 * Most methods dereference the list view and breadcrumb fields without null checks, so they assume
 * onCreateView has already run.
 */
public class NestedFoldersFragment extends BaseFragment {

    /**
     * Each breadcrumb's object is a FolderAdapterItem, or null for the root entry; the casts
     * throughout this class rely on that.
     */
    public BreadcrumbLayout mBreadcrumbLayout;
    /**
     * Holds the shown mFolders and mImages lists and mExplorerFoldersState, whose path is the
     * folder currently shown, or null at root.
     */
    private ListOfFoldersAndImagesView mListOfFoldersAndImagesView;
    /**
     * A new receiver is created on every onResume and unregistered in onPause.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Zero means no pending back press at root; otherwise it holds the time of the first press,
     * and a delayed task clears it back to zero 2 s later.
     */
    private long mLastTapOnBack = 0;

    /**
     * Shown in place of the list view when explorer mode is not enabled.
     */
    private RelativeLayout mExplorerModeDisabledRelativeLayout;
    private Button mUpgradeButton;
    private TextView mProgressTextView;
    /**
     * Set only by loadFolderData, and cleared on the UI thread once results are applied or when
     * the activity is gone; root loads and document-URI loads never set it.
     */
    private boolean mIsLoadingFolderData = false;

    public NestedFoldersFragment() {
        super();
        // Required empty public constructor
    }

    /**
     * Passes the id straight through to BaseFragment.
     */
    public NestedFoldersFragment(int id){
        super(id);
    }

    private FrameLayout mBreadcrumbsFrameLayout;

    /**
     * Keeps the breadcrumb bar in step with a folder that was just opened, in three cases. Suppose
     * the crumbs are Root > A > B with A selected: opening A changes nothing, opening B only moves
     * the selection to B, and opening C drops B, appends C and selects it.
     */
    private void folderChanged(FolderAdapterItem aFolder){
        FolderAdapterItem currentFolderInBreadcrumb = (FolderAdapterItem) (mBreadcrumbLayout.getCurrentBreadcrumbObject());

        // we are currently in that folder
        if(currentFolderInBreadcrumb != null &&
                aFolder.mFolderPath.equals(currentFolderInBreadcrumb.mFolderPath))
            return;

        FolderAdapterItem nextFolderInBreadcrumb = (FolderAdapterItem) (mBreadcrumbLayout.getNextBreadcrumbObject());

        // we navigated to a folder that is the next breadcrumb item
        if(nextFolderInBreadcrumb != null &&
                aFolder.mFolderPath.equals(nextFolderInBreadcrumb.mFolderPath)){
            // Later crumbs are kept, so moving forward again along the same path reuses them.
            mBreadcrumbLayout.setNextItemAsSelected();
            return;
        }

        // we navigated to a new folder other then the one presented in breadcrumb
        // or next breadcrumb item, so lets remove all breadcrumb items afterwards and add this
        mBreadcrumbLayout.removeAllAfterSelected();
        mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(aFolder.mFolderName,aFolder));
        mBreadcrumbLayout.setLastItemAsSelected();
        // Posted so the scroll runs after the new crumb has been laid out, which brings the right
        // end of the bar into view.
        mBreadcrumbLayout.post(() -> mBreadcrumbLayout.arrowScroll(View.FOCUS_RIGHT));
    }
    //region breadcrumbs layout functions
    private void goToPreviousBreadcrumbIfNeeded(File currentFolder){
        // Moves the selection back one crumb unless the selected crumb already matches
        // currentFolder, then loads the newly selected folder; if the new selection is the root
        // entry (null object), nothing is loaded here.
        FolderAdapterItem currentFolderInBreadcrumb = (FolderAdapterItem) (mBreadcrumbLayout.getCurrentBreadcrumbObject());

        // we are currently in that folder
        if(currentFolderInBreadcrumb != null &&
                currentFolder.getAbsolutePath().equals(currentFolderInBreadcrumb.mFolderPath))
            return;

        mBreadcrumbLayout.setPreviousItemAsSelected();
        FolderAdapterItem currentFolderInBreadcrumbAfterPrevious = (FolderAdapterItem) (mBreadcrumbLayout.getCurrentBreadcrumbObject());

        if(currentFolderInBreadcrumbAfterPrevious != null)
            loadExplorerData(currentFolderInBreadcrumbAfterPrevious.mFolderPath);

    }
    private void loadExplorerData(String path){
        // Passes -1 as the scroll argument.
        loadExplorerData(path, -1);
    }
    /**
     * A null path means root, and the root list is built synchronously from the database; any
     * other path is handed to loadExplorerDataInternal.
     */
    private void loadExplorerData(String path, int scrollToPosition){
        // path is null (we are in root)
        if(path == null){
            // clear folders and images
            ArrayList<FolderAdapterItem> folders = new ArrayList<>();
            // The root level never shows loose images, so this list stays empty.
            ArrayList<ImageAdapterItem> images = new ArrayList<>();

            // get all folders to scan that are not in the included/excluded list
            ArrayList<DatabaseCreator.TableIncludedExcludedFolder> listOfFoldersToScan =
                    Globals.mDatabaseWrapper.getAllFoldersToScan(
                            true,true,true);

            ArrayList<DatabaseCreator.TableIncludedExcludedFolder> listOfIncludedExcludedFolders =
                    Globals.mDatabaseWrapper.getIncludedExcludedFoldersFromDB(
                            false,true,false);

            // A folder to scan is left out of the root list when its full path also appears in the
            // second query's result.
            for(DatabaseCreator.TableIncludedExcludedFolder folderToScan : listOfFoldersToScan){
                boolean shouldContinue = false;
                for(DatabaseCreator.TableIncludedExcludedFolder excludedOrIncludedFolder : listOfIncludedExcludedFolders){
                    // Paths are matched by exact string equality, so two spellings of the same
                    // folder, such as one with a trailing slash, count as different.
                    if(folderToScan.fullPath.equals(excludedOrIncludedFolder.fullPath)) {
                        shouldContinue = true;
                        break;
                    }
                }

                if(shouldContinue)
                    continue;

                folders.add(FolderAdapterItem.getInstance(folderToScan.fullPath));
            }

            mListOfFoldersAndImagesView.mFolders = folders;
            mListOfFoldersAndImagesView.mImages = images;

            mListOfFoldersAndImagesView.addImagesToFolders();

            // The null path marks root; getCurrentFolder, saveViewProperties and onBackPressed all
            // read it this way.
            mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(null);

            // Unlike updateUI, this branch neither restores a scroll position nor sets the title.
            mListOfFoldersAndImagesView.notifyChanges();
            // update UI
            mListOfFoldersAndImagesView.invalidate();
        }
        else
            loadExplorerDataInternal(path,scrollToPosition);
    }
    private void loadExplorerDataInternal(String path, int scrollToPosition){
        ArrayList<FolderAdapterItem> folders = new ArrayList<>();
        ArrayList<ImageAdapterItem> images = new ArrayList<>();

        // this folder is a custom (storage access framework) uri, which needs us to check for permissions
        if(CommonFunctions.isFromCustomUri(path)) {
            StorageAccessFrameworkManager storageAccessFrameworkManager = new StorageAccessFrameworkManager();

            Uri uri = Uri.parse(path);
            Uri uriWithPermission;
            // If no granted permission covers this URI, the method returns before touching the
            // lists, so the list and its state path stay as they were.
            uriWithPermission = FolderPermissionsHelper.getUriWithPermissionForUri(uri);

            // if we didnt get permission
            if(uriWithPermission == null)
                return;

            FolderPermissionsHelper.DisplayNameAndPath answer = FolderPermissionsHelper.getDisplayNameAndPathFromUri(uriWithPermission);

            // Runs on the calling thread and never sets mIsLoadingFolderData. The document id
            // comes from the permission-bearing URI, but the original path string is passed on to
            // updateUI, so the state path stays the URI the caller used.
            storageAccessFrameworkManager.loadOneFolderData(getActivity(), path, uriWithPermission, DocumentsContract.getDocumentId(uriWithPermission), answer.name, folders, images, Globals.ignoreFilesStartingWithDot);
            updateUI(folders,images, path,scrollToPosition);
        }
        else
            loadFolderData(path,scrollToPosition);
    }

    //endregion

    private void onFoldersScanned(){
       // After a scan, the root list is reloaded when the root crumb is selected; otherwise the
       // current state path is reloaded. If a folder crumb is selected but the state path is null,
       // nothing is reloaded.
       String currentPath = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();

       if(mBreadcrumbLayout.getCurrentBreadcrumbObject() == null){
           loadExplorerData(null);
       }
       else if(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null){
           loadExplorerData(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath());
       }
    }
    /**
     * The filter admits four actions, but the switch below handles three; a
     * spaceNavigationLayoutFinished intent matches no case and does nothing here.
     */
    private void registerBroadcastReceivers(){
        IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.bitmapLoaded");
        intentFilter.addAction("com.dordavio.quicksimplegallery.foldersScanned");
        intentFilter.addAction("com.dordavio.quicksimplegallery.spaceNavigationLayoutFinished");
        intentFilter.addAction("com.dordavio.quicksimplegallery.lockedFoldersChanged");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores intents that carry no action, which the switch could not handle.
                if(intent == null || intent.getAction() == null)
                    return;

                switch (intent.getAction()){
                    case "com.dordavio.quicksimplegallery.bitmapLoaded":{
                        // Only repaints; the lists are left as they are.
                        invalidateUI();
                        break;
                    }
                    case "com.dordavio.quicksimplegallery.foldersScanned":{
                        onFoldersScanned();
                        break;
                    }
                    case "com.dordavio.quicksimplegallery.lockedFoldersChanged":{
                        // Rebuilds the painters and notifies the list without reloading any folder
                        // data.
                        notifyChanges();
                        break;
                    }
                }
            }
        };

        // Registered with the in-process LocalBroadcastManager through the application context;
        // onPause unregisters the same instance.
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(mBroadcastReceiver,intentFilter);
    }


    /**
     * Stores the current vertical offset under the current folder's path. Nothing is stored at
     * root, because the state path is null there.
     */
    private void rememberCurrentFolderScroll(){
        if(mListOfFoldersAndImagesView.mExplorerFoldersState != null &&
                mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null){
            ScrollPositionManager.setScrollPosition(getCurrentFolder(),mListOfFoldersAndImagesView.getScrollY());
        }
    }


    /**
     * Leaves a single root crumb (label general_root, null object) selected and marks the state as
     * root.
     */
    private void resetBreadcrumbsLayout(){
        mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(null);
        mBreadcrumbLayout.clearAll();
        mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(CommonFunctions.getString(R.string.general_root),null));
        mBreadcrumbLayout.setLastItemAsSelected();
    }
    /**
     * Rebuilds the bar from a file path. For "/a/b" the walk up collects ["/a/b", "/a", "/"],
     * stopping when getParent returns null. The loop then adds "/", "/a" and "/a/b" in that order,
     * each labelled with its absolute path, and finally appends the root entry and selects it. A
     * null path leaves the bar empty.
     */
    private void setBreadcrumbsLayout(String folderPath){
        mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(null);
        mBreadcrumbLayout.clearAll();

        if(folderPath == null)
            return;
        String currentPath;

        // parent build: we will go from last folder in the path to root
        File navigator = new File(folderPath);
        ArrayList<String> listOfBuild = new ArrayList<>();

        while (navigator != null){
            currentPath = navigator.getAbsolutePath();
            listOfBuild.add(currentPath);

            currentPath = navigator.getParent();
            if (currentPath != null)
                navigator = new File(currentPath);
           else
               navigator = null;
        }

        // now navigate from root to the last folder and add breadcrumb
        FolderAdapterItem currentFolder;
        String fullPathOfFolders;
        File currentFile;
        // Iterates from the end of the list so crumbs are added from the top of the tree down.
        for(int i = listOfBuild.size() - 1; i >= 0; i--)
        {
            // get the full path and display the string
            fullPathOfFolders = listOfBuild.get(i);
            currentFile = new File(fullPathOfFolders);
            currentFolder = new FolderAdapterItem(currentFile);

            mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(currentFile.getAbsolutePath(),currentFolder));
        }
        // set as last item selected
        mBreadcrumbLayout.addBreadcrumbItem(new BreadcrumbItem(CommonFunctions.getString(R.string.general_root),null));
        // The item selected here is the root entry just added, not the deepest folder.
        mBreadcrumbLayout.setLastItemAsSelected();
    }

    private void setupBreadcrumbListener(){
        mBreadcrumbLayout.setOnBreadcrumbItemClickListener(new BreadcrumbLayout.OnBreadcrumbItemClickListener() {
            @Override
            public void onFirstBreadcrumbReClicked(Object aObject) {
                // dont do anything
            }

            @Override
            public void onBreadcrumbItemClicked(Object aObject) {
                // Clicks are dropped during a threaded load so that a second load cannot start
                // while the first is still applying its results.
                if(mIsLoadingFolderData)
                    return;

                // A null object is the root entry.
                FolderAdapterItem item = (FolderAdapterItem) aObject;

                // Must run before the state path changes, because the offset is keyed on
                // getCurrentFolder.
                rememberCurrentFolderScroll();

                // go back to root
                if(item == null) {
                    // The root load already sets the path to null, so the next line only repeats
                    // it.
                    loadExplorerData(null);
                    mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(null);
                }
                else {
                    // set the scroll position for this folder
                    int positionToScroll = ScrollPositionManager.getScrollPosition(item.mFolderPath);
                    // Sets the pending scroll target now; updateUI sets the same stored value
                    // again once a threaded load finishes.
                    setPendingScrollPositionChange(positionToScroll);

                    loadExplorerData(item.mFolderPath);
                    // Set immediately, so the title and any scroll saves see the new folder even
                    // before a background load completes.
                    mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(item.mFolderPath);
                }
                // The title comes from the explorer state's name for the path just set.
                setTitle();
            }

        });
    }
    //endregion

    void enableDisableNestedFoldersFragment(){
        // Shows either the disabled-mode panel or the list view, never both.
        boolean isEnabled = FullVersionManager.isExplorerModeEnabled();

        mExplorerModeDisabledRelativeLayout.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
        mListOfFoldersAndImagesView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    //region overriding functions
    @Override
    public CustomOrderMenu getBottomOptionsMenu(boolean aIsRecycleBin) {
        // Each menu getter delegates to CustomMenuManager and ignores aIsRecycleBin.
        return CustomMenuManager.getNestedFoldersBottomMenu();
    }

    @Override
    public CustomOrderMenu getMenuItemsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersMenuItemsForSpaceNavigation();
    }

    @Override
    public CustomOrderMenu getIconsForOptionsMenuSpaceNavigation(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersIconsForSpaceNavigation();
    }

    @Override
    public CustomOrderMenu getTopOptionsMenu(boolean aIsRecycleBin) {
        return CustomMenuManager.getNestedFoldersTopMenu();
    }

    @Override
    public CustomOrderMenuItem getFABMenuItem() {
        return CustomMenuManager.getNestedFoldersFABForSpaceNavigation();
    }

    @Override
    public int getFolderViewStyle() {
        // These three values come from Globals, not from the per-folder view properties stored in
        // the database.
        return Globals.nestedFoldersViewStyle;
    }

    @Override
    public int getFolderSortType() {
        return Globals.nestedFoldersSortType;
    }

    @Override
    public boolean getIsSortingAscending() {
        return Globals.nestedFoldersSortIsAscending;
    }

    @Override
    public boolean shouldCancelActionMode() {
        // True only when neither images nor folders are selected.
        return  (mListOfFoldersAndImagesView.getSelectedImages().size() == 0
                && mListOfFoldersAndImagesView.getSelectedFolders().size() == 0);
    }

    @Override
    public DatabaseCreator.TableViewProperties getViewProperties() {
        // At root the path stays null, and view properties are loaded with a null path.
        String path = null;

        if(mListOfFoldersAndImagesView != null && mListOfFoldersAndImagesView.mExplorerFoldersState != null && mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() != null)
            path = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();

        return Globals.mDatabaseWrapper.loadViewProperties(getViewPropertiesMode(),path);
    }

    @Override
    public void saveViewProperties(int sortType, boolean isAscending, int viewStyle, boolean showGroups, int groupType) {
        // Nothing is saved at root; properties are stored only per folder path.
        if(mListOfFoldersAndImagesView == null || mListOfFoldersAndImagesView.mExplorerFoldersState == null || mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() == null)
            return;

        String path = mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        // The ascending flag is stored as 1 or 0.
        Globals.mDatabaseWrapper.saveOrUpdateViewPropertiesForImageFolder(getViewPropertiesMode(),path,sortType,isAscending?1:0,viewStyle,showGroups,groupType);
    }

    @Override
    public int getTotalNumItems() {
        return mListOfFoldersAndImagesView.getTotalNumItems();
    }
    @Override
    public int getNumSelectedItems() {
        return mListOfFoldersAndImagesView.getNumSelectedItems();
    }

    @Override
    public ArrayList<ImageAdapterItem> getListOfImages() {
        // Returns the view's list object itself, so changes made by callers affect what the view
        // shows.
        return mListOfFoldersAndImagesView.mImages;
    }

    @Override
    public ArrayList<?> getSelectedItems() {
        return mListOfFoldersAndImagesView.getSelectedItems();
    }

    @Override
    public ArrayList<ImageAdapterItem> getSelectedImages() {
        // Unchecked cast of whatever list type the view returns.
        return (ArrayList<ImageAdapterItem>) mListOfFoldersAndImagesView.getSelectedImages();
    }

    @Override
    public ArrayList<String> getSelectedImagesPaths() {
        return mListOfFoldersAndImagesView.getSelectedImagesPaths();
    }

    @Override
    public ArrayList<String> getSelectedFoldersPaths() {
        return mListOfFoldersAndImagesView.getSelectedFoldersPaths();
    }

    @Override
    public void selectOrDeselectAllItems(boolean select) {
        // The operation covers images if any image is selected and folders otherwise. With nothing
        // selected, select-all therefore selects folders only.
        ArrayList<?> arrayList;

        if(mListOfFoldersAndImagesView.areImagesSelected())
            arrayList = mListOfFoldersAndImagesView.mImages;
        else
            arrayList = mListOfFoldersAndImagesView.mFolders;

        int length = arrayList.size();
        for(int i=0;i<length;i++)
            ((AdapterItem) arrayList.get(i)).isSelected = select;
    }

    @Override
    public boolean maySelectImages() {
        // Images and folders cannot both be selected: either kind blocks selecting the other.
        return !mListOfFoldersAndImagesView.areFoldersSelected();
    }
    @Override
    public boolean maySelectFolders() {
        return !mListOfFoldersAndImagesView.areImagesSelected();
    }

    @Override
    public void onFragmentActivated() {
        // Refreshes the activity title whenever this tab becomes active.
        setTitle();
    }

    //endregion


    public void setBreadcrumbItems(ArrayList<BreadcrumbItem> breadcrumbsToUse, int indexToSetAsSelected){
       // Replaces the whole bar with the given crumbs, selects indexToSetAsSelected and loads that
       // crumb's folder, or the root list for a null object. Returns silently if the view has not
       // been created yet.
       if(mListOfFoldersAndImagesView == null)
           return;

       if(mListOfFoldersAndImagesView.mExplorerFoldersState == null)
           return;

       // Cleared first; the load that follows sets the path again.
       mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(null);
       mBreadcrumbLayout.clearAll();

        for(BreadcrumbItem item: breadcrumbsToUse)
       		mBreadcrumbLayout.addBreadcrumbItem(item);
	   mBreadcrumbLayout.setIndexAsSelected(indexToSetAsSelected);

        // now load the data of the selected breadcrumb
       FolderAdapterItem currentFolderWithScrollPosition = (FolderAdapterItem) mBreadcrumbLayout.getCurrentBreadcrumbObject();
       if(currentFolderWithScrollPosition != null)
            loadExplorerData(currentFolderWithScrollPosition.mFolderPath);
       else
            loadExplorerData(null);
    }

    /**
     * Returns true when the press is consumed here and false when the activity should handle it.
     */
    public boolean onBackPressed(){
        // A press during a threaded load is swallowed, which keeps the breadcrumbs and the list
        // from diverging.
        if(mIsLoadingFolderData)
            return true;

        rememberCurrentFolderScroll();

        // Returns false while an action mode is open, after the scroll has already been saved.
        if(getActivity() instanceof MainFragmentActivity && ((MainFragmentActivity) getActivity()).mActionMode != null)
            return false;

        // At root, the first press shows a toast and is consumed; a second press within 2 s
        // returns false so the activity can exit.
        if(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() == null){
            if(mLastTapOnBack == 0){
                Toast.makeText(getActivity(), R.string.general_pressBackAgainToExit, Toast.LENGTH_LONG).show();
                mLastTapOnBack = System.currentTimeMillis() ;

                // The Handler is bound to the calling thread's looper; after 2000 ms the timestamp
                // is reset, so a later press counts as a first press again.
                new Handler().postDelayed(() -> mLastTapOnBack = 0, 2000);
                return true;
            }
            else
                return false;
        }

        // we are on a folder which isnt root

        // if there is no folder before us
        if(mBreadcrumbLayout.getPreviousBreadcrumbObject() == null) {
            // we should back to root
            loadExplorerData(null);
            // A null previous object means the previous crumb is the root entry, or that there is
            // none, so the root list is loaded.
            mBreadcrumbLayout.setPreviousItemAsSelected();
        }
        // else there is a folder before
        else {
            // Example: if "/a/b" is shown and "/a" was left at offset 300, the pending scroll is
            // 300, and updateUI applies the same stored 300 when loading ends.
            FolderAdapterItem folder = (FolderAdapterItem) (mBreadcrumbLayout.getPreviousBreadcrumbObject());
            int positionToScroll = ScrollPositionManager.getScrollPosition(folder.mFolderPath);
            setPendingScrollPositionChange(positionToScroll);
            loadExplorerData(folder.mFolderPath, positionToScroll);
            mBreadcrumbLayout.setPreviousItemAsSelected();
        }

        setTitle();
        // Any folder-level back step is consumed.
        return true;
    }

    /**
     * The float is truncated: 123.9 becomes 123.
     */
    public void setPendingScrollPositionChange(float aScrollPosition) {
       mListOfFoldersAndImagesView.mScrollToOnNextUpdate = (int) aScrollPosition;
    }

    /**
     * Uses the explorer state's name and assumes the fragment is attached, since getActivity() is
     * dereferenced.
     */
    void setTitle(){
        // now update title
        if(mListOfFoldersAndImagesView != null && mListOfFoldersAndImagesView.mExplorerFoldersState != null)
            getActivity().setTitle(mListOfFoldersAndImagesView.mExplorerFoldersState.getName());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.nested_folders_fragment, container, false);

        // setup pull to refresh
        super.setupPullToRefresh(root);

        mBreadcrumbsFrameLayout = root.findViewById(R.id.breadcrumbFrameLayout);
        mListOfFoldersAndImagesView = root.findViewById(R.id.listOfImagesAndFoldersView);
        mBreadcrumbLayout = root.findViewById(R.id.breadcrumbLayout);

        mExplorerModeDisabledRelativeLayout = root.findViewById(R.id.explorerModeDisabledRelativeLayout);
        mUpgradeButton = root.findViewById(R.id.upgradeButton);
        mProgressTextView = root.findViewById(R.id.progressTextView);

        mListOfFoldersAndImagesView.setTopHeroImageTitle(CommonFunctions.getString(R.string.topHero_explorer));

        // The breadcrumb strip starts hidden when the setting is off; updateAfterSettingsChanged
        // toggles it later.
        if(!Globals.showBreadcrumbsInExplorerMode)
            mBreadcrumbsFrameLayout.setVisibility(View.GONE);

        mBreadcrumbsFrameLayout.setBackgroundColor(ThemeManager.getBreadcrumbColor(getActivity(),TabsNavigationManager.TAB_NESTED_FOLDERS));

        // same as advanced grid, setup a view
        MyViewForGrid gapView = new MyViewForGrid(getActivity(),0);
        mListOfFoldersAndImagesView.addView(gapView);
        // setup view type
        mListOfFoldersAndImagesView.setImagesViewType(6);
        mListOfFoldersAndImagesView.setTabType(TabsNavigationManager.TAB_NESTED_FOLDERS);

        // setup painter
        mListOfFoldersAndImagesView.setFoldersPainter(CommonFunctions.getFoldersPainter(mListOfFoldersAndImagesView, getActivity()));
        // Built with a null folder path at first; notifyChanges rebuilds it with the current path.
        mListOfFoldersAndImagesView.setImagesPainter(CommonFunctions.getImagesPainter(mListOfFoldersAndImagesView,mListOfFoldersAndImagesView.getImagesViewType(),null,getActivity()));

        // The colourful black theme colours the fast scroller per tab position; other themes use
        // the accent colour.
        mListOfFoldersAndImagesView.setFastScrollerColor(Globals.theme == ThemeManager.THEME_BLACK_COLORFUL ?
                ThemeManager.getColorForColorfulTheme(getActivity(),mTabPosition) :
                ThemeManager.getAccentColor(getActivity()));

        // Every scroll change saves the offset under the current folder, but only when hosted in
        // MainFragmentActivity.
        mListOfFoldersAndImagesView.setOnScrollChangedListener((l, t, oldl, oldt) -> {
            if(getActivity() instanceof MainFragmentActivity)
                rememberCurrentFolderScroll();
        });

        mUpgradeButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PurchasePremiumActivity.class);
            getActivity().startActivity(intent);
        });

        // The listener is installed before the bar is reset to root. Data is not loaded here:
        // onResume calls onFoldersScanned, which sees the null root object and loads the root
        // list.
        setupBreadcrumbListener();
        resetBreadcrumbsLayout();
        enableDisableNestedFoldersFragment();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            // Any exception from unregistering is printed and swallowed.
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers a fresh receiver and then refreshes, so the first resume shows the root list.
        registerBroadcastReceivers();
        onFoldersScanned();
        enableDisableNestedFoldersFragment();
    }

    /**
     * Loads a file-path folder on a new thread and applies the result on the UI thread, keeping
     * mIsLoadingFolderData true in between.
     */
    void loadFolderData(String path, int scrollPositionOnFinishLoading){
        mIsLoadingFolderData = true;

        new Thread(() -> {
            ArrayList<FolderAdapterItem> folders = new ArrayList<>();
            ArrayList<ImageAdapterItem> images = new ArrayList<>();

            final long startTime = System.currentTimeMillis();

            // Fills both lists on the worker thread; the progress callback posts to the UI thread,
            // so it does not touch views directly.
            CommonFunctions.loadFolderData(path,folders,images, new LoadingExplorerDataProgressListener() {
                @Override
                public void onProgressChanges(final int numFinished, final int numTotal) {

                    Activity activity = getActivity();

                    if(activity == null)
                        return;

                    activity.runOnUiThread(() -> {

                        // show progress only if loading takes more than a second
                        if (System.currentTimeMillis() - startTime > 1000) {
                            mProgressTextView.setVisibility(View.VISIBLE);
                            mProgressTextView.setText("Loading " + numFinished + "/" + numTotal  + " ...");
                        }
                    });
                }
            });

            Activity activity = getActivity();

            // If the fragment has detached, the results are dropped and the flag is cleared from
            // the worker thread.
            if(activity == null){
                mIsLoadingFolderData = false;
                return;
            }

            activity.runOnUiThread(() -> {
                mProgressTextView.setVisibility(View.INVISIBLE);

                // The scroll argument is passed through, but updateUI takes the scroll target from
                // ScrollPositionManager instead.
                updateUI(folders,images, path, scrollPositionOnFinishLoading);

                mIsLoadingFolderData = false;
            });
        }).start();
    }
    @Override
    public void invalidateUI(){
        mListOfFoldersAndImagesView.invalidate();
    }

     @Override
     public void processSingleTapUpOnFolder(FolderAdapterItem aItem){
        // Opens a tapped folder; a folder whose path is in the locked set must first pass the PIN
        // or pattern dialog.
        if(aItem == null)
            return;
        if(mIsLoadingFolderData)
            return;

        // if this folder is locked
        if(Globals.mLockedFolders.contains(aItem.mFolderPath)){
            final PinPatternDialogFragment pinPatternDialogFragment = PinPatternDialogFragment.newInstance(2,Globals.currentProtectionString,Globals.isUsingPin);
            pinPatternDialogFragment.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
                // A correct entry opens the folder 50 ms later through a Handler on the current
                // thread; cancelling leaves the view as it is.
                @Override
                public void onPinPatternCorrect() {
                    // open the folder after a short delay
                    new Handler().postDelayed(() -> processSingleTapUpOnFolderInternal(aItem), 50);
                }

                @Override
                public void onDialogCanceled() {
                    // do nothing
                }
            });

            pinPatternDialogFragment.show(getActivity().getSupportFragmentManager(),"pinPatternDialog");
        }
        else {
            processSingleTapUpOnFolderInternal(aItem);
        }
    }
    /**
     * The order matters: the old folder's scroll is saved while the state path still points to it,
     * then the pending scroll is set, the load starts and the breadcrumbs are updated. For a
     * threaded load, setTitle here runs before the new path is set, so updateUI sets the title
     * again when loading finishes.
     */
    public void processSingleTapUpOnFolderInternal(FolderAdapterItem aFolder){
        if(aFolder == null)
            return;

        rememberCurrentFolderScroll();

        final int scrollPosition = ScrollPositionManager.getScrollPosition(aFolder.mFolderPath);
        setPendingScrollPositionChange(scrollPosition);

        loadExplorerData(aFolder.mFolderPath);

        folderChanged(aFolder);

        setTitle();
    }

    /**
     * Installs the lists, records folderPath as the current path and restores that folder's stored
     * scroll offset; scrollPositionOnFinishLoading is not read.
     */
    void updateUI(ArrayList<FolderAdapterItem> folders, ArrayList<ImageAdapterItem> images,String folderPath, int scrollPositionOnFinishLoading){
        mListOfFoldersAndImagesView.mFolders = folders;
        mListOfFoldersAndImagesView.mImages = images;
        mListOfFoldersAndImagesView.addImagesToFolders();

        mListOfFoldersAndImagesView.mExplorerFoldersState.setPath(folderPath);

        mListOfFoldersAndImagesView.mScrollToOnNextUpdate = ScrollPositionManager.getScrollPosition(folderPath);

        // Calls this class's notifyChanges, so the painters are rebuilt with the new path before
        // the list is notified.
        notifyChanges();
        mListOfFoldersAndImagesView.invalidate();
        // The title names the folder now shown, once its path is set (the loads run on a thread),
        // on the current page only.
        if(getActivity() instanceof MainFragmentActivity && ((MainFragmentActivity) getActivity()).getCurrentFragment() == this)
            setTitle();
    }

    @Override
    public void notifyChanges(){
        // The current path, or null at root, is handed to the images painter.
        String folderPath = mListOfFoldersAndImagesView != null && mListOfFoldersAndImagesView.mExplorerFoldersState != null? mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() : null;

        mListOfFoldersAndImagesView.setFoldersPainter(CommonFunctions.getFoldersPainter(mListOfFoldersAndImagesView, getActivity()));
        mListOfFoldersAndImagesView.setImagesPainter(CommonFunctions.getImagesPainter(mListOfFoldersAndImagesView, mListOfFoldersAndImagesView.getImagesViewType(),folderPath,getActivity()));

        mListOfFoldersAndImagesView.notifyChanges();
    }

    @Override
    public void updateAfterSettingsChanged(){
       // The base class updates first; the strip is left alone if the views do not exist yet.
       super.updateAfterSettingsChanged();
        if(mBreadcrumbsFrameLayout == null)
            return;

        // hide or show the breadcrumbs
        mBreadcrumbsFrameLayout.setVisibility(!Globals.showBreadcrumbsInExplorerMode ? View.GONE : View.VISIBLE);
    }
    @Override
    public String getCurrentFolder(){

        // Returns "" before the view exists and null at root, so callers can tell these two cases
        // apart.
        if(mListOfFoldersAndImagesView == null)
            return "";

        if(mListOfFoldersAndImagesView.mExplorerFoldersState != null){
            if(mListOfFoldersAndImagesView.mExplorerFoldersState.getPath() == null)
                return null;
            else
                return mListOfFoldersAndImagesView.mExplorerFoldersState.getPath();
        } else
            return null;
    }
}
