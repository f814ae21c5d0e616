/*
 * Fills a login activity's view fields by finding each view in a root view by id. The fields cover
 * the phone and country-code inputs, the verification-code input, the login and resend controls,
 * the links, a terms checkbox, a country spinner and a progress bar. The constructor does every
 * lookup at once, so the layout must contain all eighteen ids. Unbind sets every field to null and
 * can run only once.
 */
package com.zenrilor.messaging.ui.login;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.R;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null means the bindings were cleared.
   */
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // A missing id or a wrong view class makes the lookup throw, so construction fails before the
    // later fields are set.
    target.meiLogo = Utils.findRequiredViewAsType(source, R.id.mei_logo_header, "field 'meiLogo'", AppCompatImageView.class);
    target.numberInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_number, "field 'numberInputLayout'", TextInputLayout.class);
    target._phoneNumberText = Utils.findRequiredViewAsType(source, R.id.input_number, "field '_phoneNumberText'", MAEditText.class);
    target._loginButton = Utils.findRequiredViewAsType(source, R.id.btn_login, "field '_loginButton'", FrameLayout.class);
    target._loginText = Utils.findRequiredViewAsType(source, R.id.btn_login_text, "field '_loginText'", CATextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.login_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.resendButton = Utils.findRequiredViewAsType(source, R.id.btn_resend, "field 'resendButton'", CATextView.class);
    target.modifyNumber = Utils.findRequiredViewAsType(source, R.id.modify_number, "field 'modifyNumber'", CATextView.class);
    target._skipLink = Utils.findRequiredViewAsType(source, R.id.link_skip, "field '_skipLink'", TextView.class);
    target._checkBox = Utils.findRequiredViewAsType(source, R.id.checkBox, "field '_checkBox'", AppCompatCheckBox.class);
    target._termsLink = Utils.findRequiredViewAsType(source, R.id.sentence_terms, "field '_termsLink'", TextView.class);
    // Looked up as a plain View with no cast, so any view type with this id is accepted.
    target.mBackground = Utils.findRequiredView(source, R.id.root, "field 'mBackground'");
    target.countryList = Utils.findRequiredViewAsType(source, R.id.countryList, "field 'countryList'", AppCompatSpinner.class);
    target.countryCodeText = Utils.findRequiredViewAsType(source, R.id.input_country, "field 'countryCodeText'", MAEditText.class);
    target.countryCodeInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_country, "field 'countryCodeInputLayout'", TextInputLayout.class);
    target.countryCodeSymbol = Utils.findRequiredViewAsType(source, R.id.country_prefix, "field 'countryCodeSymbol'", CATextView.class);
    target.verificationCodeInput = Utils.findRequiredViewAsType(source, R.id.input_layout_verification_code, "field 'verificationCodeInput'", TextInputLayout.class);
    target.verificationCodeText = Utils.findRequiredViewAsType(source, R.id.verification_code, "field 'verificationCodeText'", MAEditText.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Calling unbind again throws here, because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null drops the activity's references to its views once unbind has run.
    target.meiLogo = null;
    target.numberInputLayout = null;
    target._phoneNumberText = null;
    target._loginButton = null;
    target._loginText = null;
    target.progressBar = null;
    target.resendButton = null;
    target.modifyNumber = null;
    target._skipLink = null;
    target._checkBox = null;
    target._termsLink = null;
    target.mBackground = null;
    target.countryList = null;
    target.countryCodeText = null;
    target.countryCodeInputLayout = null;
    target.countryCodeSymbol = null;
    target.verificationCodeInput = null;
    target.verificationCodeText = null;
  }
}
