/*
 * Binds CompatibilityActivity's root view, toolbar and title text view from the source view in the
 * constructor, and unbind clears those fields again; unbind may run only once.
 */
package com.zenrilor.personality;

import android.view.View;
import androidx.appcompat.widget.Toolbar;
import com.zenrilor.messaging.ui.views.CATextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

/**
 * Fills CompatibilityActivity's bound fields from its layout.
 */
public class CompatibilityActivity_ViewBinding implements Unbinder {
  private CompatibilityActivity target;

  public CompatibilityActivity_ViewBinding(CompatibilityActivity target, View source) {
    this.target = target;

    // Each lookup throws when the source has no view with that id, and the message names the
    // field.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", CATextView.class);
  }

  @Override
  public void unbind() {
    CompatibilityActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second unbind fails at the check above.
    this.target = null;

    target.mRoot = null;
    target.mToolbar = null;
    target.title = null;
  }
}
