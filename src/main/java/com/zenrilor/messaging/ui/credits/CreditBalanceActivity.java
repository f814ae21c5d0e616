/*
 * Displays the user's credit balance fetched from the server and offers buttons to buy bundles,
 * subscribe, redeem a code or watch a rewarded ad. onCreate binds the views, builds a
 * non-cancelable progress dialog and immediately calls updateTokens. updateTokens shows that
 * dialog, queries CreditsUtil.getTokensBalance, and writes the outcome into tokenValue and
 * preferences. The refresh button, a successful rewarded ad, and returns from the bundle (1146)
 * and subscription (1148) screens all run updateTokens again. Theme, font and background styling
 * is applied through callbacks registered with LiveViewManager in onCreate.
 */
package com.zenrilor.messaging.ui.credits;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.constants.Constants;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.ui.views.InsufficientCreditsDialog;
import com.zenrilor.messaging.utils.Console;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditBalanceActivity extends CACompatActivity {
    /**
     * Used as the tag when the raw balance response is logged.
     */
    private static final String TAG = CreditBalanceActivity.class.getSimpleName();

    @BindView(R.id.buy_credits)
    ConstraintLayout creditsLayout;

    @BindView(R.id.balance_token_title)
    CATextView balanceTitle;
    @BindView(R.id.token_value)
    CATextView tokenValue;

    @BindView(R.id.refresh_button)
    AppCompatImageView refreshButton;

    @BindView(R.id.toolbar_title)
    CATextView title;

    @BindView(R.id.credits_help_text)
    CATextView helpText;

    @BindView(R.id.button_credits)
    Button buyCreditsButton;

    @BindView(R.id.redeem_credits_button)
    Button redeemCreditsButton;

    @BindView(R.id.root)
    View mRoot;

    @BindView(R.id.earn_credits_button)
    Button watchVideosButton;

    @BindView(R.id.inapp_subscription)
    Button inappSubscriptions;

    /**
     * Static, so all instances of this activity share it, and each onCreate replaces it with a
     * dialog tied to the newest instance; every later use checks for null and isShowing first.
     */
    private static ProgressDialog dialog;
    /**
     * Kept so that updateTokens can test isFinishing before showing the dialog, and so the font
     * callbacks have a context for FontManager.
     */
    private CACompatActivity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_credits);
        // Must follow setContentView, because ButterKnife looks the ids up in the inflated layout;
        // every @BindView field stays null until this call, and the binder throws if any id is
        // missing.
        ButterKnife.bind(this);
        showBackButton(true);

        mContext = this;
        // Created before the first updateTokens so that call can show it; setCancelable(false)
        // keeps the user from dismissing it while the request is pending.
        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.loading_please_wait));

        updateTokens();

        setTitle(getString(R.string.my_credits));
        setTitleCentered();

        // refresh token balance button
        refreshButton.setOnClickListener(v -> updateTokens());

        // The watch-video button is shown, and an ad is preloaded, only when
        // SlidingTabsFragment.supportsAds returns true; otherwise the button is GONE and loadAd is
        // never called.
        boolean providesRewards = SlidingTabsFragment.supportsAds();
        // One dialog instance serves every watch-video click on this screen.
        InsufficientCreditsDialog insufficientCreditsDialog = new InsufficientCreditsDialog(this);

        watchVideosButton.setVisibility(providesRewards ? View.VISIBLE : View.GONE);
        if (providesRewards) {
            insufficientCreditsDialog.loadAd();
        }

        // Live view features
        LiveViewManager.registerView(CAPreference.FONT_FAMILY, this, key -> {
            buyCreditsButton.setTypeface(FontManager.getFont(mContext, 9));
            inappSubscriptions.setTypeface(FontManager.getFont(mContext, 9));
            redeemCreditsButton.setTypeface(FontManager.getFont(mContext, 9));
            watchVideosButton.setTypeface(FontManager.getFont(mContext, 9));
        });
        LiveViewManager.registerView(CAPreference.FONT_WEIGHT, this, key -> {
            buyCreditsButton.setTypeface(FontManager.getFont(mContext, 9));
            redeemCreditsButton.setTypeface(FontManager.getFont(mContext, 9));
            inappSubscriptions.setTypeface(FontManager.getFont(mContext, 9));
            watchVideosButton.setTypeface(FontManager.getFont(mContext, 9));
        });
        // SRC_ATOP replaces the colour of the drawable's visible pixels and keeps its shape, so
        // each button takes the theme colour with its text colour set to match.
        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            buyCreditsButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyCreditsButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            inappSubscriptions.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            inappSubscriptions.setTextColor(ThemeManager.getTextOnColorPrimary());
            redeemCreditsButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            redeemCreditsButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            watchVideosButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            watchVideosButton.setTextColor(ThemeManager.getTextOnColorPrimary());

            // When either flavor constant equals "prod", ignoring case, the buy and subscription
            // buttons are tinted again with a lighter theme colour and secondary text, overriding
            // the tint just applied; redeem and watch keep the primary tint.
            if ("prod".equalsIgnoreCase(Constants.HUAWEI_FLAVOR) || "prod".equalsIgnoreCase(Constants.SAMSUNG_FLAVOR)) {
                int bgColor = ColorUtils.lighten(ThemeManager.getColor());
                buyCreditsButton.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
                buyCreditsButton.setTextColor(ThemeManager.getTextOnColorSecondary());
                inappSubscriptions.getBackground().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);
                inappSubscriptions.setTextColor(ThemeManager.getTextOnColorSecondary());
            }
        });
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> creditsLayout.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.SRC_ATOP));

        // start credits bundles activity
        //noinspection deprecation
        buyCreditsButton.setOnClickListener(view -> startActivityForResult(new Intent(this, CreditsBundlesActivity.class), 1146));
        // Only request codes 1146 and 1148 are tested in onActivityResult to trigger a balance
        // refresh.
        inappSubscriptions.setOnClickListener(view -> startActivityForResult(new Intent(this, SubscriptionActivity.class), 1148));
        redeemCreditsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent redeemIntent = new Intent(CreditBalanceActivity.this, RedeemCreditsActivity.class);
                startActivityForResult(redeemIntent, 1150);
            }
        });
        watchVideosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The success path clicks refreshButton programmatically, which runs updateTokens
                // through its click listener; the failure path posts its toast through
                // runOnUiThread, so it is shown on the main thread whichever thread calls
                // onFailure.
                insufficientCreditsDialog.setShowWhenLoaded(true);
                insufficientCreditsDialog.addListener(new GeneralResponseListener() {

                    @Override
                    public void onSuccess(String message) {
                        refreshButton.performClick();
                    }

                    @Override
                    public void onFailure(String error) {
                        CreditBalanceActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Console.toastThemed(getString(R.string.loading_please_wait), true, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
                insufficientCreditsDialog.showAd();
            }
        });

        // These colours and sizes are set once, outside any LiveViewManager callback, so they keep
        // the values read at creation time.
        refreshButton.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        balanceTitle.setTextSize(20);
        balanceTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tokenValue.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tokenValue.setShadowLayer(10, 0, 0, ThemeManager.getTextOnBackgroundPrimary());
        tokenValue.setTextSize(44);
        showTokenBalance(false, false);
        // LinkMovementMethod lets the user tap the links in the help text; without it the links
        // would render but not respond.
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
        helpText.setLinksClickable(true);
        helpText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> mRoot.setBackgroundColor(ThemeManager.getBackgroundColor()));

    }

    /**
     * Shows the dialog only if it exists and is not already showing, and only while the activity
     * is not finishing; a failed show is swallowed, so the request still goes out. Success,
     * failure and the encoding exception each dismiss the dialog. If the response has an "error"
     * key, a snackbar appears and tokenValue shows "-". If it has a "balance" key, the value is
     * shown and stored. Any other response leaves the displayed text unchanged.
     */
    public void updateTokens() {

        if (dialog != null && !dialog.isShowing() && mContext != null && !mContext.isFinishing()) {
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
        try {
            CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {

                @Override
                public void onSuccess(JSONObject object) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Log.d(TAG, object.toString());

                    try {
                        // Keys are found by searching the serialized JSON, and "error" is checked
                        // before "balance". For example, {"balance":"25","consecutive_days":"3"}
                        // displays 25 and stores both values. A key that occurs only inside a
                        // nested object still matches here; getString then throws, and the catch
                        // below handles it.
                        if (object.toString().contains("\"error\":")) {
                            String errorMessage = object.getString("error");
                            // A positive int passed as a Snackbar duration is read as
                            // milliseconds, so this snackbar stays for 5000 ms.
                            Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " " + errorMessage, (int) TimeUnit.SECONDS.toMillis(5)).show();

                            tokenValue.setTextSize(44);
                            tokenValue.setText("-");
                        } else if (object.toString().contains("\"balance\":")) {
                            String rebuiltBalanceToken = object.getString("balance");
                            tokenValue.setTextSize(44);
                            // Formatting with "%s" yields the balance string unchanged.
                            tokenValue.setText(String.format("%s", rebuiltBalanceToken));
                            CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, rebuiltBalanceToken);
                            if (object.toString().contains("\"consecutive_days\":")) {
                                String rebuiltConsecutiveDays = object.getString("consecutive_days");
                                CAPreferences.setString(CAPreference.CONSECUTIVE_DAYS, rebuiltConsecutiveDays);
                            }
                            // The whole response goes to SubscriptionActivity, but only on the
                            // balance branch.
                            SubscriptionActivity.updateSubscriptionInfo(object);
                        }
                    } catch (JSONException e) {
                        // By this point the dialog is already dismissed, so a parse failure only
                        // leaves the previous text on screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " " + error, (int) TimeUnit.SECONDS.toMillis(5)).show();

                    tokenValue.setTextSize(44);
                    tokenValue.setText("-");
                }
            });
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Snackbar.make(refreshButton, getString(R.string.balance_query_messages_error) + " Error code 3", (int) TimeUnit.SECONDS.toMillis(5)).show();
            tokenValue.setTextSize(44);
            tokenValue.setText("-");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing before the window goes away keeps Android from reporting a leaked dialog
        // window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //#setting up back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu redeem item opens CreditRedeemDialog, while the redeem button starts
        // RedeemCreditsActivity, so the two paths differ.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_redeem:
                CreditRedeemDialog.newInstance().setContext(this).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.credits_menu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The refresh does not depend on resultCode, so a cancelled purchase or subscription also
        // refetches the balance.
        if (requestCode == 1146
                || requestCode == 1148) {
            updateTokens();
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
}
