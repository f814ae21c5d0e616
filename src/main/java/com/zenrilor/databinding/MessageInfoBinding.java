/*
 * Binds the views of the message_info layout, whose root is a LinearLayout, into six typed fields.
 * inflate creates the layout and hands its root to bind. bind looks up the six required children
 * by id and throws if any is absent; otherwise it calls the private constructor. getRoot returns
 * the LinearLayout that was bound.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public final class MessageInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MAEmojiTextView SMSBodyText;

  @NonNull
  public final ImageView detailsIndicator;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout indicatorsContainer;

  @NonNull
  public final CATextView messageType;

  @NonNull
  public final CATextView timestamp;

  private MessageInfoBinding(@NonNull LinearLayout rootView, @NonNull MAEmojiTextView SMSBodyText,
      @NonNull ImageView detailsIndicator, @NonNull ImageView image,
      @NonNull LinearLayout indicatorsContainer, @NonNull CATextView messageType,
      @NonNull CATextView timestamp) {
    this.rootView = rootView;
    this.SMSBodyText = SMSBodyText;
    this.detailsIndicator = detailsIndicator;
    this.image = image;
    this.indicatorsContainer = indicatorsContainer;
    this.messageType = messageType;
    this.timestamp = timestamp;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageInfoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the new layout root, which bind
    // needs; with true it would return the parent instead. parent is still passed so the root gets
    // layout params from it, and the view is added by hand below when asked.
    View root = inflater.inflate(R.layout.message_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageInfoBinding bind(@NonNull View rootView) {
    // Keeps the last id tried so the error path can name the missing view; lookups run in field
    // order, so the first absent view in that order is the one reported.
    int id;
    missingId: {
      id = R.id.SMSBodyText;
      MAEmojiTextView SMSBodyText = ViewBindings.findChildViewById(rootView, id);
      if (SMSBodyText == null) {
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

      id = R.id.timestamp;
      CATextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all six children were found, so a root of
      // another type fails here with ClassCastException, not with the missing-view error.
      return new MessageInfoBinding((LinearLayout) rootView, SMSBodyText, detailsIndicator, image,
          indicatorsContainer, messageType, timestamp);
    }
    // Converts the failed id to its resource name so the exception message identifies the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
