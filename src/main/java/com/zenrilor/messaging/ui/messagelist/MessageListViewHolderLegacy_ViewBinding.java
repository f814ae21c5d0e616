/*
 * Fills a message-row holder's fields with views found inside one row's root view, and clears them
 * again in unbind. Each lookup goes through ButterKnife's Utils. Every view except the avatar is
 * required, so a row layout lacking any other id throws as soon as the holder is bound. No
 * listeners are attached, so unbind only has fields to clear, and it may be called only once.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public class MessageListViewHolderLegacy_ViewBinding implements Unbinder {
  /**
   * Holder being bound; set to null by unbind so that a repeated call can be detected.
   */
  private MessageListViewHolderLegacy target;

  public MessageListViewHolderLegacy_ViewBinding(MessageListViewHolderLegacy target, View source) {
    this.target = target;

    // Bound as a plain View with no cast, so any widget type under this id is accepted.
    target.mSpaceIndicator = Utils.findRequiredView(source, R.id.space_indicator, "field 'mSpaceIndicator'");
    target.SMStimeText = Utils.findRequiredViewAsType(source, R.id.SMStimeText, "field 'SMStimeText'", CATextView.class);
    target.SMSdeliveryText = Utils.findRequiredViewAsType(source, R.id.SMSdeliveryText, "field 'SMSdeliveryText'", CATextView.class);
    target.SMStypeText = Utils.findRequiredViewAsType(source, R.id.SMStypeText, "field 'SMStypeText'", CATextView.class);
    target.SMSBodyText = Utils.findRequiredViewAsType(source, R.id.SMSBodyText, "field 'SMSBodyText'", MAEmojiTextView.class);
    target.mMmsView = Utils.findRequiredViewAsType(source, R.id.mms_view, "field 'mMmsView'", LinearLayout.class);
    target.mDeliveredIndicator = Utils.findRequiredViewAsType(source, R.id.delivered_indicator, "field 'mDeliveredIndicator'", ImageView.class);
    target.mDetailsIndicator = Utils.findRequiredViewAsType(source, R.id.details_indicator, "field 'mDetailsIndicator'", ImageView.class);
    target.mFlagIndicator = Utils.findRequiredViewAsType(source, R.id.details_flag, "field 'mFlagIndicator'", AppCompatImageView.class);
    // The only optional lookup: a row layout without this id leaves avatarView null instead of
    // throwing, so code that uses it must check for null first.
    target.avatarView = Utils.findOptionalViewAsType(source, R.id.avatar, "field 'avatarView'", AvatarView.class);
    target.subscriptionPrefix = Utils.findRequiredViewAsType(source, R.id.subscription_prefix, "field 'subscriptionPrefix'", CATextView.class);
    target.subscriptionView = Utils.findRequiredViewAsType(source, R.id.subscription_received, "field 'subscriptionView'", SubscriptionView.class);
  }

  @Override
  public void unbind() {
    MessageListViewHolderLegacy target = this.target;
    // Rejects a second unbind; the holder is detached here before its fields are cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSpaceIndicator = null;
    target.SMStimeText = null;
    target.SMSdeliveryText = null;
    target.SMStypeText = null;
    target.SMSBodyText = null;
    target.mMmsView = null;
    target.mDeliveredIndicator = null;
    target.mDetailsIndicator = null;
    target.mFlagIndicator = null;
    // This may already be null when the layout had no avatar; setting it to null again changes
    // nothing.
    target.avatarView = null;
    target.subscriptionPrefix = null;
    target.subscriptionView = null;
  }
}
