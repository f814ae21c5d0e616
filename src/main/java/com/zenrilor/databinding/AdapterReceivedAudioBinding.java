/*
 * Binds the received voice clip row: seven plain views plus two included layouts, which are kept
 * as their own binding classes rather than as bare views. inflate creates the tree and hands its
 * root to bind. bind finds the views by id in a fixed order and builds each child binding as soon
 * as its view turns up. It either returns the full binding or throws with the first id not found.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * Holds the views of a received voice clip row; audioPlayer is the included player layout.
 */
public final class AdapterReceivedAudioBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A binding of the included player layout, made by MmsAudioViewBinding.bind from the view with
   * id audio_player.
   */
  @NonNull
  public final MmsAudioViewBinding audioPlayer;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final ImageView deliveredIndicator;

  @NonNull
  public final ImageView detailsFlag;

  @NonNull
  public final ImageView detailsIndicator;

  @NonNull
  public final CATextView messageType;

  @NonNull
  public final ImageView sentIndicator;

  /**
   * Likewise a PhoneSubBinding, made from the subscription_view include.
   */
  @NonNull
  public final PhoneSubBinding subscriptionView;

  @NonNull
  public final CATextView timestamp;

  private AdapterReceivedAudioBinding(@NonNull ConstraintLayout rootView,
      @NonNull MmsAudioViewBinding audioPlayer,
      @NonNull AvatarView avatar,
      @NonNull ImageView deliveredIndicator,
      @NonNull ImageView detailsFlag,
      @NonNull ImageView detailsIndicator,
      @NonNull CATextView messageType,
      @NonNull ImageView sentIndicator,
      @NonNull PhoneSubBinding subscriptionView,
      @NonNull CATextView timestamp) {
    this.rootView = rootView;
    this.audioPlayer = audioPlayer;
    this.avatar = avatar;
    this.deliveredIndicator = deliveredIndicator;
    this.detailsFlag = detailsFlag;
    this.detailsIndicator = detailsIndicator;
    this.messageType = messageType;
    this.sentIndicator = sentIndicator;
    this.subscriptionView = subscriptionView;
    this.timestamp = timestamp;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterReceivedAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, no layout params are generated and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterReceivedAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly, so bind always receives the row's root instead of the
    // parent; attaching, when asked for, is done afterwards with addView and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.adapter_received_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterReceivedAudioBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.audio_player;
      // Looked up as a plain View because the field keeps the child binding, not the view.
      View audioPlayer = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayer == null) {
        break missingId;
      }
      // Built before the remaining lookups, so the child binding's own bind runs even if a later
      // view of this row turns out to be missing.
      MmsAudioViewBinding binding_audioPlayer = MmsAudioViewBinding.bind(audioPlayer);

      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.delivered_indicator;
      ImageView deliveredIndicator = ViewBindings.findChildViewById(rootView, id);
      if (deliveredIndicator == null) {
        break missingId;
      }

      id = R.id.details_flag;
      ImageView detailsFlag = ViewBindings.findChildViewById(rootView, id);
      if (detailsFlag == null) {
        break missingId;
      }

      id = R.id.details_indicator;
      ImageView detailsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (detailsIndicator == null) {
        break missingId;
      }

      id = R.id.message_type;
      CATextView messageType = ViewBindings.findChildViewById(rootView, id);
      if (messageType == null) {
        break missingId;
      }

      id = R.id.sent_indicator;
      ImageView sentIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sentIndicator == null) {
        break missingId;
      }

      id = R.id.subscription_view;
      View subscriptionView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionView == null) {
        break missingId;
      }
      // Same pattern as audio_player: the found view is turned into a PhoneSubBinding.
      PhoneSubBinding binding_subscriptionView = PhoneSubBinding.bind(subscriptionView);

      id = R.id.timestamp;
      CATextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // Passes the child bindings, not their views; the root cast requires a ConstraintLayout.
      return new AdapterReceivedAudioBinding((ConstraintLayout) rootView, binding_audioPlayer, avatar, deliveredIndicator, detailsFlag, detailsIndicator, messageType, sentIndicator, binding_subscriptionView, timestamp);
    }
    // Reports the resource name of the id that was being looked up when the break happened.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
