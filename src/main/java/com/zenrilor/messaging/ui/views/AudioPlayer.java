/*
 * Shows an audio clip in a chat bubble. It reads the clip's duration on a background executor,
 * then wires the play and pause buttons and the seek bar on the UI thread. A single static
 * MediaPlayer is shared by every instance, and the static user field records which view owns it.
 * claimPlayer notifies the previous owner and then builds a fresh player. Play sets the source and
 * calls prepareAsync, and onPrepared seeks to the saved offset, starts playback and starts
 * SeekTracker polling. The buttons do nothing until setContent has attached their listeners.
 */
package com.zenrilor.messaging.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenrilor.MessagingApp;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.MediaListener;
import com.zenrilor.messaging.utils.Utils;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import java.io.IOException;
import java.util.HashMap;

public class AudioPlayer
        extends FrameLayout
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaListener,
        SeekBar.OnSeekBarChangeListener {

    @BindView(R.id.audio_play)
    ImageButton audioPlay;
    @BindView(R.id.audio_pause)
    ImageButton audioPause;
    @BindView(R.id.audio_playtime)
    SeekBar mSeekBar;
    @BindView(R.id.audio_duration)
    TextView audioDuration;
    @BindView(R.id.audio_content)
    LinearLayout audioContent;
    /**
     * Resume offset in milliseconds. It is saved on pause, on a user drag, on clearPlayer and on
     * droppedControl, and it is reset to 0 by setContent and onCompletion.
     */
    int position;
    SeekTracker tracker;
    /**
     * Static, so only one clip plays at a time across all bubbles. It is null before the first
     * claim and after clearPlayer.
     */
    static MediaPlayer mMediaPlayer = null;
    /**
     * The instance that currently owns mMediaPlayer, compared by reference.
     */
    static MediaListener user;

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns without change if any view is unbound. Sent bubbles use the sent color for the
     * background and the received color for the controls, and received bubbles swap the two.
     */
    public void setTheme(boolean isSent) {
        if (audioContent == null
                || audioPlay == null
                || audioPause == null
                || mSeekBar == null
                || audioDuration == null) {
            return;
        }

        if (isSent) {
            if (audioContent.getBackground() != null) {
                audioContent.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }
            audioPlay.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            audioPause.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            if (mSeekBar.getProgressDrawable() != null) {
                mSeekBar.getProgressDrawable().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }

            if (mSeekBar.getThumb() != null) {
                mSeekBar.getThumb().setColorFilter(ThemeManager.getNeutralBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }
            audioDuration.setTextColor(ThemeManager.getReceivedBubbleColor());
        } else {
            if (audioContent.getBackground() != null) {
                audioContent.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }
            audioPlay.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            audioPause.setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            if (mSeekBar.getProgressDrawable() != null) {
                mSeekBar.getProgressDrawable().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
            }

            if (mSeekBar.getThumb() != null) {
                mSeekBar.getThumb().setColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.SRC_ATOP);
            }
            audioDuration.setTextColor(ThemeManager.getSentBubbleColor());
        }
    }

    public void setContent(final Uri contentUri) {
        position = 0;
        // The views are looked up directly by id, so they are set even when no binding has run.
        audioPlay = findViewById(R.id.audio_play);
        audioPause = findViewById(R.id.audio_pause);
        mSeekBar = findViewById(R.id.audio_playtime);
        audioContent = findViewById(R.id.audio_content);
        audioDuration = findViewById(R.id.audio_duration);

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MessagingApp.application.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Tries the context's content resolver first. If that throws, it falls back to the
                // URI string as a path with empty headers.
                try {
                    retriever.setDataSource(getContext(), contentUri);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    try {
                        retriever.setDataSource(contentUri.toString(), new HashMap<>());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                // The context must resolve to a CACompatActivity, or this cast throws
                // ClassCastException.
                CACompatActivity activity = (CACompatActivity) FragmentComponentManager.findActivity(getContext());
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The metadata is a millisecond string. A missing or
                                    // non-numeric value throws NumberFormatException, which the
                                    // catch below reports as "Corrupted attachment".
                                    int duration = Integer.parseInt(
                                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    mSeekBar.setMax(duration);
                                    mSeekBar.setOnSeekBarChangeListener(AudioPlayer.this);
                                    // For example, 83500 ms becomes 83 s in integer division,
                                    // which displays as "01:23".
                                    audioDuration.setText(DateUtils.formatElapsedTime(duration / 1000));
                                    // mMediaPlayer may be null here or owned by another view;
                                    // onPrepared later points the tracker at the prepared player.
                                    tracker = new SeekTracker(mSeekBar, mMediaPlayer);
                                    audioPlay.setOnClickListener(view -> {
                                        // Every play creates a new idle player, so the source is
                                        // set and prepared from scratch, and the resume offset
                                        // comes from position.
                                        claimPlayer();
                                        try {
                                            mMediaPlayer.setDataSource(getContext(), contentUri);
                                            mMediaPlayer.setOnPreparedListener(AudioPlayer.this);
                                            mMediaPlayer.setOnErrorListener(AudioPlayer.this);
                                            mMediaPlayer.setOnCompletionListener(AudioPlayer.this);
                                            mMediaPlayer.prepareAsync();
                                            // The buttons swap at once, before preparation
                                            // finishes.
                                            view.setVisibility(GONE);
                                            audioPause.setVisibility(VISIBLE);
                                        } catch (IOException e) {
                                            audioDuration.setText("Corrupted attachment");
                                        }
                                    });

                                    audioPause.setOnClickListener(view -> {
                                        // Pauses only when this view owns a playing player;
                                        // otherwise it just toggles the buttons.
                                        if (user == AudioPlayer.this && mMediaPlayer.isPlaying()) {
                                            position = mMediaPlayer.getCurrentPosition();
                                            mMediaPlayer.pause();
                                        }
                                        audioPlay.setVisibility(VISIBLE);
                                        view.setVisibility(GONE);
                                    });
                                } catch (NumberFormatException e1) {
                                    e1.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e1);
                                    audioDuration.setText("Corrupted attachment");
                                } finally {
                                    try {
                                        // Released in finally so the retriever is freed whether or
                                        // not the duration parsed.
                                        retriever.release();
                                    } catch (Exception e2) {
                                        FirebaseCrashlytics.getInstance().recordException(e2);
                                    }
                                } // catch
                            } // end run
                        }
                ); // end runOnUiThread
            } // end run
        }); // end executor
    }

    /**
     * The previous owner is notified while mMediaPlayer is still its player, so droppedControl can
     * read the offset before the release below.
     */
    public void claimPlayer() {
        if (user != null && user != this) {
            user.droppedControl();
        }

        user = this;
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            // The player is replaced even when this view already owned it, so setDataSource is
            // always called on an idle instance.
            mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Resets the buttons, saves the current offset, then releases the shared player and clears
     * ownership.
     */
    public void clearPlayer() {
        audioPlay.setVisibility(VISIBLE);
        audioPause.setVisibility(GONE);
        position = mMediaPlayer.getCurrentPosition();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        user = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the owner releases the shared player, so detaching another bubble leaves playback
        // running.
        if (user == this) {
            clearPlayer();
        }
        mSeekBar.setOnSeekBarChangeListener(null);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks only to a nonzero offset inside the clip. For example, an offset of 30000 on a
        // 20000 ms clip starts from the beginning.
        if (position != 0 && position < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        // The tracker was built in setContent, possibly with another player, so it is rebound to
        // the prepared one.
        tracker.setMediaPlayer(mediaPlayer);
        tracker.start();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
        // Returning false makes MediaPlayer call onCompletion, which clears the player.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        clearPlayer();
        // clearPlayer stored the end offset, so it is reset here and the next play starts from the
        // start.
        position = 0;
    }

    /**
     * Called from another view's claimPlayer before the player is released. It keeps where this
     * clip stopped and shows the play button again.
     */
    @Override
    public void droppedControl() {
        position = mMediaPlayer.getCurrentPosition();
        mSeekBar.setProgress(position);
        audioPlay.setVisibility(VISIBLE);
        audioPause.setVisibility(GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
        // Only a user drag changes the resume offset; tracker updates just refresh the time label.
        if (fromUser) {
            position = pos;
        }
        audioDuration.setText(DateUtils.formatElapsedTime(pos / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging takes the shared player, which makes any other playing bubble drop control.
        claimPlayer();
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb replays by simulating a play click: a new player is prepared and
        // onPrepared seeks to the dragged offset.
        audioPlay.callOnClick();
    }

    /**
     * Polls the player every 100 ms on the main thread to move the seek bar.
     */
    static class SeekTracker implements Runnable {
        private final SeekBar seekBar;
        private MediaPlayer mp;

        SeekTracker(SeekBar seekBar, MediaPlayer mp) {
            this.seekBar = seekBar;
            this.mp = mp;
        }

        public void setMediaPlayer(MediaPlayer mp) {
            this.mp = mp;
        }

        public void start() {
            // Resets the bar's maximum from the player, because the tracker may have been built
            // before any player existed.
            seekBar.setMax(this.mp.getDuration());
            seekBar.setProgress(this.mp.getCurrentPosition());
            Utils.runOnMainDelayed(this, 100);
        }

        @Override
        public void run() {
            try {
                // Returning without rescheduling ends the loop; polling restarts only through
                // start().
                if (mp == null || !mp.isPlaying()) return;
                seekBar.setProgress(mp.getCurrentPosition());
                Utils.runOnMainDelayed(this, 100);
            } catch (IllegalStateException e) {
                // The player is in an unusable state; drop it and stop tracking
                mp = null;
            }
        }
    }
}
