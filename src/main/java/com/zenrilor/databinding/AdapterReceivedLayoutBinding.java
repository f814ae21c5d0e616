/*
 * Inflates or wraps the received message row layout and returns one object that exposes every
 * required child view as a typed field. Both inflate overloads end in bind. bind looks up each
 * view by ID in a fixed order and wraps the subscription_view subtree in a PhoneSubBinding. Only
 * then does it call the private constructor, so a returned instance never carries a null field. If
 * any required view is absent, bind throws instead of returning a partial holder, and callers
 * reach the views through the fields and getRoot.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

/**
 * Holds the views of a received message row: the bubble text, its media, the avatar and the timestamp and indicator line.
 */
public final class AdapterReceivedLayoutBinding {
  /**
   * Typed as FrameLayout because bind casts the given root to that class before constructing;
   * outside code reaches it only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final ImageView deliveredIndicator;

  @NonNull
  public final ImageView detailsFlag;

  @NonNull
  public final ImageView detailsIndicator;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout indicatorsContainer;

  @NonNull
  public final CATextView messageType;

  @NonNull
  public final LinearLayout mmsView;

  @NonNull
  public final ImageView sentIndicator;

  @NonNull
  public final MAEmojiTextView SMSBodyText;

  @NonNull
  public final Space spaceIndicator;

  /**
   * A nested binding rather than a view: the views inside the subscription_view subtree are
   * reached through this object's own fields.
   */
  @NonNull
  public final PhoneSubBinding subscriptionView;

  @NonNull
  public final CATextView timestamp;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already passed
   * its null check there.
   */
  private AdapterReceivedLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull AvatarView avatar,
      @NonNull ImageView deliveredIndicator,
      @NonNull ImageView detailsFlag,
      @NonNull ImageView detailsIndicator,
      @NonNull ImageView image,
      @NonNull LinearLayout indicatorsContainer,
      @NonNull CATextView messageType,
      @NonNull LinearLayout mmsView,
      @NonNull ImageView sentIndicator,
      @NonNull MAEmojiTextView SMSBodyText,
      @NonNull Space spaceIndicator,
      @NonNull PhoneSubBinding subscriptionView,
      @NonNull CATextView timestamp) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.deliveredIndicator = deliveredIndicator;
    this.detailsFlag = detailsFlag;
    this.detailsIndicator = detailsIndicator;
    this.image = image;
    this.indicatorsContainer = indicatorsContainer;
    this.messageType = messageType;
    this.mmsView = mmsView;
    this.sentIndicator = sentIndicator;
    this.SMSBodyText = SMSBodyText;
    this.spaceIndicator = spaceIndicator;
    this.subscriptionView = subscriptionView;
    this.timestamp = timestamp;
  }

  /**
   * Returns the same view object that was handed to bind, already cast; no lookup happens here.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and no attach, so the root element's layout attributes
   * get no parent-built layout params.
   */
  @NonNull
  public static AdapterReceivedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterReceivedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the inflater returns the row itself rather than
    // parent; parent is passed only so it can build matching layout params, and attaching happens
    // separately below.
    View root = inflater.inflate(R.layout.adapter_received_layout, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if bind throws, the row has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static AdapterReceivedLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // Every successful path returns from inside this block, so control reaches the throw below
    // only by a break. For example, if avatar is found but delivered_indicator is not, id still
    // holds R.id.delivered_indicator when the break happens.
    missingId: {
      id = R.id.avatar;
      // The result type is inferred from the variable, so a view with this ID but another class
      // fails with ClassCastException at this assignment, not through the missing-view path.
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

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.indicators_container;
      LinearLayout indicatorsContainer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorsContainer == null) {
        break missingId;
      }

      id = R.id.message_type;
      CATextView messageType = ViewBindings.findChildViewById(rootView, id);
      if (messageType == null) {
        break missingId;
      }

      id = R.id.mms_view;
      LinearLayout mmsView = ViewBindings.findChildViewById(rootView, id);
      if (mmsView == null) {
        break missingId;
      }

      id = R.id.sent_indicator;
      ImageView sentIndicator = ViewBindings.findChildViewById(rootView, id);
      if (sentIndicator == null) {
        break missingId;
      }

      id = R.id.SMSBodyText;
      MAEmojiTextView SMSBodyText = ViewBindings.findChildViewById(rootView, id);
      if (SMSBodyText == null) {
        break missingId;
      }

      id = R.id.space_indicator;
      Space spaceIndicator = ViewBindings.findChildViewById(rootView, id);
      if (spaceIndicator == null) {
        break missingId;
      }

      id = R.id.subscription_view;
      // Kept as a plain View because it is handed to PhoneSubBinding.bind instead of being stored
      // directly.
      View subscriptionView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionView == null) {
        break missingId;
      }
      // Runs before the timestamp lookup; if PhoneSubBinding.bind throws, that exception leaves
      // this method unchanged and the later checks never run.
      PhoneSubBinding binding_subscriptionView = PhoneSubBinding.bind(subscriptionView);

      id = R.id.timestamp;
      CATextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a FrameLayout, so bind needs the
      // root of adapter_received_layout or a view shaped like it.
      return new AdapterReceivedLayoutBinding((FrameLayout) rootView, avatar, deliveredIndicator, detailsFlag, detailsIndicator, image, indicatorsContainer, messageType, mmsView, sentIndicator, SMSBodyText, spaceIndicator, binding_subscriptionView, timestamp);
    }
    // Resources.getResourceName turns the numeric ID into its package:type/entry name, so the
    // message names the missing view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
