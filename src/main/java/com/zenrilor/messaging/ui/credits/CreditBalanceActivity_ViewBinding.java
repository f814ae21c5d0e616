/*
 * Binds the activity's views by id. The constructor looks up each id in source and stores the
 * result in the target's package-private field; if a view is missing or has the wrong type, the
 * lookup throws with the field named in the message. unbind nulls those fields and the binder's
 * own reference, so a second unbind throws IllegalStateException.
 */
package com.zenrilor.messaging.ui.credits;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;

public class CreditBalanceActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind; this is the state unbind checks.
   */
  private CreditBalanceActivity target;

  public CreditBalanceActivity_ViewBinding(CreditBalanceActivity target, View source) {
    this.target = target;

    // The root needs no cast, since the field is a plain View.
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.balanceTitle = Utils.findRequiredViewAsType(source, R.id.balance_token_title, "field 'balanceTitle'", CATextView.class);
    target.tokenValue = Utils.findRequiredViewAsType(source, R.id.token_value, "field 'tokenValue'", CATextView.class);
    target.refreshButton = Utils.findRequiredViewAsType(source, R.id.refresh_button, "field 'refreshButton'", AppCompatImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    target.helpText = Utils.findRequiredViewAsType(source, R.id.credits_help_text, "field 'helpText'", CATextView.class);
    target.buyCreditsButton = Utils.findRequiredViewAsType(source, R.id.button_credits, "field 'buyCreditsButton'", Button.class);
    target.inappSubscriptions = Utils.findRequiredViewAsType(source, R.id.inapp_subscription, "field 'inappSubscriptions'", Button.class);
    target.creditsLayout = Utils.findRequiredViewAsType(source, R.id.buy_credits, "field 'creditsLayout'", ConstraintLayout.class);
    target.redeemCreditsButton = Utils.findRequiredViewAsType(source, R.id.redeem_credits_button, "field 'redeemCreditsButton'", Button.class);
    target.watchVideosButton = Utils.findRequiredViewAsType(source, R.id.earn_credits_button, "field 'watchVideosButton'", Button.class);
  }

  @Override
  public void unbind() {
    CreditBalanceActivity target = this.target;
    // This check is what makes a repeated unbind fail, instead of silently nulling fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the binder no longer points at the activity
    // once unbind returns.
    this.target = null;

    target.mRoot = null;
    target.balanceTitle = null;
    target.tokenValue = null;
    target.refreshButton = null;
    target.title = null;
    target.helpText = null;
    target.buyCreditsButton = null;
    target.inappSubscriptions = null;
    target.creditsLayout = null;
    target.redeemCreditsButton = null;
    target.watchVideosButton = null;
  }
}
