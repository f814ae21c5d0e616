/*
 * Sets SubscriptionActivity's view fields from a view tree, and unbind releases them again.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

/**
 * Fills SubscriptionActivity's bound fields from its layout.
 */
public class SubscriptionActivity_ViewBinding implements Unbinder {
  private SubscriptionActivity target;

  public SubscriptionActivity_ViewBinding(SubscriptionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when the id is missing or the view has
    // another type.
    target.bundlesLayout = Utils.findRequiredViewAsType(source, R.id.bundles_layout, "field 'bundlesLayout'", LinearLayout.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ProgressBar.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  @Override
  public void unbind() {
    SubscriptionActivity target = this.target;
    // A second unbind throws rather than clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bundlesLayout = null;
    target.loading = null;
    target.mRoot = null;
  }
}
