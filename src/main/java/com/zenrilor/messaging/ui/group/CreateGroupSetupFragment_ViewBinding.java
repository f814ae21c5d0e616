/*
 * Fills a group-setup fragment's view fields by finding each view in an inflated root by resource
 * id and casting it to the field's type, and clears them again on unbind. The binding holds the
 * fragment until unbind, which can run only once and leaves the fragment's view fields null.
 */
package com.zenrilor.messaging.ui.group;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.AutoCompleteContactView;
import com.zenrilor.messaging.ui.views.AvatarView;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

public class CreateGroupSetupFragment_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind; null marks the bindings as already cleared.
   */
  private CreateGroupSetupFragment target;

  public CreateGroupSetupFragment_ViewBinding(CreateGroupSetupFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view has another class, and the
    // message names the field.
    target.groupSubject = Utils.findRequiredViewAsType(source, R.id.input_title, "field 'groupSubject'", MAEditText.class);
    target.profileImageGroup = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImageGroup'", AvatarView.class);
    target.groupMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'groupMembers'", AutoCompleteContactView.class);
    target.fabDone = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fabDone'", ImageButton.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", CATextView.class);
  }

  @Override
  public void unbind() {
    CreateGroupSetupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a second unbind fails at the check above.
    this.target = null;

    target.groupSubject = null;
    target.profileImageGroup = null;
    target.groupMembers = null;
    target.fabDone = null;
    target.textView = null;
  }
}
