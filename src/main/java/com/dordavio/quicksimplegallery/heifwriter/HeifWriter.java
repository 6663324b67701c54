/*
 * Drives a MediaCodec encoder that feeds a MediaMuxer. The constructor picks and configures the
 * encoder and opens the muxer, and start starts the encoder. Each addBitmap converts the bitmap to
 * YUV, queues it with a timestamp from mNumFrames and drains ready output; stop queues end of
 * stream and drains until it arrives. drainEncoder adds the muxer's only track and starts it on
 * the first output format change, so sample writing always follows that step.
 */
package com.dordavio.quicksimplegallery.heifwriter;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Writes bitmaps as a HEIF file: the platform's HEIC image encoder, or else its HEVC encoder,
 * compresses each bitmap as one frame, and MediaMuxer stores the frames as HEIF images. Use:
 * Builder(...).build(), start(), addBitmap() per image, stop(), close(). Needs Android 9 (API 28)
 * and an encoder that takes the image's size in one frame.
 */
public class HeifWriter implements AutoCloseable {
    /**
     * Frames are given as Bitmaps through addBitmap. The only input mode offered.
     */
    public static final int INPUT_MODE_BITMAP = 2;

    /**
     * Each dequeue call waits at most 10,000 µs, that is 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * About 1/30 s, matching KEY_FRAME_RATE 30. Frame n is stamped n * 33333 µs, so the third
     * frame (n = 2) is at 66666 µs.
     */
    private static final long FRAME_DURATION_US = 33333;

    private final int mWidth;
    private final int mHeight;
    private final MediaCodec mEncoder;
    private final MediaMuxer mMuxer;
    /**
     * Reused for every output buffer: dequeueOutputBuffer fills it and writeSampleData reads it.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the output format change adds the track.
     */
    private int mTrackIndex = -1;
    /**
     * Frames queued so far; gives each frame's timestamp and the end-of-stream timestamp.
     */
    private int mNumFrames = 0;
    /**
     * Makes a second close do nothing.
     */
    private boolean mReleased = false;

    private HeifWriter(Builder builder) throws IOException {
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;

        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String encoderName = null;
        String mime = null;
        // HEIC is tried first. The first type with an encoder for this exact size is used, and
        // mime keeps it for the format below.
        for (String candidate : new String[]{MediaFormat.MIMETYPE_IMAGE_ANDROID_HEIC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            encoderName = codecList.findEncoderForFormat(MediaFormat.createVideoFormat(candidate, mWidth, mHeight));
            if (encoderName != null) {
                mime = candidate;
                break;
            }
        }
        if (encoderName == null)
            throw new IOException("No HEIC or HEVC encoder for " + mWidth + "x" + mHeight);

        MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
        // Flexible YUV 4:2:0 lets fillYuvImage write through the planes of getInputImage, whatever
        // the encoder's layout.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Every frame is a key frame, so each one decodes as a still image on its own.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

        mEncoder = MediaCodec.createByCodecName(encoderName);
        MediaCodecInfo.CodecCapabilities capabilities = mEncoder.getCodecInfo().getCapabilitiesForType(mime);
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
        if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            // The quality is forced into the encoder's range, e.g. 120 becomes 100 when the range
            // is 0 to 100.
            format.setInteger(MediaFormat.KEY_QUALITY, encoderCapabilities.getQualityRange().clamp(builder.mQuality));
        } else {
            // Without constant quality, the bit rate follows the quality: up to 4 bits per pixel
            // per frame at 30 frames a second, within what the encoder takes.
            long bitRate = Math.max(1L, (long) mWidth * mHeight * 4 * 30 * builder.mQuality / 100);
            // Values past Integer.MAX_VALUE, e.g. 8000 x 8000 at quality 100 (7,680,000,000), are
            // capped before the clamp to the encoder's range.
            format.setInteger(MediaFormat.KEY_BIT_RATE, capabilities.getVideoCapabilities().getBitrateRange().clamp((int) Math.min(Integer.MAX_VALUE, bitRate)));
        }

        try {
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMuxer = new MediaMuxer(builder.mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_HEIF);
        } catch (IOException | RuntimeException e) {
            // On a failure here the encoder is released and the error rethrown. No HeifWriter
            // exists then, so close cannot do it.
            mEncoder.release();
            throw e;
        }
    }

