/*
 * Runs one transcoding job at a time. A double-checked singleton owns a single-thread executor,
 * and each transcodeVideo call queues a job on it. That is why mMuxVideo and mMuxAudio can be
 * instance fields shared by encodeVideo and drainEncoder. A job picks the first video and audio
 * tracks, asks the strategy for the video format, and then either copies the video or decodes,
 * scales and re-encodes it. The audio track is always copied afterwards, then the muxer stops.
 * Every loop checks the thread's interrupt flag, which turns a Future.cancel(true) into an
 * InterruptedException.
 */
package com.zenrilor.yprestofix;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Rewrites a video file in the formats a MediaFormatStrategy asks for, one file at a time on its
 * own thread: the video is decoded, scaled and encoded again (or copied, when the strategy keeps
 * it), the audio is copied. The listener hears progress (0 to 1) and the end on the main thread;
 * cancelling the returned future stops the work and removes the unfinished output.
 */
public class MediaTranscoder {

    /** Hears how a transcoding goes, on the main thread. */
    public interface Listener {
        /**
         * Gets values from 0 to 1 for each video sample written, but only when the duration is
         * known. A final 1.0 always comes before completion.
         */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    /**
     * Each codec dequeue waits at most 10 ms before the loop checks for interrupts again.
     */
    private static final long TIMEOUT_US = 10_000;
    /**
     * volatile is what lets getInstance's check without the lock see a fully built instance.
     */
    private static volatile MediaTranscoder sInstance;

    /**
     * A single thread means a second file waits until the first is done, so the shared muxer
     * indexes never mix.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // The muxer's tracks of the file being written (one file at a time, on the executor's thread).
    private int mMuxVideo;
    private int mMuxAudio;

    public static MediaTranscoder getInstance() {
        if (sInstance == null) {
            synchronized (MediaTranscoder.class) {
                if (sInstance == null) sInstance = new MediaTranscoder();
            }
        }
        return sInstance;
    }

    public Future<?> transcodeVideo(String inPath, String outPath, MediaFormatStrategy strategy, Listener listener) {
        // A job cancelled before it starts never runs, so its listener hears nothing.
        return mExecutor.submit(() -> {
            try {
                transcode(inPath, outPath, strategy, listener);
                // Completion is posted only after transcode has returned, so the muxer has already
                // stopped and been released.
                mMainHandler.post(listener::onTranscodeCompleted);
            } catch (InterruptedException e) {
                // A cancelled job leaves no partial output file.
                new File(outPath).delete();
                mMainHandler.post(listener::onTranscodeCanceled);
            } catch (Exception e) {
                // Any other failure, such as a missing video track or a codec error, also removes
                // the output and passes on the exception.
                new File(outPath).delete();
                mMainHandler.post(() -> listener.onTranscodeFailed(e));
            }
        });
    }

    private void transcode(String inPath, String outPath, MediaFormatStrategy strategy, Listener listener)
            throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(inPath);
            int videoTrack = -1;
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                // Only the first video track and the first audio track are used; tracks without a
                // MIME type are skipped.
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                else if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            if (videoTrack < 0) throw new IOException("no video track in " + inPath);
            MediaFormat videoIn = extractor.getTrackFormat(videoTrack);
            // A duration of 0 disables per-sample progress; only the final 1.0 is reported.
            long duration = videoIn.containsKey(MediaFormat.KEY_DURATION) ? videoIn.getLong(MediaFormat.KEY_DURATION) : 0;
            MediaFormat videoOut = strategy.createVideoOutputFormat(videoIn);
            MediaFormat audioIn = audioTrack >= 0 ? extractor.getTrackFormat(audioTrack) : null;

            // The muxer is created only after the input has been opened and its formats read.
            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (videoIn.containsKey(MediaFormat.KEY_ROTATION)) {
                // The rotation is passed on as a hint in the output, because the pixels themselves
                // are not rotated.
                muxer.setOrientationHint(videoIn.getInteger(MediaFormat.KEY_ROTATION));
            }
            int muxAudio = -1;
            // On the copy path both tracks must be added before start, even though the audio is
            // written only later.
            if (videoOut == null) {
                int muxVideo = muxer.addTrack(videoIn);
                if (audioIn != null) muxAudio = muxer.addTrack(audioIn);
                muxer.start();
                copyTrack(extractor, videoTrack, muxer, muxVideo, duration, listener);
            } else {
                // On the encode path, tracks can only be added once the encoder reports its output
                // format, so the audio track index comes back from there.
                muxAudio = encodeVideo(extractor, videoTrack, videoIn, videoOut, muxer, audioIn, duration, listener);
            }
            // The audio is copied after all the video, with no progress reports.
            if (audioIn != null) copyTrack(extractor, audioTrack, muxer, muxAudio, 0, null);
            final Listener done = listener;
            // 1.0 is posted before stop, so it always arrives before onTranscodeCompleted.
            mMainHandler.post(() -> done.onTranscodeProgress(1.0));
            muxer.stop();
        } finally {
            // The cleanup runs on success, failure and cancel alike.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                    // a muxer that never started cannot stop
                }
            }
        }
    }

    /** Copies the samples of one track as they are. */
    private void copyTrack(MediaExtractor extractor, int track, MediaMuxer muxer, int muxTrack, long duration,
                           Listener listener) throws InterruptedException {
        extractor.selectTrack(track);
        // Seeking back to 0 matters because the video pass has already moved the shared extractor
        // to its end.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // One 1 MiB buffer is reused for every sample of the track.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            checkInterrupted();
            int size = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (size < 0) break;
            info.set(0, size, extractor.getSampleTime(),
                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(muxTrack, buffer, info);
            report(listener, info.presentationTimeUs, duration);
            extractor.advance();
        }
        // Unselecting the track means a later pass on the same extractor reads only its own track.
        extractor.unselectTrack(track);
    }

