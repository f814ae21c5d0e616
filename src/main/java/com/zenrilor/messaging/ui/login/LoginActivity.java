/*
 * Runs a two-step phone login on one screen. In the number step, a country code, number and
 * accepted terms lead requestCode to ask the server for a code. In the code step, verifyCode sends
 * the typed code, and loggedIn stores the returned ids in CAPreferences and ContactsDatabase.
 * mCodeSentTo is the step state: null means the button requests a code, non-null means it verifies
 * one. showNumberStep and showCodeStep swap the visible fields, and setBusy locks the button while
 * a request is out.
 */
package com.zenrilor.messaging.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.models.User;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.adapter.CountriesListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.MAEditText;
import com.zenrilor.personality.WebService;

import org.json.JSONException;
import org.json.JSONObject;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Logs the user in to Mei with their phone number: a country and number are entered and the terms
 * accepted, the server sends a verification code to that number, and the code entered here logs
 * the user in (their ids are stored for every later call). Skip leaves without logging in.
 */
public class LoginActivity extends CACompatActivity {
    @BindView(R.id.mei_logo_header) AppCompatImageView meiLogo;
    @BindView(R.id.input_layout_number) TextInputLayout numberInputLayout;
    @BindView(R.id.input_number) MAEditText _phoneNumberText;
    @BindView(R.id.btn_login) FrameLayout _loginButton;
    @BindView(R.id.btn_login_text) CATextView _loginText;
    @BindView(R.id.login_progress_bar) ProgressBar progressBar;
    @BindView(R.id.btn_resend) CATextView resendButton;
    @BindView(R.id.modify_number) CATextView modifyNumber;
    @BindView(R.id.link_skip) TextView _skipLink;
    @BindView(R.id.checkBox) AppCompatCheckBox _checkBox;
    @BindView(R.id.sentence_terms) TextView _termsLink;
    @BindView(R.id.root) View mBackground;
    @BindView(R.id.countryList) AppCompatSpinner countryList;
    @BindView(R.id.input_country) MAEditText countryCodeText;
    @BindView(R.id.input_layout_country) TextInputLayout countryCodeInputLayout;
    @BindView(R.id.country_prefix) CATextView countryCodeSymbol;
    @BindView(R.id.input_layout_verification_code) TextInputLayout verificationCodeInput;
    @BindView(R.id.verification_code) MAEditText verificationCodeText;

    /** The number the code was sent to (international form), null before that. */
    private String mCodeSentTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding has to follow setContentView, since the bound views only exist once the layout
        // is inflated.
        ButterKnife.bind(this);
        showToolbar(false);
        mBackground.setBackgroundColor(ThemeManager.getColor());

