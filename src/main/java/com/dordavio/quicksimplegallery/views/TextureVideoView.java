/*
 * Both setVideoPath and the surface-available callback call openVideo, which builds a player only
 * once a path and a surface both exist, so the two calls may come in either order. Preparing is
 * asynchronous: start and pause record a target state, and the prepared listener then sizes the
 * picture, enables the controller and applies a pending start. The MediaController calls back into
 * the playback methods, which act only while the player is prepared, playing, paused or completed.
 * Losing the surface releases the player, and a new surface reopens the same path.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.setPermissions.FolderPermissionsHelper;

import java.io.IOException;

/**
 * Plays one video with a MediaPlayer on this TextureView, fitted to the view with its aspect ratio
 * kept. Like VideoView, it is the player a MediaController drives. start() before the video is
 * prepared starts it once it is. The player is released when the surface goes away.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    /**
     * mCurrentState holds the stage the player is actually in; mTargetState holds the one last
     * asked for by start, pause, completion or an error.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private String mPath;
    private MediaPlayer mMediaPlayer = null;
    private Surface mSurface = null;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Last percentage the buffering listener reported; 0 until the first report.
     */
    private int mBufferPercentage = 0;
    private boolean mShouldRequestAudioFocus = true;
    private MediaController mMediaController;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public int getCurrentPosition() {
        // Before preparation, and after an error, the position reads as 0.
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * In milliseconds, or -1 before the video is prepared.
     */
    @Override
    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        // The player is released first so it no longer draws into the surface when that is
        // released; returning true lets the TextureView release the SurfaceTexture itself. With
        // mSurface null, openVideo does nothing until a new texture arrives.
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // The view's size changed, so the scale is worked out again for the new size.
        fitVideoToView();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void pause() {
        // Only a prepared player that is playing is paused, but the target is set regardless, so a
        // pause while preparing cancels an earlier start request.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void seekTo(int position) {
        // Seeks made before preparation are dropped, not kept for later.
        if (isInPlaybackState())
            mMediaPlayer.seekTo(position);
    }

    /**
     * Hands this view to the controller as its player, anchored to this view's parent.
     */
    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
        mMediaController.setMediaPlayer(this);
        // The parent if it is a View, otherwise this view itself.
        mMediaController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
        // Stays disabled until the prepared listener enables it if the video is not ready yet.
        mMediaController.setEnabled(isInPlaybackState());
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setShouldRequestAudioFocus(boolean shouldRequestAudioFocus) {
        mShouldRequestAudioFocus = shouldRequestAudioFocus;
    }

    /**
     * A file path or a content URI of a granted SAF folder. Preparing starts as soon as the view's
     * surface exists.
     */
    public void setVideoPath(String path) {
        mPath = path;
        // Without a surface this returns at once and onSurfaceTextureAvailable opens the path
        // later; with a surface, any current player is replaced.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void showMediaController() {
        if (mMediaController != null)
            mMediaController.show();
    }

    @Override
    public void start() {
        // Before preparation only mTargetState changes; the prepared listener calls start again.
        if (isInPlaybackState()) {
            if (mShouldRequestAudioFocus)
                ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE))
                        .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * Scales the picture, which TextureView stretches over the whole view, back to the video's
     * aspect ratio and centres it.
     */
    private void fitVideoToView() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Sizes are 0 before the first video size arrives or before layout; returning here also
        // avoids dividing by zero.
        if (mVideoWidth == 0 || mVideoHeight == 0 || viewWidth == 0 || viewHeight == 0)
            return;

        // Example: view 1080x1920, video 1920x1080: scale = min(0.5625, 1.78) = 0.5625, so the x
        // factor is 1920*0.5625/1080 = 1.0 and the y factor 1080*0.5625/1920 ≈ 0.316, giving a
        // 1080x607 picture centred vertically.
        float scale = Math.min((float) viewWidth / mVideoWidth, (float) viewHeight / mVideoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(mVideoWidth * scale / viewWidth, mVideoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        setTransform(matrix);
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (mPath == null || mSurface == null)
            return;

        // Any earlier player is released, so at most one exists at a time.
        release();

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(player -> {
            mCurrentState = STATE_PREPARED;
            mVideoWidth = player.getVideoWidth();
            mVideoHeight = player.getVideoHeight();
            fitVideoToView();
            if (mMediaController != null)
                mMediaController.setEnabled(true);
            // Honours a start() made while the video was preparing.
            if (mTargetState == STATE_PLAYING)
                start();
        });
        mMediaPlayer.setOnVideoSizeChangedListener((player, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            fitVideoToView();
        });
        mMediaPlayer.setOnCompletionListener(player -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target is moved off PLAYING, so reopening after the surface returns does not
            // play the video again by itself.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(player);
        });
        mMediaPlayer.setOnErrorListener((player, what, extra) -> {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mMediaPlayer.setOnBufferingUpdateListener((player, percent) -> mBufferPercentage = percent);

        try {
            // Strings that CommonFunctions.isFromCustomUri accepts are parsed as URIs and passed
            // through FolderPermissionsHelper with the context; all other strings go to
            // setDataSource as file paths.
            if (CommonFunctions.isFromCustomUri(mPath))
                mMediaPlayer.setDataSource(getContext(), FolderPermissionsHelper.getUriWithPermissionForUri(Uri.parse(mPath)));
            else
                mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.prepareAsync();
            // Stays PREPARING until the prepared listener moves it on.
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            // Any failure while setting the source leaves the view in ERROR, so the playback
            // controls do nothing until the next openVideo.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
        }
    }

    private void release() {
        if (mMediaPlayer == null)
            return;

        mMediaPlayer.release();
        mMediaPlayer = null;
        // IDLE makes isInPlaybackState false; mTargetState is kept, so a reopened video still
        // honours the last start or pause.
        mCurrentState = STATE_IDLE;
        // Matches start(), which requests focus under the same flag.
        if (mShouldRequestAudioFocus)
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
    }
}
