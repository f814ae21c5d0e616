/*
 * Connects WelcomeAIFragment's annotated view fields to views in its inflated layout and clears
 * them again. The constructor looks up each id in source: ballView, mTitle and mSubTitle are
 * optional and stay null when absent, while the other five throw if missing or of the wrong type.
 * unbind drops the references and refuses a second call.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.BallView;
import com.zenrilor.messaging.ui.views.CATextView;

public class WelcomeAIFragment_ViewBinding implements Unbinder {
  private WelcomeAIFragment target;

  public WelcomeAIFragment_ViewBinding(WelcomeAIFragment target, View source) {
    this.target = target;

    target.ballView = Utils.findOptionalViewAsType(source, R.id.new_mei_message_gif_view, "field 'ballView'", BallView.class);
    target.mTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_title, "field 'mTitle'", CATextView.class);
    target.mSubTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_subtitle, "field 'mSubTitle'", CATextView.class);
    // From here on the lookups are required and throw IllegalStateException naming the field when
    // the id is missing.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.alertLayout = Utils.findRequiredViewAsType(source, R.id.alert_layout, "field 'alertLayout'", ConstraintLayout.class);
    target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.text_container, "field 'mRootBackground'", LinearLayout.class);
    target.tvAlert = Utils.findRequiredViewAsType(source, R.id.tv_alert, "field 'tvAlert'", CATextView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.image_arrow, "field 'arrowView'", AppCompatImageView.class);
  }

  @Override
  public void unbind() {
    WelcomeAIFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ballView = null;
    target.mTitle = null;
    target.mSubTitle = null;
    target.mToolbar = null;
    target.alertLayout = null;
    target.mRootBackground = null;
    target.tvAlert = null;
    target.arrowView = null;
  }
}
