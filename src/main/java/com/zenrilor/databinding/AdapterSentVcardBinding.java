/*
 * Builds a typed holder for the sent contact card row, from a fresh inflation of
 * adapter_sent_vcard or from a root that already exists. Each inflate call ends in bind. bind
 * looks up twelve IDs in a set order and wraps subscription_view in a PhoneSubBinding. It calls
 * the private constructor only when all are present. A missing ID produces an exception naming it,
 * so callers never receive a partly filled holder.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * Holds the views of a sent contact card row.
 */
public final class AdapterSentVcardBinding {
  /**
   * Typed as ConstraintLayout because bind casts the root to that class just before constructing.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final AvatarView contactAvatar;

  @NonNull
  public final TextView contactDetail;

  @NonNull
  public final TextView contactName;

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
   * Wraps the subscription_view subtree; its inner views are reached through this binding.
   */
  @NonNull
  public final PhoneSubBinding subscriptionView;

  @NonNull
  public final CATextView timestamp;

  /**
   * The last view bind checks, so if it is missing, every other lookup and the nested
   * PhoneSubBinding.bind have already run.
   */
  @NonNull
  public final LinearLayout vcardContainer;

  /**
   * Private; only bind, after twelve non-null lookups, creates instances.
   */
  private AdapterSentVcardBinding(@NonNull ConstraintLayout rootView,
      @NonNull AvatarView avatar,
      @NonNull AvatarView contactAvatar,
      @NonNull TextView contactDetail,
      @NonNull TextView contactName,
      @NonNull ImageView deliveredIndicator,
      @NonNull ImageView detailsFlag,
      @NonNull ImageView detailsIndicator,
      @NonNull CATextView messageType,
      @NonNull ImageView sentIndicator,
      @NonNull PhoneSubBinding subscriptionView,
      @NonNull CATextView timestamp,
      @NonNull LinearLayout vcardContainer) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.contactAvatar = contactAvatar;
    this.contactDetail = contactDetail;
    this.contactName = contactName;
    this.deliveredIndicator = deliveredIndicator;
    this.detailsFlag = detailsFlag;
    this.detailsIndicator = detailsIndicator;
    this.messageType = messageType;
    this.sentIndicator = sentIndicator;
    this.subscriptionView = subscriptionView;
    this.timestamp = timestamp;
    this.vcardContainer = vcardContainer;
  }

  /**
   * Returns the cast root bind was given, unchanged.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflate(inflater, null, false): no parent for layout params and no attach.
   */
  @NonNull
  public static AdapterSentVcardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterSentVcardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent, when given, only supplies layout params, so the
    // returned view is the card root.
    View root = inflater.inflate(R.layout.adapter_sent_vcard, parent, false);
    // Needs a non-null parent when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws here after an attach, the row remains a child of parent.
    return bind(root);
  }

  @NonNull
  public static AdapterSentVcardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the ID of the first required view that is missing.
    int id;
    // Example trace: if contact_avatar is missing, the break comes right after avatar was found,
    // id equals R.id.contact_avatar, and none of the later lookups run.
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.contact_avatar;
      // The implicit cast to AvatarView happens at this assignment, so a view with ID
      // contact_avatar of another class fails with ClassCastException.
      AvatarView contactAvatar = ViewBindings.findChildViewById(rootView, id);
      if (contactAvatar == null) {
        break missingId;
      }

      id = R.id.contact_detail;
      TextView contactDetail = ViewBindings.findChildViewById(rootView, id);
      if (contactDetail == null) {
        break missingId;
      }

      id = R.id.contact_name;
      TextView contactName = ViewBindings.findChildViewById(rootView, id);
      if (contactName == null) {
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
      // If PhoneSubBinding.bind throws, that exception leaves bind before timestamp and
      // vcard_container are checked.
      PhoneSubBinding binding_subscriptionView = PhoneSubBinding.bind(subscriptionView);

      id = R.id.timestamp;
      CATextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.vcard_container;
      LinearLayout vcardContainer = ViewBindings.findChildViewById(rootView, id);
      if (vcardContainer == null) {
        break missingId;
      }

      // Parameters are passed in the constructor's order; the cast fails with ClassCastException
      // for a root that is not a ConstraintLayout.
      return new AdapterSentVcardBinding((ConstraintLayout) rootView, avatar, contactAvatar, contactDetail, contactName, deliveredIndicator, detailsFlag, detailsIndicator, messageType, sentIndicator, binding_subscriptionView, timestamp, vcardContainer);
    }
    // Only a break reaches this line, so id is the ID whose lookup just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
