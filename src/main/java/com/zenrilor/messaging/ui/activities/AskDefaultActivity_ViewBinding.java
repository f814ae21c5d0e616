/*
 * The constructor copies six views from source into AskDefaultActivity's fields, and unbind sets
 * them to null and drops the activity, so the binding holds no views afterwards. Each description
 * string names the field in the error raised when a view is missing or of the wrong class.
 */
package com.zenrilor.messaging.ui.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

/**
 * Binds the background, logo, title, skip and next buttons and the bottom bar onto
 * AskDefaultActivity; every lookup is required, so a missing id throws during binding.
 */
public class AskDefaultActivity_ViewBinding implements Unbinder {
  private AskDefaultActivity target;

  @UiThread
  public AskDefaultActivity_ViewBinding(AskDefaultActivity target, View source) {
    this.target = target;

    // mBackground is taken as a plain View, with no class check, unlike the other five.
    target.mBackground = Utils.findRequiredView(source, R.id.root, "field 'mBackground'");
    target.meiLogo = Utils.findRequiredViewAsType(source, R.id.mei_logo, "field 'meiLogo'", AppCompatImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", CATextView.class);
    target.skipButton = Utils.findRequiredViewAsType(source, R.id.skip_button, "field 'skipButton'", CATextView.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'nextButton'", CATextView.class);
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar, "field 'bottomBar'", LinearLayoutCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AskDefaultActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackground = null;
    target.meiLogo = null;
    target.title = null;
    target.skipButton = null;
    target.nextButton = null;
    target.bottomBar = null;
  }
}