    /**
     * Decodes the video track, scales each picture into the encoder's size and encodes it again.
     * The muxer starts once the encoder names its format; the audio track (kept as it is) is added
     * then too, and its muxer index returned.
     */
    private int encodeVideo(MediaExtractor extractor, int track, MediaFormat videoIn, MediaFormat videoOut,
                            MediaMuxer muxer, MediaFormat audioIn, long duration, Listener listener)
            throws IOException, InterruptedException {
        extractor.selectTrack(track);
        // Asking for flexible YUV 4:2:0 makes getOutputImage return planes that scaleInto can
        // read.
        videoIn.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        MediaCodec decoder = MediaCodec.createDecoderByType(videoIn.getString(MediaFormat.KEY_MIME));
        MediaCodec encoder = MediaCodec.createEncoderByType(videoOut.getString(MediaFormat.KEY_MIME));
        // Both indexes are reset so a value left from the previous file is never used. While
        // mMuxVideo is -1, drainEncoder writes nothing.
        mMuxVideo = -1;
        mMuxAudio = -1;
        try {
            // No surfaces are given, so frames pass through as Image buffers and are scaled by
            // hand.
            decoder.configure(videoIn, null, null, 0);
            encoder.configure(videoOut, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            decoder.start();
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            while (!encodeDone) {
                checkInterrupted();
                // Only the video track is selected at this point, so every sample read here goes
                // to the decoder. An empty input buffer carrying the end flag is sent when the
                // track runs out.
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (out >= 0) {
                        boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        int enc = -1;
                        // While waiting for a free encoder input, the encoder's output is drained,
                        // because an encoder whose outputs are not taken may never free its
                        // inputs.
                        while (enc < 0) {
                            checkInterrupted();
                            enc = encoder.dequeueInputBuffer(TIMEOUT_US);
                            if (enc < 0) drainEncoder(encoder, muxer, audioIn, duration, listener);
                        }
                        long pts = info.presentationTimeUs;
                        if (info.size > 0) {
                            Image picture = decoder.getOutputImage(out);
                            Image target = encoder.getInputImage(enc);
                            if (picture != null && target != null) scaleInto(picture, target);
                            // A YUV 4:2:0 frame takes width × height × 3/2 bytes; for 1280×720
                            // that is 1,382,400.
                            int size = target != null ? target.getWidth() * target.getHeight() * 3 / 2 : 0;
                            encoder.queueInputBuffer(enc, 0, size, pts, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        } else {
                            // An empty decoder buffer, often the end marker alone, still passes
                            // its end flag on to the encoder.
                            encoder.queueInputBuffer(enc, 0, 0, pts, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        }
                        // The decoded frame has already been copied, so it is released without
                        // rendering.
                        decoder.releaseOutputBuffer(out, false);
                        decodeDone = end;
                    }
                }
                // Draining once per pass keeps the encoder moving. A true result, at the encoder's
                // end of stream, ends the loop.
                encodeDone = drainEncoder(encoder, muxer, audioIn, duration, listener);
            }
        } finally {
            // The codecs are released and the track unselected even when the job fails or is
            // cancelled.
            decoder.release();
            encoder.release();
            extractor.unselectTrack(track);
        }
        // Stays -1 when there is no audio track or the encoder never reported a format.
        return mMuxAudio;
    }

    /**
     * Writes what the encoder has ready; when the encoder names its format, the video track and
     * the kept audio track are added and the muxer starts. True at the end of the stream.
     */
    private boolean drainEncoder(MediaCodec encoder, MediaMuxer muxer, MediaFormat audioIn, long duration,
                                 Listener listener) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // A timeout of 0 makes this a non-blocking poll. The loop returns as soon as nothing
            // is ready.
            int out = encoder.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The encoder reports its output format once, before any data. Both tracks are
                // added and the muxer started then, which is why audioIn is passed down here.
                mMuxVideo = muxer.addTrack(encoder.getOutputFormat());
                if (audioIn != null) mMuxAudio = muxer.addTrack(audioIn);
                muxer.start();
                continue;
            }
            // Other negative status codes carry no data and are skipped.
            if (out < 0) continue;
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Codec config data is not written as a sample, since it already travels in the output
            // format added above. Nothing is written before the track exists.
            if (info.size > 0 && !config && mMuxVideo >= 0) {
                muxer.writeSampleData(mMuxVideo, encoder.getOutputBuffer(out), info);
                report(listener, info.presentationTimeUs, duration);
            }
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            encoder.releaseOutputBuffer(out, false);
            if (end) return true;
        }
    }

