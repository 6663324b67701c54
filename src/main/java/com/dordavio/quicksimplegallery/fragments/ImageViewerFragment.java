/*
 * Shows one gallery item in the full-screen viewer: an image in a MyImageView, or a video in a
 * TextureVideoView with a PlayerControlView, with an overlay panel of item details. The item is
 * passed to the constructor, copied into a ViewModel only once, and onActivityCreated then calls
 * init to bind views, attach the host activity's image managers, request the bitmap and fill the
 * panel. notifyCentered and notifyNotCentered switch the page between active and idle: GIF
 * animation, delayed video playback and tile loading on one side, pausing and rotation reset on
 * the other. A local "refillInfoPanel" broadcast rebuilds the panel, and several public methods
 * return early while mImageView is still null before init.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ogapants.playercontrolview.PlayerControlView;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.ViewImageActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MetadataInformation;
import com.dordavio.quicksimplegallery.classes.TileReader;
import com.dordavio.quicksimplegallery.infoPanel.InfoPanelItem;
import com.dordavio.quicksimplegallery.infoPanel.InfoPanelManager;
import com.dordavio.quicksimplegallery.viewModels.ViewImageViewModel;
import com.dordavio.quicksimplegallery.views.MyImageView;
import com.dordavio.quicksimplegallery.views.TextureVideoView;

import java.io.File;

public class ImageViewerFragment extends Fragment {

    /**
     * Carries the 700 ms delayed video start, and notifyNotCentered removes every callback still
     * pending on it.
     */
    Handler mHandler = new Handler();
    View mLayout;
    public MyImageView mImageView;
    TextureVideoView mVideoView;
    PlayerControlView mPlayerControlView;
    LinearLayout mInfoPanelLinearLayout;

    /**
     * With this constructor mInitImageItem and mTileReader stay null, so the item can only come
     * from a ViewModel that already holds one.
     */
    public ImageViewerFragment() {

    }

    ViewImageViewModel mViewModel;
    ImageAdapterItem mInitImageItem;
    TileReader mTileReader;

    /**
     * The item is used only the first time onActivityCreated runs for this fragment's ViewModel,
     * and the tile reader is handed to the image view in init.
     */
    public ImageViewerFragment(ImageAdapterItem imageItem, TileReader tileReader) {
        mInitImageItem = imageItem;
        mTileReader = tileReader;
    }


    /**
     * Registered from onCreateView and unregistered in onDestroyView, so each view lifetime has
     * its own receiver.
     */
    private void registerBroadcastReceivers() {
        // listener for requests to refill the info panel
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dordavio.quicksimplegallery.refillInfoPanel");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null) {
                    return;
                }


                // A refill resets InfoPanelManager, recomputes the panel's bottom margin and then
                // rebuilds its text views.
                switch (intent.getAction()) {
                    case "com.dordavio.quicksimplegallery.refillInfoPanel":
                        InfoPanelManager.reset();
                        fixInfoPanelOffset();
                        fillInfoPanel();
                        break;
                }

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, intentFilter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        registerBroadcastReceivers();

        return mLayout;
    }

    /**
     * With no image view yet, paging is always allowed; otherwise the image view decides from the
     * touch event.
     */
    public boolean allowPaging(MotionEvent event) {
        if (mImageView == null) {
            return true;
        }

        return mImageView.allowPaging(event);
    }


    public void invalidate() {
        if (mImageView == null) {
            return;
        }

        mImageView.invalidate();
    }

    public void setDefaultZoom() {
        if (mImageView == null) {
            return;
        }

        mImageView.setDefaultImageZoomMatrix(true);
    }

    public void initializeTileManager(boolean force) {
        if (mImageView == null) {
            return;
        }

        mImageView.initializeTileManager(force);
    }

    /**
     * Visibility is set on the calling thread. A background thread loads dimensions, file size and
     * metadata once per item, with infoPanelDataLoaded marking it done. It then posts to the UI
     * thread to add one white, shadowed TextView per visible InfoPanelItem, in the order of
     * InfoPanelManager.mItems.
     */
    public void fillInfoPanel() {
        if (!Globals.showInfoPanel) {
            mInfoPanelLinearLayout.setVisibility(View.GONE);
            return;
        }

        mInfoPanelLinearLayout.setVisibility(View.VISIBLE);
        mInfoPanelLinearLayout.removeAllViews();

        new Thread(() -> {
            if (mImageView == null || mImageView.mImageItem == null) {
                return;
            }

            if (!mImageView.mImageItem.infoPanelDataLoaded) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;

                // Decodes only the image bounds, to get width and height without loading pixels.
                BitmapFactory.decodeFile(mImageView.mImageItem.imagePath, opt);
                mImageView.mImageItem.width = opt.outWidth;
                mImageView.mImageItem.height = opt.outHeight;
                mImageView.mImageItem.size = (new File(mImageView.mImageItem.imagePath).length());

                MetadataInformation metadataInformation = new MetadataInformation();
                CommonFunctions.readMetadata(mImageView.mImageItem.imagePath, metadataInformation);
                mImageView.mImageItem.metadataInformation = metadataInformation;
                mImageView.mImageItem.infoPanelDataLoaded = true;
            }

            // If the fragment has been detached by the time the thread finishes, getActivity() is
            // null, and the resulting exception is caught and printed instead of updating the
            // panel.
            try {
                Activity activity = getActivity();
                getActivity().runOnUiThread(() -> {
                    // The views are cleared again on the UI thread, so when two fills overlap,
                    // each rebuild starts from an empty panel.
                    mInfoPanelLinearLayout.removeAllViews();

                    for (InfoPanelItem item : InfoPanelManager.mItems) {
                        if (!item.isVisible) {
                            continue;
                        }

                        String text = getTextForInfoPanel(item);
                        TextView textView = new TextView(activity);
                        textView.setTextColor(Color.WHITE);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        textView.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(params);
                        textView.setText(text);
                        mInfoPanelLinearLayout.addView(textView);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Picks the text by item id, and unknown ids give "". Date (3) falls through to rating (5)
     * when lastModificationDate is 0. For example, with no date and rating 4 the date slot shows
     * "4", and with rating 0 it shows "".
     */
    String getTextForInfoPanel(InfoPanelItem item) {
        String ret = "";
        if (mImageView == null || mImageView.mImageItem == null) {
            return ret;
        }

        ImageAdapterItem imageItem = mImageView.mImageItem;

        switch (item.id) {
            case 1: // name
                ret = imageItem.imageName;
                break;
            case 2: // path
                ret = imageItem.imagePath;
                break;
            case 3: // date
                if (imageItem.lastModificationDate != 0) {
                    ret = CommonFunctions.getFormattedDate(imageItem.lastModificationDate);
                    break;
                }
                // without a date, the rating is shown instead
            case 5: // rating
                if (imageItem.metadataInformation != null && imageItem.metadataInformation.rating > 0) {
                    ret = Integer.toString(imageItem.metadataInformation.rating);
                }
                break;
            case 4: // size
                ret = CommonFunctions.getMediaSizeString(mImageView.mImageItem.size, mImageView.mImageItem.width, mImageView.mImageItem.height, null, null, false);
                break;
            case 6: // title
                ret = imageItem.metadataInformation.getTitle();
                break;
        }

        return ret;
    }

    /**
     * Returns null until onActivityCreated has created the ViewModel.
     */
    public ImageAdapterItem getImageItem() {
        if (mViewModel == null) {
            return null;
        }

        return mViewModel.mImageItem;
    }

    public void fitImage() {
        if (mImageView == null) {
            return;
        }

        mImageView.setImageFitMatrix(true);
    }

    BroadcastReceiver mBroadcastReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the GIF thread and drops the receiver registered in onCreateView; any failure to
        // unregister is only printed.
        mImageView.killGifAnimationThread();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the ViewModel holds an item.
     */
    public void notifyCentered() {
        if (mViewModel == null) {
            return;
        }

        if (mViewModel.mImageItem == null) {
            return;
        }

        if (mImageView != null) {
            mImageView.playGif();
        }

        // videos are resumed or prepared after a short delay
        if (mViewModel.mImageItem.isVideo == 1) {
            // After 700 ms, a video that was paused earlier is resumed with the image hidden.
            // Otherwise the path is loaded for the first time and the controls are lifted above
            // the bottom toolbar. The video then starts if auto-start is on, and the controller is
            // shown only while the action bar is visible.
            mHandler.postDelayed(() -> {
                if (mVideoView.isPaused()) {
                    mImageView.setVisibility(View.INVISIBLE);
                    mVideoView.start();
                    mPlayerControlView.updatePausePlayImage();
                } else {
                    mVideoView.setVideoPath(mViewModel.mImageItem.imagePath);
                    RelativeLayout.LayoutParams mcParams = (RelativeLayout.LayoutParams) mPlayerControlView.getLayoutParams();

                    ViewImageActivity activity = (ViewImageActivity)getActivity();
                    if (activity != null && mcParams != null) {
                        mcParams.setMargins(0, 0, 0, activity.getBottomToolbarOffset());
                        mPlayerControlView.setLayoutParams(mcParams);

                        if (Globals.autoStartVideosInImageViewer) {
                            startVideo();
                        }

                        if (activity.mActionBarVisible) {
                            mVideoView.showMediaController();
                        }
                    }
                }
            }, 700);
        }

        // Passes false, so the tile manager is not rebuilt by force when it is already set up.
        if (mImageView != null) {
            mImageView.initializeTileManager(false);
        }

        invalidate();

        setFavoriteIcon();
    }

    /**
     * Hides the still image so the video surface underneath is visible, and does nothing for
     * non-video items.
     */
    public void startVideo() {
        if (mViewModel.mImageItem.isVideo != 1) {
            return;
        }

        mImageView.setVisibility(View.INVISIBLE);
        mVideoView.start();
    }

    public void pauseVideo() {
        if (mVideoView == null) {
            return;
        }

        if (mViewModel == null || mViewModel.mImageItem == null) {
            return;
        }

        if (mViewModel.mImageItem.isVideo == 1) {
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    }

    /**
     * Removing pending callbacks cancels a delayed start, so a video that leaves the centre within
     * 700 ms does not begin playing afterwards.
     */
    public void notifyNotCentered() {
        mHandler.removeCallbacksAndMessages(null);

        if (Globals.mAnimateGifOnlyInCenteredImage && mImageView != null) {
            mImageView.killGifAnimationThread();
        }

        // Restore the original rotation and zoom when rotations are not kept
        if (mImageView != null && mImageView.mImageItem != null && !Globals.keepRotationInImageViewer && !Globals.useBestFit) {
            mImageView.mImageItem.rotationInImageViewer = mImageView.mImageItem.originalOrientation;
            mImageView.setDefaultImageZoomMatrix(true);
            mImageView.invalidate();
        }

        pauseVideo();
    }

    public void setFavoriteIcon() {
        ViewImageActivity activity = getViewImageActivity();
        if (activity != null) {
            activity.setFavoriteIcon();
        }
    }

    /**
     * Returns null when the fragment is detached or hosted by any other activity type.
     */
    ViewImageActivity getViewImageActivity() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ViewImageActivity)) {
            return null;
        }

        return (ViewImageActivity) activity;
    }

    /**
     * The side margins are 20 raw pixels, and the bottom margin comes from the activity so the
     * panel sits above its bars. Nothing changes while detached.
     */
    public void fixInfoPanelOffset() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInfoPanelLinearLayout.getLayoutParams();
        ViewImageActivity activity = (ViewImageActivity) getActivity();

        if (activity == null) {
            return;
        }

        params.setMargins(20, 0, 20, activity.getOffsetForInfoPanel());
        mInfoPanelLinearLayout.setLayoutParams(params);
    }

    /**
     * Asks the image manager for a load only when it has no cached bitmap for the path, then
     * redraws the image view if it exists.
     */
    public void setBitmap() {
        if (mViewModel.mImageItem == null) {
            return;
        }

        ViewImageActivity viewImageActivity = getViewImageActivity();

        if (viewImageActivity != null && viewImageActivity.mImageManager.getCachedBitmap(mViewModel.mImageItem.imagePath) == null) {
            viewImageActivity.mImageManager.getBitmapIfNeeded(mViewModel.mImageItem);
        }

        if (mImageView != null) {
            mImageView.invalidate();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ViewModel is scoped to this fragment, and isFirstTime lets the constructor's item be
        // copied in only once, so a re-created fragment keeps the item the ViewModel already
        // holds.
        mViewModel = ViewModelProviders.of(this).get(ViewImageViewModel.class);

        if (mViewModel.isFirstTime) {
            mViewModel.isFirstTime = false;
            mViewModel.mImageItem = mInitImageItem;
        }

        ImageAdapterItem item = mViewModel.mImageItem;
        Activity activity = getActivity();

        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment pauses.
        pauseVideo();
    }

    /**
     * Run from onActivityCreated, after onCreateView has inflated mLayout. The item, tile reader
     * and managers are given to the image view before setBitmap asks for a load.
     * mPlayerControlView is created only for video items.
     */
    public void init() {

        mImageView = mLayout.findViewById(R.id.imageView);

        mVideoView = mLayout.findViewById(R.id.videoView);
        // Playback does not request audio focus.
        mVideoView.setShouldRequestAudioFocus(false);

        mInfoPanelLinearLayout = mLayout.findViewById(R.id.infoPanelLinearLayout);

        mImageView.setImageAdapterItem(mViewModel.mImageItem);
        mImageView.setTileReader(mTileReader);

        ViewImageActivity viewImageActivity = getViewImageActivity();
        if (viewImageActivity != null) {
            mImageView.setImageManager(viewImageActivity.mImageManager);
            mImageView.setBlurredImageManager(viewImageActivity.mBlurredImageManager);
        }

        setBitmap();

        // When GIFs may animate on every page they start here; otherwise notifyCentered starts
        // them.
        if (!Globals.mAnimateGifOnlyInCenteredImage) {
            mImageView.playGif();
        }

        if (mViewModel.mImageItem != null && mViewModel.mImageItem.isVideo == 1) {

            mPlayerControlView = new PlayerControlView(getActivity());
            mVideoView.setMediaController(mPlayerControlView.getMediaControllerWrapper());
            // Outside a slideshow, a finished video restarts if looping is enabled. In a slideshow
            // with full-video play on, a "videoPlayFinished" local broadcast reports the end
            // instead.
            mVideoView.setOnCompletionListener(player -> {

                ViewImageActivity activity = getViewImageActivity();
                if (!(activity != null ? activity.mIsSlideshow : false)) {
                    if (Globals.loopVideosInImageViewer) {
                        mVideoView.start();
                    }
                } else {
                    if (Globals.playFullVideoInSlideshow) {
                        Intent refreshIntent = new Intent("com.dordavio.quicksimplegallery.videoPlayFinished");
                        LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(refreshIntent);
                    }
                }

            });

            mPlayerControlView.setAlwaysShow(true);

            // Keeps the action bar in step with the controls: it hides when they hide and shows
            // when they appear.
            mPlayerControlView.setOnVisibilityChangedListener(new PlayerControlView.OnVisibilityChangedListener() {
                @Override
                public void onHidden(PlayerControlView view) {
                    ViewImageActivity activity = getViewImageActivity();
                    if (activity != null && activity.mActionBarVisible) {
                        activity.hideActionBar();
                    }
                }

                @Override
                public void onShown(PlayerControlView view) {
                    ViewImageActivity activity = getViewImageActivity();
                    if (activity != null && !activity.mActionBarVisible) {
                        activity.showActionBar();
                    }
                }
            });
        }

        // The margin is set before filling so the panel is placed correctly when its text views
        // appear.
        fixInfoPanelOffset();
        fillInfoPanel();
    }
}
