/*
 * Butter Knife binding that finds the alert's views in a source view by id, stores them in
 * MeiAlertView's fields and nulls them again on unbind. Each typed lookup throws if the id is
 * missing or the view has another type.
 */
package com.zenrilor.messaging.ui.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;

public class MeiAlertView_ViewBinding implements Unbinder {
  private MeiAlertView target;

  @UiThread
  public MeiAlertView_ViewBinding(MeiAlertView target, View source) {
    this.target = target;

    target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.rootBackground, "field 'mRootBackground'", CardView.class);
    target.tvAlert = Utils.findRequiredViewAsType(source, R.id.tv_alert, "field 'tvAlert'", CATextView.class);
    target.arrowView = Utils.findRequiredViewAsType(source, R.id.image_arrow, "field 'arrowView'", CardView.class);
    target.meiAlertView = Utils.findRequiredViewAsType(source, R.id.response_option_layout, "field 'meiAlertView'", LinearLayout.class);
    // mRootView is bound as a plain View, with no type check.
    target.mRootView = Utils.findRequiredView(source, R.id.alert_layout, "field 'mRootView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MeiAlertView target = this.target;
    // unbind may run only once; a second call throws because the target has already been set to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootBackground = null;
    target.tvAlert = null;
    target.arrowView = null;
    target.meiAlertView = null;
    target.mRootView = null;
  }
}