    /** Copies a YUV 4:2:0 picture into another of any size, picking the nearest source pixel. */
    private static void scaleInto(Image source, Image target) {
        Rect crop = source.getCropRect();
        Image.Plane[] from = source.getPlanes();
        Image.Plane[] to = target.getPlanes();
        for (int p = 0; p < 3; p++) {
            // The two chroma planes of YUV 4:2:0 are half the size in each direction, hence the
            // shift of 1.
            int shift = p == 0 ? 0 : 1;
            int srcW = crop.width() >> shift;
            int srcH = crop.height() >> shift;
            int dstW = target.getWidth() >> shift;
            int dstH = target.getHeight() >> shift;
            ByteBuffer src = from[p].getBuffer();
            ByteBuffer dst = to[p].getBuffer();
            // Row and pixel strides handle padded rows and interleaved chroma, where the pixel
            // stride is 2. Absolute get and put leave the buffer positions alone.
            int srcRow = from[p].getRowStride();
            int srcPixel = from[p].getPixelStride();
            int dstRow = to[p].getRowStride();
            int dstPixel = to[p].getPixelStride();
            int left = crop.left >> shift;
            int top = crop.top >> shift;
            for (int y = 0; y < dstH; y++) {
                // Nearest neighbour with integer division, which rounds down so the source index
                // stays inside the crop. For 1080 source rows scaled into 720 rows, row 1 reads
                // row 1, since 1 × 1080 / 720 = 1.5 rounds down to 1. For 1920 columns scaled into
                // 1280, column 3 reads column 4.
                int sy = top + y * srcH / dstH;
                for (int x = 0; x < dstW; x++) {
                    int sx = left + x * srcW / dstW;
                    dst.put(y * dstRow + x * dstPixel, src.get(sy * srcRow + sx * srcPixel));
                }
            }
        }
    }

    private void report(Listener listener, long presentationUs, long durationUs) {
        // Nothing is posted without a listener or a known duration. The audio copy always passes
        // none.
        if (listener == null || durationUs <= 0) return;
        // 5 s into a 20 s video gives 0.25. Sample times past the stated duration are capped at
        // 1.0.
        final double progress = Math.min(1.0, presentationUs / (double) durationUs);
        mMainHandler.post(() -> listener.onTranscodeProgress(progress));
    }

    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted also clears the flag, so each interrupt is turned into exactly one
        // InterruptedException.
        if (Thread.interrupted()) throw new InterruptedException();
    }
}