        String[] names = getResources().getStringArray(R.array.CountryNames);
        countryList.setAdapter(new CountriesListAdapter(this, names));
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // CountryCodes is read at the same position as CountryNames, so the two arrays
                // must stay aligned; only the text before the first comma is used, so an entry
                // "X,Y" fills in "X".
                countryCodeText.setText(getResources().getStringArray(R.array.CountryCodes)[position].split(",")[0]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The same button serves both steps, chosen by whether a code has already been sent.
        _loginButton.setOnClickListener(v -> {
            if (mCodeSentTo == null) requestCode();
            else verifyCode();
        });
        // Resend clears the sent number and runs the request again, which re-reads the number
        // fields that are hidden but still hold their text.
        resendButton.setOnClickListener(v -> {
            mCodeSentTo = null;
            requestCode();
        });
        modifyNumber.setOnClickListener(v -> showNumberStep());
        // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
        _skipLink.setOnClickListener(v -> finish());
        _termsLink.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.domain) + "/terms"))));
        showNumberStep();
    }

    /** The number in international form (+ country code, digits only), or null if it is not complete. */
    String enteredNumber() {
        // Both fields are reduced to digits, so a code of "+49" and a number of "030 1234-567"
        // give "+490301234567".
        String code = String.valueOf(countryCodeText.getText()).replaceAll("[^0-9]", "");
        String number = String.valueOf(_phoneNumberText.getText()).replaceAll("[^0-9]", "");
        // An empty code, a code of "0" or fewer than four number digits counts as incomplete.
        if (code.isEmpty() || code.equals("0") || number.length() < 4) return null;
        return "+" + code + number;
    }

    private void requestCode() {
        final String number = enteredNumber();
        if (number == null) {
            numberInputLayout.setError(getString(R.string.login_invalid_number));
            return;
        }
        // The number error is cleared before the terms check, so only the current problem is
        // shown.
        numberInputLayout.setError(null);
        if (!_checkBox.isChecked()) {
            _checkBox.setError(getString(R.string.login_accept_terms));
            return;
        }
        // Disabling the button while the request is out keeps a double tap from sending two codes.
        setBusy(true);
        WebService.requestLoginCode(number, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                setBusy(false);
                // The number is remembered only after the server accepts, so a failed request
                // leaves the screen in the number step.
                mCodeSentTo = number;
                showCodeStep();
            }

            @Override
            public void onFailure(String failure) {
                setBusy(false);
                numberInputLayout.setError(getString(R.string.login_failed));
            }
        });
    }

    private void verifyCode() {
        String code = String.valueOf(verificationCodeText.getText()).trim();
        if (TextUtils.isEmpty(code)) {
            verificationCodeInput.setError(getString(R.string.login_enter_code));
            return;
        }
        setBusy(true);
        // The number is captured at send time, so a resend or number change made while waiting
        // cannot change which number gets stored.
        final String number = mCodeSentTo;
        WebService.verifyLoginCode(number, code, new OptPollingResponseListener() {
            @Override
            public void onSuccess(String response) {
                setBusy(false);
                try {
                    // A response that is not a JSON object, or that lacks a required field read in
                    // loggedIn, ends up as the wrong-code error.
                    loggedIn(number, new JSONObject(response));
                } catch (JSONException e) {
                    verificationCodeInput.setError(getString(R.string.login_wrong_code));
                }
            }

            @Override
            public void onFailure(String failure) {
                setBusy(false);
                verificationCodeInput.setError(getString(R.string.login_wrong_code));
            }
        });
    }

    /** Stores the user the server answered with as the active user, and leaves. */
    private void loggedIn(String number, JSONObject user) throws JSONException {
        CAPreferences.setString(CAPreference.HASHED_USER_ID, user.getString("hashed_user_id"));
        CAPreferences.setString(CAPreference.ENCRYPTED_USER_ID, user.getString("encrypted_user_id"));
        CAPreferences.setString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT, number);
        CAPreferences.setString(CAPreference.MY_NATIONAL_PHONE_NUMBER, CrushhUtils.formatNumberToNational(number));
        CUser me = new CUser();
        me.setUserID(user.getInt("user_id"));
        // The number doubles as the display name and user name, since the response carries
        // neither.
        me.setName(number);
        me.setNumber(number);
        me.setUserName(number);
        me.setApiKey(user.optString("api_key"));
        me.setEncryptedHash(user.getString("encrypted_user_id"));
        me.setActiveUser(1);
        me.setDMEnabled(true);
        ContactsDatabase db = new ContactsDatabase(this);
        db.addUser(me);
        db.setUserToActive(me.getUserID());
        User crushhUser = new User();
        crushhUser.id = number;
        CrushhUtils.setLoggedInUser(this, crushhUser);
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true);
        setResult(RESULT_OK);
        finish();
    }

    private void showNumberStep() {
        // Clearing the sent number sends the shared button back to requesting a code.
        mCodeSentTo = null;
        numberInputLayout.setVisibility(View.VISIBLE);
        countryCodeInputLayout.setVisibility(View.VISIBLE);
        countryList.setVisibility(View.VISIBLE);
        _checkBox.setVisibility(View.VISIBLE);
        _termsLink.setVisibility(View.VISIBLE);
        verificationCodeInput.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        modifyNumber.setVisibility(View.GONE);
        _loginText.setText(R.string.login_send_code);
    }

    private void showCodeStep() {
        numberInputLayout.setVisibility(View.GONE);
        countryCodeInputLayout.setVisibility(View.GONE);
        countryList.setVisibility(View.GONE);
        _checkBox.setVisibility(View.GONE);
        _termsLink.setVisibility(View.GONE);
        verificationCodeInput.setVisibility(View.VISIBLE);
        // Relies on mCodeSentTo being set before this is called, which requestCode does just
        // beforehand.
        verificationCodeInput.setHint(getString(R.string.login_code_sent_to, mCodeSentTo));
        resendButton.setVisibility(View.VISIBLE);
        modifyNumber.setVisibility(View.VISIBLE);
        _loginText.setText(R.string.login);
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the text's space, so the button keeps its size while
        // the progress bar shows.
        _loginText.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
        _loginButton.setEnabled(!busy);
    }
}
