/*
 * Assigns WelcomePersonalityFragment's pie chart and title fields from a root view on
 * construction, and sets them back to null on unbind, which can run only once.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.personality.PersonalityView;

public class WelcomePersonalityFragment_ViewBinding implements Unbinder {
  private WelcomePersonalityFragment target;

  @UiThread
  public WelcomePersonalityFragment_ViewBinding(WelcomePersonalityFragment target,
      View source) {
    this.target = target;

    // Throws IllegalStateException if either id is missing from source or is not of the given
    // class.
    target.pieChart = Utils.findRequiredViewAsType(source, R.id.pie_chart, "field 'pieChart'", PersonalityView.class);
    target.mPersonalityTitle = Utils.findRequiredViewAsType(source, R.id.welcome_personality_title, "field 'mPersonalityTitle'", CATextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomePersonalityFragment target = this.target;
    // The null target marks the binding as already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pieChart = null;
    target.mPersonalityTitle = null;
  }
}