    /**
     * The bitmap is scaled to the size given to the Builder when it differs.
     */
    public void addBitmap(Bitmap bitmap) {
        // Scaling goes to the exact size, so a different aspect ratio is stretched, e.g. 400 x 300
        // into 200 x 200.
        if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight)
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);

        // May loop until the encoder frees an input buffer.
        int index = dequeueInputBuffer();
        fillYuvImage(mEncoder.getInputImage(index), bitmap);
        // The size is the nominal 4:2:0 frame, e.g. 640 x 480 gives 460,800 bytes.
        mEncoder.queueInputBuffer(index, 0, mWidth * mHeight * 3 / 2, mNumFrames * FRAME_DURATION_US, 0);
        mNumFrames++;

        // Passes on whatever output is already ready without waiting for end of stream.
        drainEncoder(false, 0);
    }

    /**
     * Releases the encoder and the muxer. The file is complete only if stop returned first.
     */
    @Override
    public void close() {
        if (mReleased)
            return;
        mReleased = true;

        mEncoder.release();
        mMuxer.release();
    }

    public void start() {
        // Must follow build and come before addBitmap or stop, which dequeue buffers from the
        // started codec.
        mEncoder.start();
    }

    /**
     * Waits until the encoder has passed on every frame and finishes the file. timeoutMs 0 waits
     * as long as it takes.
     */
    public void stop(int timeoutMs) throws Exception {
        int index = dequeueInputBuffer();
        // The end-of-stream buffer is empty and stamped just after the last frame.
        mEncoder.queueInputBuffer(index, 0, 0, mNumFrames * FRAME_DURATION_US, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        if (!drainEncoder(true, timeoutMs))
            throw new TimeoutException("HEIF encoding took longer than " + timeoutMs + " ms");

        // The encoder stops first; stopping the muxer then finishes the file.
        mEncoder.stop();
        mMuxer.stop();
    }

    private int dequeueInputBuffer() {
        int index;
        // While no input buffer is free, ready output is moved on so the encoder keeps working.
        while ((index = mEncoder.dequeueInputBuffer(TIMEOUT_US)) < 0)
            drainEncoder(false, 0);
        return index;
    }

    /**
     * Moves encoded frames to the muxer. Without endOfStream it returns once the encoder has
     * nothing ready; with it, it returns true at the end of the stream, or false when timeoutMs
     * (if not 0) has passed.
     */
    private boolean drainEncoder(boolean endOfStream, int timeoutMs) {
        // Used only when timeoutMs is above 0.
        long deadline = System.currentTimeMillis() + timeoutMs;

        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);

            // Other negative codes match no branch, and the loop simply polls again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream)
                    return false;
                // The deadline is checked only when a poll finds nothing ready.
                if (timeoutMs > 0 && System.currentTimeMillis() > deadline)
                    return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer stores the track as HEIF images only when it is typed as one.
                MediaFormat format = mEncoder.getOutputFormat();
                // An HEVC encoder reports a video MIME type here; replacing it makes the muxer
                // write image items.
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_IMAGE_ANDROID_HEIC);
                mTrackIndex = mMuxer.addTrack(format);
                // The muxer must be started after its track is added and before any sample is
                // written; this branch does both.
                mMuxer.start();
            } else if (index >= 0) {
                // Codec config data reaches the muxer through the output format instead.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mBufferInfo.size > 0) {
                    ByteBuffer buffer = mEncoder.getOutputBuffer(index);
                    mMuxer.writeSampleData(mTrackIndex, buffer, mBufferInfo);
                }
                // Every dequeued buffer goes back to the codec, written or not.
                mEncoder.releaseOutputBuffer(index, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    return true;
            }
        }
    }

    /**
     * Converts ARGB to YUV 4:2:0 (BT.601, limited range) into the encoder's planes, taking one
     * chroma sample per 2x2 block.
     */
    private void fillYuvImage(Image image, Bitmap bitmap) {
        int[] argb = new int[mWidth * mHeight];
        // Stride mWidth packs rows with no gaps, so pixel (row, column) is at row * mWidth +
        // column.
        bitmap.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);

        Image.Plane[] planes = image.getPlanes();
        // Planes 0, 1 and 2 are Y, U and V. Each put uses the plane's row and pixel strides, so
        // planar and interleaved layouts both work.
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        for (int row = 0; row < mHeight; row++) {
            for (int column = 0; column < mWidth; column++) {
                int pixel = argb[row * mWidth + column];
                // Alpha is dropped.
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;

                // White (255, 255, 255) gives (220 * 255 + 128) >> 8 = 219, plus 16 = 235; black
                // gives 16.
                yBuffer.put(row * planes[0].getRowStride() + column * planes[0].getPixelStride(),
                        (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));

                // The top-left pixel of each 2x2 block sets its chroma, e.g. pixel (2, 4) writes
                // chroma (1, 2). Odd rows and columns write luma alone.
                if ((row & 1) == 0 && (column & 1) == 0) {
                    int chromaRow = row / 2;
                    int chromaColumn = column / 2;
                    // For any grey (r = g = b) the weights sum to 0, so U and V are both 128.
                    uBuffer.put(chromaRow * planes[1].getRowStride() + chromaColumn * planes[1].getPixelStride(),
                            (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vBuffer.put(chromaRow * planes[2].getRowStride() + chromaColumn * planes[2].getPixelStride(),
                            (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    public static class Builder {
        private final String mPath;
        private final int mWidth;
        private final int mHeight;
        private int mQuality = 100;

        /**
         * inputMode must be INPUT_MODE_BITMAP.
         */
        public Builder(String path, int width, int height, int inputMode) {
            // Bitmap input is the one mode offered.
            if (inputMode != INPUT_MODE_BITMAP)
                throw new IllegalArgumentException("Only INPUT_MODE_BITMAP is supported: " + inputMode);
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid size " + width + "x" + height);

            mPath = path;
            mWidth = width;
            mHeight = height;
        }

        public HeifWriter build() throws IOException {
            return new HeifWriter(this);
        }

        /**
         * From 0 (smallest file) to 100 (best image).
         */
        public Builder setQuality(int quality) {
            // Not range-checked here; the constructor clamps it in constant-quality mode.
            mQuality = quality;
            return this;
        }
    }
}
