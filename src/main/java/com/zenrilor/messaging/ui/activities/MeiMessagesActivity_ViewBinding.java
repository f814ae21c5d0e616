package com.zenrilor.messaging.ui.activities;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

/**
 * Binds the root and the optional fab onto MeiMessagesActivity; the root is required, the fab may
 * be missing from the layout.
 */
public class MeiMessagesActivity_ViewBinding implements Unbinder {
  private MeiMessagesActivity target;

  @UiThread
  public MeiMessagesActivity_ViewBinding(MeiMessagesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeiMessagesActivity_ViewBinding(MeiMessagesActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.fab = Utils.findOptionalViewAsType(source, R.id.fab, "field 'fab'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MeiMessagesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.fab = null;
  }
}
