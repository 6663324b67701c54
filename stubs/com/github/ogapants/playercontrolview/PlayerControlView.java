/*
 * Stand-in for the PlayerControlView library's PlayerControlView: a bar with a play/pause button,
 * the position, a seek bar and the duration. A video view drives it through the MediaController
 * that getMediaControllerWrapper returns (setMediaPlayer, setAnchorView, show, hide, isShowing,
 * setEnabled):
 * the bar adds itself to the bottom of the anchor, and its buttons and seek bar drive the
 * MediaPlayerControl the video view hands it. Shown, it hides itself after a few seconds unless
 * setAlwaysShow(true).
 */
package com.github.ogapants.playercontrolview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds its bar in code and hands out a MediaController subclass that routes setMediaPlayer,
 * setAnchorView, show, hide, isShowing and setEnabled to this view, so a video view drives the bar
 * as its controller. show and hide keep mShowing and start or stop mProgressRunnable, which
 * refreshes the seek bar and times every half second while shown. mHideRunnable hides the bar once
 * each show's timeout passes, unless setAlwaysShow(true) is set; a seek drag cancels it. Seek bar
 * progress runs from 0 to SEEK_BAR_MAX and maps to milliseconds through the player's duration:
 * progress 250 of a 90,000 ms video seeks to 22,500 ms.
 */
public class PlayerControlView extends FrameLayout {
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int SEEK_BAR_MAX = 1000;

    public interface OnVisibilityChangedListener {
        void onShown(PlayerControlView view);

        void onHidden(PlayerControlView view);
    }

    private final MediaController mMediaControllerWrapper;
    private final ImageButton mPausePlayButton;
    private final TextView mPositionTextView;
    private final TextView mDurationTextView;
    private final SeekBar mSeekBar;
    private MediaController.MediaPlayerControl mPlayer;
    private OnVisibilityChangedListener mOnVisibilityChangedListener;
    private boolean mAlwaysShow;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mHideRunnable = this::hide;
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mShowing) {
                postDelayed(this, 500);
            }
        }
    };

    public PlayerControlView(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        setVisibility(GONE);

        mPausePlayButton = new ImageButton(context);
        mPausePlayButton.setBackgroundColor(Color.TRANSPARENT);
        mPausePlayButton.setOnClickListener(v -> {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updatePausePlayImage();
            show(DEFAULT_TIMEOUT);
        });

        mPositionTextView = new TextView(context);
        mDurationTextView = new TextView(context);
        for (TextView textView : new TextView[] {mPositionTextView, mDurationTextView}) {
            textView.setTextColor(Color.WHITE);
            textView.setPadding(8, 0, 8, 0);
        }

        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(SEEK_BAR_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int position = (int) ((long) mPlayer.getDuration() * progress / SEEK_BAR_MAX);
                    mPlayer.seekTo(position);
                    mPositionTextView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show(DEFAULT_TIMEOUT);
            }
        });

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(mPausePlayButton);
        bar.addView(mPositionTextView);
        bar.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mDurationTextView);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMediaControllerWrapper = new MediaController(context, null) {
            @Override
            public void setMediaPlayer(MediaPlayerControl player) {
                mPlayer = player;
                updatePausePlayImage();
            }

            @Override
            public void setAnchorView(View view) {
                attachTo(view);
            }

            @Override
            public void show(int timeout) {
                PlayerControlView.this.show(timeout);
            }

            @Override
            public void hide() {
                PlayerControlView.this.hide();
            }

            @Override
            public boolean isShowing() {
                return mShowing;
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                mPausePlayButton.setEnabled(enabled);
                mSeekBar.setEnabled(enabled);
            }
        };
    }

    /** The controller to give a video view: it hands over the player and shows and hides this bar. */
    public MediaController getMediaControllerWrapper() {
        return mMediaControllerWrapper;
    }

    public void setAlwaysShow(boolean alwaysShow) {
        mAlwaysShow = alwaysShow;
        if (alwaysShow) {
            removeCallbacks(mHideRunnable);
        }
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        mOnVisibilityChangedListener = listener;
    }

    public void updatePausePlayImage() {
        mPausePlayButton.setImageResource(mPlayer != null && mPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Adds this bar along the bottom of the anchor, or of its parent when the anchor holds no views. */
    private void attachTo(View anchor) {
        ViewGroup parent = anchor instanceof ViewGroup ? (ViewGroup) anchor : (ViewGroup) anchor.getParent();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            parent.addView(this, params);
        } else {
            parent.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    private void show(int timeout) {
        removeCallbacks(mHideRunnable);
        if (!mShowing) {
            mShowing = true;
            setVisibility(VISIBLE);
            updatePausePlayImage();
            post(mProgressRunnable);
            if (mOnVisibilityChangedListener != null) {
                mOnVisibilityChangedListener.onShown(this);
            }
        }
        if (!mAlwaysShow && timeout > 0) {
            postDelayed(mHideRunnable, timeout);
        }
    }

    private void hide() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        removeCallbacks(mHideRunnable);
        removeCallbacks(mProgressRunnable);
        setVisibility(GONE);
        if (mOnVisibilityChangedListener != null) {
            mOnVisibilityChangedListener.onHidden(this);
        }
    }

    private void updateProgress() {
        if (mPlayer == null || mDragging) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) position * SEEK_BAR_MAX / duration));
        }
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEK_BAR_MAX / 100);
        mPositionTextView.setText(formatTime(position));
        mDurationTextView.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
