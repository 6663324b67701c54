/*
 * Runs a folders tab that switches between two views: a grid of folders and a grid of the media
 * inside one chosen folder. The BaseFragment flag mIsListOfImages records which view is showing.
 * switchToImages and switchToFolders flip that flag, swap visibility, save or restore the scroll
 * position keyed by folder path, rebuild the options menu and title, and broadcast a toolbar fix.
 * All data comes from Globals.mFolderScannerData. onResume registers local broadcast receivers and
 * reloads everything, and onPause unregisters them. The tab id mId decides whether images, videos
 * or both are included.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ScrollPositionManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.views.ListOfFoldersView;
import com.dordavio.quicksimplegallery.views.ListOfImagesView;
import com.dordavio.quicksimplegallery.views.MyViewForGrid;

import java.util.ArrayList;

public class FoldersFragment extends BaseFragment {
    private ListOfFoldersView mListOfFolders = null;
    private ListOfImagesView mListOfImagesView = null;

    RelativeLayout mNoImagesDueToFilterRelativeLayout;

    public FoldersFragment() {
    }

    public FoldersFragment(int aId) {
        super(aId);
    }

    /**
     * A new receiver is created on each registerBroadcastReceivers call; it is registered in
     * onResume and unregistered in onPause, so it only reacts while the fragment is resumed.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Register for BroadcastReceiver when bitmaps are loaded, folders are scanned
     * or locked folders change
     */
    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.bitmapLoaded");
        intentFilter.addAction("com.dordavio.quicksimplegallery.foldersScanned");
        intentFilter.addAction("com.dordavio.quicksimplegallery.lockedFoldersChanged");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A switch on a null String throws, so intents without an action are dropped here.
                if (intent == null || intent.getAction() == null)
                    return;

                switch (intent.getAction()){
                    // A loaded bitmap only needs a redraw of whichever view is showing, while a
                    // finished scan reloads both data sets and a change to locked folders only
                    // refreshes the views.
                    case "com.dordavio.quicksimplegallery.bitmapLoaded":
                        invalidateUI();
                        break;
                    case "com.dordavio.quicksimplegallery.foldersScanned":
                        onFoldersScanned();
                        break;
                    case "com.dordavio.quicksimplegallery.lockedFoldersChanged":
                        notifyChanges();
                        break;
                }
            }
        };

        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * The two flags select content by tab: images for TAB_IMAGE_FOLDERS or TAB_FOLDERS, videos for
     * TAB_VIDEO_FOLDERS or TAB_FOLDERS, so TAB_FOLDERS shows both and each single-type tab shows
     * one.
     */
    private void setFoldersViewItems(ArrayList<FolderAdapterItem> aItems){
        mListOfFolders.setFoldersViewItems(aItems,(mId == TabsNavigationManager.TAB_IMAGE_FOLDERS || mId == TabsNavigationManager.TAB_FOLDERS),
                (mId == TabsNavigationManager.TAB_VIDEO_FOLDERS || mId == TabsNavigationManager.TAB_FOLDERS),
                true);
        mListOfFolders.notifyChanges();
    }

    private void switchToFolders(){
        // The scroll position is saved under the open folder's path before that folder reference
        // is cleared below; in the reverse order the key would be lost and the position not
        // stored.
        if (mListOfImagesView.mFolderShowingImagesAdapterItem != null)
            ScrollPositionManager.setScrollPosition(mListOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath,mListOfImagesView.getScrollY());
        mIsListOfImages = false;
        mListOfImagesView.mFolderShowingImagesAdapterItem = null;
        mListOfImagesView.setVisibility(View.GONE);
        mListOfFolders.setVisibility(View.VISIBLE);
        // Makes the activity rebuild its options menu for the folder view, then the title is reset
        // to the folders title.
        requireActivity().invalidateOptionsMenu();
        setTitle();

        // The same broadcast is sent by switchToImages, so the activity is told after every change
        // of view.
        Intent intent = new Intent("com.dordavio.quicksimplegallery.fixBottomToolbarVisibility");
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
    }

    /**
     * Restores the position that switchToFolders saved under this folder's path, so reopening a
     * folder returns to where it was left.
     */
    void fixScrollForImages(FolderAdapterItem aFolderAdapterItem){
        int iScrollPosition = ScrollPositionManager.getScrollPosition(aFolderAdapterItem.mFolderPath);
        fixScrollForImages(iScrollPosition);
    }

    @Override
    public String getCurrentFolder() {
        // Returns a path only in image mode with a folder open; in folder mode it is always null.
        if (mIsListOfImages)
            if (mListOfImagesView.mFolderShowingImagesAdapterItem != null)
                return mListOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath;
        return null;
    }

    /**
     * Unlike getCurrentFolder this ignores the mode and also tolerates the view not existing yet,
     * as before onCreateView, returning null in that case.
     */
    public String getFolderPathOfImages(){
        if (mListOfImagesView == null)
            return null;
        if (mListOfImagesView.mFolderShowingImagesAdapterItem == null)
            return null;
        return mListOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath;
    }

    public ListOfFoldersView getListOfFolders() {
        return mListOfFolders;
    }

    @Override
    public ListOfFoldersView getListOfFoldersView() {
        return mListOfFolders;
    }

    @Override
    public ArrayList<ImageAdapterItem> getListOfImages() {
        return mListOfImagesView.mItems;
    }

    @Override
    public ListOfImagesView getListOfImagesView() {
        return mListOfImagesView;
    }

    @Override
    public ArrayList<String> getSelectedImagesPaths() {
        // In image mode the selection is individual files; in folder mode it expands to the images
        // of the selected folders.
        if (mIsListOfImages) {
            return getListOfImagesView().getSelectedImagesPaths();
        }else{
            return getImagesPathsForSelectedFolders();
        }
    }

    @Override
    public void hideShowNoDataDueToFilterLayout(boolean aShow) {
        mNoImagesDueToFilterRelativeLayout.setVisibility( (aShow?View.VISIBLE:View.GONE));
    }

    @Override
    public void invalidateUI() {
        // Only the view currently on screen is redrawn.
        if (mIsListOfImages)
            mListOfImagesView.invalidate();
        else
            mListOfFolders.invalidate();
    }

    /**
     * Looks only at the first selected item: false when nothing is selected or when that item is
     * not a folder.
     */
    public boolean isFirstSelectedItemRecycleBin(){
        ArrayList<?> items = getSelectedItems();
        if (items.size() == 0)
            return false;
        if (items.get(0) instanceof FolderAdapterItem){
            FolderAdapterItem aFolderAdapterItem = (FolderAdapterItem) items.get(0);
            return aFolderAdapterItem.mIsRecycleBin;
        }
        return false;
    }

    /**
     * Returns true when back was consumed by leaving a folder's images; false lets the caller
     * apply its own back handling.
     */
    public boolean onBackPressed(){
        if (mIsListOfImages) {
            switchToFolders();
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.folders_fragment,container,false);
        // Pull-to-refresh is set up on the inflated layout before the views inside it are looked
        // up.
        setupPullToRefresh(layout);

        mListOfFolders = (ListOfFoldersView) layout.findViewById(R.id.listOfFoldersView);
        mNoImagesDueToFilterRelativeLayout = (RelativeLayout) layout.findViewById(R.id.noImagesDueToFilterRelativeLayout);

        // Needs mListOfFolders assigned just above, since it sets that view's title.
        setListOfFoldersTitle();

        MyViewForGrid aViewForGrid = new MyViewForGrid(getActivity(),0);
        mListOfFolders.addView(aViewForGrid);
        mListOfFolders.mUseTopAlbumCover = true;
        mListOfFolders.setPainter(CommonFunctions.getFoldersPainter(mListOfFolders,getActivity()));

        int iColor;
        // With THEME_BLACK_COLORFUL the colour comes from this tab's position; other themes use the
        // accent colour. The same choice is repeated for the images view.
        if (Globals.theme == ThemeManager.THEME_BLACK_COLORFUL){
            iColor = ThemeManager.getColorForColorfulTheme(getActivity(),mTabPosition);
        }else{
            iColor = ThemeManager.getAccentColor(getActivity());
        }

        mListOfFolders.setFastScrollerColor(iColor);

        mListOfImagesView = (ListOfImagesView) layout.findViewById(R.id.listOfImagesView);
        // This painter is built without a folder path; switchToImages replaces it with one built
        // for the chosen folder and the current view properties mode.
        mListOfImagesView.setViewType(6);
        mListOfImagesView.mUseTopAlbumCover = true;
        MyViewForGrid aViewForGridForImages = new MyViewForGrid(getActivity(),0);
        mListOfImagesView.addView(aViewForGridForImages);
        mListOfImagesView.setPainter(CommonFunctions.getImagesPainter(mListOfImagesView, 6,null,getActivity()));

        if (Globals.theme == ThemeManager.THEME_BLACK_COLORFUL){
            iColor = ThemeManager.getColorForColorfulTheme(getActivity(), mTabPosition);
        }else{
            iColor = ThemeManager.getAccentColor(getActivity());
        }
        mListOfImagesView.setFastScrollerColor(iColor);

        // Both scroll listeners pass the current vertical offset to the main activity so it can
        // enable or disable its swipe layout; inside other activities scrolling has no such
        // effect.
        mListOfFolders.setOnScrollChangedListener((l, t, oldl, oldt) -> {
            if (getActivity() instanceof MainFragmentActivity){
                ((MainFragmentActivity)getActivity()).enableDisableSwipeLayout(mListOfFolders.getScrollY());
            }
        });

        mListOfImagesView.setOnScrollChangedListener((l, t, oldl, oldt) -> {
            if (getActivity() instanceof MainFragmentActivity){
                ((MainFragmentActivity)getActivity()).enableDisableSwipeLayout(mListOfImagesView.getScrollY());
            }
        });

        // The clear-filter view is wired last, once both lists are configured.
        setupClearFilterTextView(layout);

        return layout;
    }

    public void onFoldersScanned(){
        // Reloads the folder list and the media of any open folder from the latest scan, then
        // refreshes views and lets the main activity update or end its selection mode.
        setFoldersViewItems(Globals.mFolderScannerData.mAllFolders);

        setImageViewItems();

        notifyChanges();
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity)getActivity()).updateActionModeTitle();
            ((MainFragmentActivity)getActivity()).checkIfNeedToDisableActionMode();
        }
    }

    @Override
    public void onFragmentActivated() {
        setTitle();
    }

    @Override
    public void onPause() {
        // Any failure while unregistering is printed and ignored so pausing continues.
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers first so updates sent after this point are not missed, then reloads because
        // scans may have finished while the fragment was paused.
        registerBroadcastReceivers();

        onFoldersScanned();
    }

    @Override
    public void processClickOnHomeArrow() {
        // In image mode the home arrow behaves like back, returning to folders; otherwise
        // BaseFragment handles it.
        if (mIsListOfImages){
            switchToFolders();
        }else{
            super.processClickOnHomeArrow();
        }
    }

    @Override
    public void processSingleTapUpOnFolder(FolderAdapterItem aItem) {
        if (aItem == null)
            return;

        // A locked folder opens only after the PIN or pattern dialog reports a correct entry;
        // cancelling leaves the folder grid as it is. Unlocked folders open at once.
        if (Globals.mLockedFolders.contains(aItem.mFolderPath)){
            PinPatternDialogFragment aPinPatternDialogFragment =
                    PinPatternDialogFragment.newInstance(2,
                            Globals.currentProtectionString,Globals.isUsingPin);
            aPinPatternDialogFragment.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
                @Override
                public void onPinPatternCorrect() {
                    switchToImages(aItem);
                }

                @Override
                public void onDialogCanceled() {

                }
            });
            aPinPatternDialogFragment.show(getActivity().getSupportFragmentManager(),"pinPatternDialog");
        }else{
            switchToImages(aItem);
        }
    }

    void setImageViewItems() {
        // Holds Globals.mItemsMutex while reading the scanner data and replacing mItems. When no
        // folder is open nothing changes and mItems keeps its previous list.
        synchronized (Globals.mItemsMutex) {
            if (mListOfImagesView.mFolderShowingImagesAdapterItem != null) {
                ArrayList<ImageAdapterItem> aList = Globals.mFolderScannerData.getImagesForFolder(mListOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath,
                        (mId == TabsNavigationManager.TAB_IMAGE_FOLDERS || mId == TabsNavigationManager.TAB_FOLDERS),
                        (mId == TabsNavigationManager.TAB_VIDEO_FOLDERS || mId == TabsNavigationManager.TAB_FOLDERS));
                // The media filter is applied here, so mItems and the count in the title reflect
                // the filtered list, not everything in the folder.
                mListOfImagesView.mItems = Globals.mMediaFilter.filterArrayListIfNeeded(aList);
            }
        }
    }

    public void setListOfFoldersTitle(){
        // Each recognised tab id sets its own title; any other id leaves the folder view's title
        // unset.
        if (mId == TabsNavigationManager.TAB_FOLDERS){
            mListOfFolders.setTitle(CommonFunctions.getString(R.string.topHero_folders));
        }
        if (mId == TabsNavigationManager.TAB_VIDEO_FOLDERS){
            mListOfFolders.setTitle(CommonFunctions.getString(R.string.general_videoFolders));
        }
        if (mId == TabsNavigationManager.TAB_IMAGE_FOLDERS){
            mListOfFolders.setTitle(CommonFunctions.getString(R.string.general_imageFolders));
        }
    }

    /**
     * Titles are only set inside MainFragmentActivity. In image mode the title is the folder title
     * plus the item count, e.g. "Camera (42)" for a folder with 42 filtered items.
     */
    void setTitle(){
        if (!(getActivity() instanceof MainFragmentActivity)){
            return;
        }

        if (mIsListOfImages){
            if (mListOfImagesView.mFolderShowingImagesAdapterItem != null) {
                String title = mListOfImagesView.mFolderShowingImagesAdapterItem.getTitle();
                ((MainFragmentActivity) getActivity()).setTitle(title + " (" + mListOfImagesView.mItems.size() + ")");
            }
        }else{
            ((MainFragmentActivity)getActivity()).setTitle(R.string.general_folders);
        }
    }

    public void switchToImages(FolderAdapterItem aFolderAdapterItem){
        if (aFolderAdapterItem == null)
            return;

        mListOfImagesView.getScrollY();
        // The mode and open folder must be set before setImageViewItems, which returns without
        // loading anything when no folder is set.
        mIsListOfImages = true;

        mListOfImagesView.mFolderShowingImagesAdapterItem = aFolderAdapterItem;

        setImageViewItems();

        // Scroll is restored after mItems is loaded, so the saved position applies to the new
        // content.
        fixScrollForImages(aFolderAdapterItem);

        // The painter is rebuilt for this folder's path and the current view properties mode,
        // replacing the one from onCreateView or from an earlier folder.
        mListOfImagesView.setPainter(CommonFunctions.getImagesPainter(mListOfImagesView,getViewPropertiesMode(),
                (mListOfImagesView.mFolderShowingImagesAdapterItem!=null?mListOfImagesView.mFolderShowingImagesAdapterItem.mFolderPath:null), getActivity()));

        mListOfImagesView.notifyChanges();

        // Visibility is swapped only after items, scroll and painter are ready, followed by the
        // same menu, title and broadcast steps as switchToFolders.
        mListOfImagesView.setVisibility(View.VISIBLE);
        mListOfFolders.setVisibility(View.GONE);
        requireActivity().invalidateOptionsMenu();
        setTitle();

        Intent intent = new Intent("com.dordavio.quicksimplegallery.fixBottomToolbarVisibility");
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
    }
}
