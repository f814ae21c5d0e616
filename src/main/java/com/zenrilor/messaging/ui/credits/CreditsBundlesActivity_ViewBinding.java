/*
 * Connects a CreditsBundlesActivity to an inflated layout: the constructor finds three views under
 * the given root and stores them on the activity, and unbind clears them again. Each lookup is
 * required, so a layout missing any of these ids fails when binding rather than leaving a null
 * field for later code.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messaging.R;

public class CreditsBundlesActivity_ViewBinding implements Unbinder {
  private CreditsBundlesActivity target;

  public CreditsBundlesActivity_ViewBinding(CreditsBundlesActivity target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.bundlesLayout = Utils.findRequiredViewAsType(source, R.id.opts_bundles, "field 'bundlesLayout'", LinearLayout.class);
    target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CreditsBundlesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.bundlesLayout = null;
    target.loading = null;
  }
}
