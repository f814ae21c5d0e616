/*
 * Fills AudioPlayer's five view fields by id from a source view, and clears them again on unbind.
 * findRequiredViewAsType fails if a view is missing or has the wrong type.
 */
package com.zenrilor.messaging.ui.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class AudioPlayer_ViewBinding implements Unbinder {
    private AudioPlayer target;

    public AudioPlayer_ViewBinding(AudioPlayer target, View source) {
        this.target = target;

        target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.audio_playtime, "field 'mSeekBar'", SeekBar.class);
        target.audioPlay = Utils.findRequiredViewAsType(source, R.id.audio_play, "field 'audioPlay'", ImageButton.class);
        target.audioPause = Utils.findRequiredViewAsType(source, R.id.audio_pause, "field 'audioPause'", ImageButton.class);
        target.audioContent = Utils.findRequiredViewAsType(source, R.id.audio_content, "field 'audioContent'", LinearLayout.class);
        target.audioDuration = Utils.findRequiredViewAsType(source, R.id.audio_duration, "field 'audioDuration'", TextView.class);
    }

    public void unbind() {
        AudioPlayer target = this.target;
        // Unbinding works only once; the target is cleared first, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // With these fields null, setTheme returns early.
        target.mSeekBar = null;
        target.audioPlay = null;
        target.audioPause = null;
        target.audioContent = null;
        target.audioDuration = null;
    }
}
