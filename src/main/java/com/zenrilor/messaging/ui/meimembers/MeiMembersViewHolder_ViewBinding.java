/*
 * Binds the seven view fields of a MeiMembersViewHolder to the views found by id in a row, and
 * clears them again through unbind.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEmojiTextView;

public class MeiMembersViewHolder_ViewBinding implements Unbinder {
  private MeiMembersViewHolder target;

  public MeiMembersViewHolder_ViewBinding(MeiMembersViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if its id is missing or the view has
    // another type. The row layout must therefore contain all seven ids with matching view types.
    target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'mAvatarView'", AvatarView.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.nameText, "field 'nameText'", MAEmojiTextView.class);
    target.numberText = Utils.findRequiredViewAsType(source, R.id.numberText, "field 'numberText'", CATextView.class);
    target.numberCategoryText = Utils.findRequiredViewAsType(source, R.id.numberCategory, "field 'numberCategoryText'", CATextView.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.parentLayout, "field 'parentLayout'", LinearLayout.class);
    target.contactMei = Utils.findRequiredViewAsType(source, R.id.mei_indicator, "field 'contactMei'", CATextView.class);
    target.indicatorBg = Utils.findRequiredViewAsType(source, R.id.indicator_bg, "field 'indicatorBg'", ImageView.class);
  }

  @Override
  public void unbind() {
    MeiMembersViewHolder target = this.target;
    // Because target is cleared before the fields, a second unbind throws instead of quietly
    // repeating. After unbind the holder's view fields are null and must not be used.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarView = null;
    target.nameText = null;
    target.numberText = null;
    target.numberCategoryText = null;
    target.parentLayout = null;
    target.contactMei = null;
    target.indicatorBg = null;
  }
}
