/*
 * Binds the feed outbox row layout to nine typed view fields plus its ConstraintLayout root. Its
 * fields, ids and lookup order match the inbox binding, and only the inflated layout differs.
 * inflate creates the tree and passes its root to bind. bind returns a full binding when every
 * view is found, and otherwise throws with the name of the first missing id.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

/**
 * Holds typed references to the views of adapter_feed_outbox_layout.xml, whose root is a ConstraintLayout; every field is set
 * once in the constructor and never reassigned.
 */
public final class AdapterFeedOutboxLayoutBinding {
  /**
   * Private; reached only through getRoot, typed as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final ImageView deliveredIndicator;

  @NonNull
  public final ImageView detailsFlag;

  @NonNull
  public final LinearLayout mmsView;

  @NonNull
  public final LinearLayout richCardsContainer;

  @NonNull
  public final HorizontalScrollView richCardsContainerParent;

  @NonNull
  public final MAEmojiTextView SMSBodyText;

  @NonNull
  public final CATextView SMStimeText;

  @NonNull
  public final Space spaceIndicator;

  private AdapterFeedOutboxLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull AvatarView avatar, @NonNull ImageView deliveredIndicator, @NonNull ImageView detailsFlag, @NonNull LinearLayout mmsView, @NonNull LinearLayout richCardsContainer, @NonNull HorizontalScrollView richCardsContainerParent, @NonNull MAEmojiTextView SMSBodyText, @NonNull CATextView SMStimeText, @NonNull Space spaceIndicator) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.deliveredIndicator = deliveredIndicator;
    this.detailsFlag = detailsFlag;
    this.mmsView = mmsView;
    this.richCardsContainer = richCardsContainer;
    this.richCardsContainerParent = richCardsContainerParent;
    this.SMSBodyText = SMSBodyText;
    this.SMStimeText = SMStimeText;
    this.spaceIndicator = spaceIndicator;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdapterFeedOutboxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from one and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdapterFeedOutboxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the View that bind receives is always the row's root rather
    // than the parent; attaching, when requested, is done afterwards with addView and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.adapter_feed_outbox_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdapterFeedOutboxLayoutBinding bind(@NonNull View rootView) {
    // The id of the latest lookup names the missing view in the exception below.
    int id;
    // Any failed lookup breaks out of this block straight to the throw below, so no partially
    // filled binding can be built.
    missingId: {
      // The first missing view in this order is the one reported: if delivered_indicator and
      // space_indicator are both absent, delivered_indicator is named.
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

      id = R.id.mms_view;
      LinearLayout mmsView = ViewBindings.findChildViewById(rootView, id);
      if (mmsView == null) {
        break missingId;
      }

      id = R.id.rich_cards_container;
      LinearLayout richCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (richCardsContainer == null) {
        break missingId;
      }

      id = R.id.rich_cards_container_parent;
      HorizontalScrollView richCardsContainerParent = ViewBindings.findChildViewById(rootView, id);
      if (richCardsContainerParent == null) {
        break missingId;
      }

      // This id keeps the layout's own mixed-case spelling, unlike the snake_case ids around it.
      id = R.id.SMSBodyText;
      MAEmojiTextView SMSBodyText = ViewBindings.findChildViewById(rootView, id);
      if (SMSBodyText == null) {
        break missingId;
      }

      id = R.id.SMStimeText;
      CATextView SMStimeText = ViewBindings.findChildViewById(rootView, id);
      if (SMStimeText == null) {
        break missingId;
      }

      id = R.id.space_indicator;
      Space spaceIndicator = ViewBindings.findChildViewById(rootView, id);
      if (spaceIndicator == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed; any other type throws
      // ClassCastException.
      return new AdapterFeedOutboxLayoutBinding((ConstraintLayout) rootView, avatar, deliveredIndicator, detailsFlag, mmsView, richCardsContainer, richCardsContainerParent, SMSBodyText, SMStimeText, spaceIndicator);
    }
    // Converts the numeric id of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
