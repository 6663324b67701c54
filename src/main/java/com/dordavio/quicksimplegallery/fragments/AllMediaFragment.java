/*
 * Shows one flat list of scanned media for the tab in mId, in a ListOfImagesView. onResume
 * registers for local broadcasts and reloads at once. A scan or a lock change then rebuilds the
 * items through onFoldersScanned, while a loaded bitmap only repaints. setImageViewItems copies
 * the matching items out of the shared scanner data under Globals.mItemsMutex before applying the
 * media filter.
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
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.views.ListOfImagesView;
import com.dordavio.quicksimplegallery.views.MyViewForGrid;

import java.util.ArrayList;

/**
 * One list of the media of every scanned folder: all of it (TAB_ALL_MEDIA), photos only
 * (TAB_PHOTOS) or videos only (TAB_VIDEOS), as mId says. Locked folders and the recycle bin are
 * left out, and the media filter applies.
 */
public class AllMediaFragment extends BaseFragment {
    /**
     * Created in onCreateView; the other methods assume the view exists.
     */
    private ListOfImagesView mListOfImagesView = null;
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Shown when the filter hid every item, through hideShowNoDataDueToFilterLayout.
     */
    RelativeLayout mNoImagesDueToFilterRelativeLayout;

    /**
     * Without an id, mId keeps BaseFragment's default, so the list is treated as the all-media one
     * unless that default equals a photos or videos tab id.
     */
    public AllMediaFragment() {
        mIsListOfImages = true;
    }

    public AllMediaFragment(int aId) {
        super(aId);
        mIsListOfImages = true;
    }

    /**
     * Registered in onResume and unregistered in onPause, like the other tabs. onResume then
     * reloads, catching up on scans missed while paused.
     */
    private void registerBroadcastReceivers() {
        // All three actions arrive through LocalBroadcastManager, so only broadcasts from inside
        // the app reach this receiver.
        IntentFilter intentFilter = new IntentFilter("com.dordavio.quicksimplegallery.bitmapLoaded");
        intentFilter.addAction("com.dordavio.quicksimplegallery.foldersScanned");
        intentFilter.addAction("com.dordavio.quicksimplegallery.lockedFoldersChanged");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without an action there is nothing to tell which reaction is wanted.
                if (intent == null || intent.getAction() == null)
                    return;

                // A folder that gets locked or unlocked takes its media out of or into the list,
                // so that reloads like a scan does.
                if (intent.getAction().equals("com.dordavio.quicksimplegallery.bitmapLoaded"))
                    invalidateUI();
                else
                    onFoldersScanned();
            }
        };

        // A new receiver object is made at each onResume, and onPause removes the one held in
        // mBroadcastReceiver.
        LocalBroadcastManager.getInstance(Globals.mApplicationContext).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public ArrayList<ImageAdapterItem> getListOfImages() {
        // Returns the live list the view draws, not a copy; it is swapped for a new list at every
        // reload.
        return mListOfImagesView.mItems;
    }

    @Override
    public ListOfImagesView getListOfImagesView() {
        return mListOfImagesView;
    }

    /**
     * The list's view type: 5 for all media, 7 for photos, 8 for videos. It picks the list's
     * title and keys the stored view properties.
     */
    @Override
    public int getViewPropertiesMode() {
        if (mId == TabsNavigationManager.TAB_PHOTOS)
            return 7;
        if (mId == TabsNavigationManager.TAB_VIDEOS)
            return 8;
        return 5;
    }

    @Override
    public void hideShowNoDataDueToFilterLayout(boolean aShow) {
        // GONE rather than INVISIBLE, so the hidden layout takes no room.
        mNoImagesDueToFilterRelativeLayout.setVisibility(aShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void invalidateUI() {
        mListOfImagesView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain both listOfImagesView and noImagesDueToFilterRelativeLayout,
        // which are looked up by id below.
        View layout = inflater.inflate(R.layout.all_media_fragment, container, false);
        setupPullToRefresh(layout);

        mNoImagesDueToFilterRelativeLayout = layout.findViewById(R.id.noImagesDueToFilterRelativeLayout);

        mListOfImagesView = layout.findViewById(R.id.listOfImagesView);
        // The view type is set before the painter is built, with the same value for both.
        mListOfImagesView.setViewType(getViewPropertiesMode());
        mListOfImagesView.mUseTopAlbumCover = true;
        mListOfImagesView.addView(new MyViewForGrid(getActivity(), 0));
        mListOfImagesView.setPainter(CommonFunctions.getImagesPainter(mListOfImagesView, getViewPropertiesMode(), null, getActivity()));
        // With THEME_BLACK_COLORFUL the colour comes from this tab's position, as in the other tabs.
        mListOfImagesView.setFastScrollerColor(Globals.theme == ThemeManager.THEME_BLACK_COLORFUL ?
                ThemeManager.getColorForColorfulTheme(getActivity(), mTabPosition) : ThemeManager.getAccentColor(getActivity()));

        // The swipe-to-refresh gesture is switched by the list's scroll position, so it should
        // only act at the top.
        mListOfImagesView.setOnScrollChangedListener((l, t, oldl, oldt) -> {
            if (getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getActivity()).enableDisableSwipeLayout(mListOfImagesView.getScrollY());
            }
        });

        setupClearFilterTextView(layout);

        return layout;
    }

    /**
     * Reloads the list from the scanner data. The action mode is refreshed afterwards because
     * selected items may no longer exist.
     */
    public void onFoldersScanned() {
        // Replaces the items first so that the notifications and the action-mode checks below see
        // the new list.
        setImageViewItems();

        notifyChanges();
        if (getActivity() instanceof MainFragmentActivity) {
            ((MainFragmentActivity) getActivity()).updateActionModeTitle();
            ((MainFragmentActivity) getActivity()).checkIfNeedToDisableActionMode();
        }
    }

    @Override
    public void onFragmentActivated() {
        setTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Any failure to unregister is only logged, so pausing never stops on it.
            LocalBroadcastManager.getInstance(Globals.mApplicationContext).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceivers();

        // Reloading here makes the list current after the broadcasts missed while paused.
        onFoldersScanned();
    }

    void setImageViewItems() {
        // Scanner data is read under Globals.mItemsMutex, as FoldersFragment does.
        synchronized (Globals.mItemsMutex) {
            // A fresh list is built, so the scanner's own list is never changed here.
            ArrayList<ImageAdapterItem> items = new ArrayList<>();
            for (ImageAdapterItem item : Globals.mFolderScannerData.getAllImages(true)) {
                // Videos are kept unless this is the photos tab, and other media unless this is
                // the videos tab. For example, a video on TAB_PHOTOS is dropped, while on
                // TAB_ALL_MEDIA everything passes.
                if (item.isVideo == 1 ? mId != TabsNavigationManager.TAB_PHOTOS : mId != TabsNavigationManager.TAB_VIDEOS)
                    items.add(item);
            }
            // The filter runs inside the lock, on the list built here.
            mListOfImagesView.mItems = Globals.mMediaFilter.filterArrayListIfNeeded(items);
        }
    }

    /**
     * Only acts when hosted by MainFragmentActivity: the title is the tab's name.
     */
    void setTitle() {
        if (!(getActivity() instanceof MainFragmentActivity))
            return;

        if (mId == TabsNavigationManager.TAB_PHOTOS)
            getActivity().setTitle(R.string.tabs_photos);
        else if (mId == TabsNavigationManager.TAB_VIDEOS)
            getActivity().setTitle(R.string.tabs_videos);
        else
            getActivity().setTitle(R.string.tabs_allMedia);
    }
}
