/*
 * Attaches WelcomeActivity's pager, arrow images, root view and skip label by id, and releases
 * them in unbind, which throws if called twice. All five lookups are required, so a layout lacking
 * any of these ids fails when the binding is built.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  public WelcomeActivity_ViewBinding(WelcomeActivity target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.welcome_pager, "field 'mPager'", ViewPager.class);
    target.mPrevious = Utils.findRequiredViewAsType(source, R.id.leftArrow, "field 'mPrevious'", ImageView.class);
    target.mNext = Utils.findRequiredViewAsType(source, R.id.rightArrow, "field 'mNext'", ImageView.class);
    // mBackground is looked up without a type check, so any view with the root id is accepted.
    target.mBackground = Utils.findRequiredView(source, R.id.root, "field 'mBackground'");
    target.mSkip = Utils.findRequiredViewAsType(source, R.id.welcome_skip, "field 'mSkip'", CATextView.class);
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mPrevious = null;
    target.mNext = null;
    target.mBackground = null;
    target.mSkip = null;
  }
}
