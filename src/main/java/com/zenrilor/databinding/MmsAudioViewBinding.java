/*
 * Binds the five child views of an audio layout whose root is the custom AudioPlayer view: a
 * content container, a duration label, pause and play buttons and a seek bar. Only bind is
 * offered, so the caller supplies a root that was already created. bind looks up each child by id
 * in order and throws naming the first id not found. Otherwise it builds the binding, and getRoot
 * returns that AudioPlayer.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AudioPlayer;

public final class MmsAudioViewBinding {
  @NonNull
  private final AudioPlayer rootView;

  @NonNull
  public final LinearLayout audioContent;

  @NonNull
  public final TextView audioDuration;

  @NonNull
  public final ImageButton audioPause;

  @NonNull
  public final ImageButton audioPlay;

  @NonNull
  public final SeekBar audioPlaytime;

  private MmsAudioViewBinding(@NonNull AudioPlayer rootView, @NonNull LinearLayout audioContent,
      @NonNull TextView audioDuration, @NonNull ImageButton audioPause,
      @NonNull ImageButton audioPlay, @NonNull SeekBar audioPlaytime) {
    this.rootView = rootView;
    this.audioContent = audioContent;
    this.audioDuration = audioDuration;
    this.audioPause = audioPause;
    this.audioPlay = audioPlay;
    this.audioPlaytime = audioPlaytime;
  }

  @NonNull
  public AudioPlayer getRoot() {
    return rootView;
  }

  @NonNull
  public static MmsAudioViewBinding bind(@NonNull View rootView) {
    // Keeps the id of the latest lookup so that, after a break, the message below names the child
    // that was not found.
    int id;
    missingId: {
      id = R.id.audio_content;
      LinearLayout audioContent = ViewBindings.findChildViewById(rootView, id);
      if (audioContent == null) {
        break missingId;
      }

      id = R.id.audio_duration;
      TextView audioDuration = ViewBindings.findChildViewById(rootView, id);
      if (audioDuration == null) {
        break missingId;
      }

      id = R.id.audio_pause;
      ImageButton audioPause = ViewBindings.findChildViewById(rootView, id);
      if (audioPause == null) {
        break missingId;
      }

      id = R.id.audio_play;
      ImageButton audioPlay = ViewBindings.findChildViewById(rootView, id);
      if (audioPlay == null) {
        break missingId;
      }

      id = R.id.audio_playtime;
      SeekBar audioPlaytime = ViewBindings.findChildViewById(rootView, id);
      if (audioPlaytime == null) {
        break missingId;
      }

      // The root is cast to AudioPlayer only here, after all five children were found, so a root
      // of another class throws ClassCastException at this point rather than the missing-view
      // error.
      return new MmsAudioViewBinding((AudioPlayer) rootView, audioContent, audioDuration,
          audioPause, audioPlay, audioPlaytime);
    }
    // Runs only after a break; converts the failed numeric id into its resource name so the
    // message shows which view the layout lacked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
