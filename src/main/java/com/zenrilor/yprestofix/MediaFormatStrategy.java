/*
 * Two hooks, one per track kind, each given the input track's format.
 */
package com.zenrilor.yprestofix;

import android.media.MediaFormat;

/**
 * Decides the formats MediaTranscoder writes: a null format keeps that track as it is.
 */
public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
