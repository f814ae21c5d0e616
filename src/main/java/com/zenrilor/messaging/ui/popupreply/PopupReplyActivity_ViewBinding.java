/*
 * Butter Knife-style binder: the constructor takes the compose view from the inflated layout and
 * assigns it to the activity, and unbind clears that field. It can be unbound only once, because
 * unbind drops its target and throws IllegalStateException on a second call.
 */
package com.zenrilor.messaging.ui.popupreply;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.ComposeView;

public class PopupReplyActivity_ViewBinding implements Unbinder {
  private PopupReplyActivity target;

  public PopupReplyActivity_ViewBinding(PopupReplyActivity target, View source) {
    this.target = target;

    // If the layout has no view with this id, or the view is not a ComposeView, the lookup throws
    // instead of leaving the field null.
    target.mComposeView = Utils.findRequiredViewAsType(source, R.id.message_container, "field 'mComposeView'", ComposeView.class);
  }

  @Override
  public void unbind() {
    PopupReplyActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mComposeView = null;
  }
}
