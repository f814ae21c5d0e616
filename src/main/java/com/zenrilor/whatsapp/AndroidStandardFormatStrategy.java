/*
 * A MediaFormatStrategy for MediaTranscoder. Returning null for a track tells the transcoder to
 * copy that track unchanged, which is what happens to audio here.
 */
package com.zenrilor.whatsapp;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.zenrilor.yprestofix.MediaFormatStrategy;

/**
 * Brings a video down to a standard size for sending: H.264 with the shorter side at the
 * encoding's height (720 for HD_720P), the aspect kept. A video already that small, and the
 * audio, stay as they are.
 */
public class AndroidStandardFormatStrategy implements MediaFormatStrategy {

    public enum Encoding {
        /**
         * 720 px on the short side at 5,000,000 bit/s.
         */
        HD_720P(720, 5_000_000);

        final int shortSide;
        final int bitRate;

        Encoding(int shortSide, int bitRate) {
            this.shortSide = shortSide;
            this.bitRate = bitRate;
        }
    }

    private final Encoding mEncoding;

    public AndroidStandardFormatStrategy(Encoding encoding) {
        mEncoding = encoding;
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int shorter = Math.min(width, height);
        // A video whose shorter side is already at or below the target is copied unchanged.
        if (shorter <= mEncoding.shortSide) return null;
        // Sizes rounded down to even numbers, which the encoders need.
        int outWidth = (int) ((long) width * mEncoding.shortSide / shorter) & ~1;
        int outHeight = (int) ((long) height * mEncoding.shortSide / shorter) & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mEncoding.bitRate);
        // 30 fps, with a key frame every 3 seconds.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // Flexible YUV 4:2:0 input is what MediaTranscoder fills frame by frame through scaleInto.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        // Audio is always kept as it is.
        return null;
    }
}
