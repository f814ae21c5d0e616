/*
 * Builds a card for one monthly subscription product, shown either from XML attributes or from a
 * Play Billing ProductDetails. The XML path fills static text, hides the prices and disables the
 * buy button. It also dims the card when SubscriptionActivity reports subscriptions unsupported.
 * The ProductDetails path picks the product kind from its id, takes the first offer's price and
 * the title, then reads that kind's subscription status, renewal flag and end timestamp from
 * CAPreferences. Those values choose the buy button label and the expiration text. Both paths bind
 * the child views through ButterKnife and register a theme listener that recolors the buy button.
 */
package com.zenrilor.messaging.ui.credits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.ProductDetails;
import com.zenrilor.R;
import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.views.CATextView;
import com.zenrilor.messaging.utils.DateFormatter;

import java.util.List;

public class SubscriptionView extends FrameLayout {
    /**
     * The two subscription kinds the card can show; the kind selects which preferences are read
     * and how the description is filled.
     */
    enum BundleSubscriptionType {
        adsFreeMonth,
        aiFreeMonth
    };

    /**
     * Stays aiFreeMonth unless the ProductDetails path matches the ads product id while
     * subscriptions are supported.
     */
    public BundleSubscriptionType type = BundleSubscriptionType.aiFreeMonth;
    /**
     * Bound by ButterKnife.bind in each init; these fields are null before binding and after
     * unbinding.
     */
    @BindView(R.id.buy_button) public Button buyButton;
    @BindView(R.id.bundle_cost) public CATextView cost;
    @BindView(R.id.bundle_header) public CATextView title;
    @BindView(R.id.bundle_description) public CATextView description;
    @BindView(R.id.bulk_unit) public CATextView unitCost;
    @BindView(R.id.icon) public ImageView iconView;
    @BindView(R.id.bundle_expiration_date) public CATextView expirationView;

    /**
     * Text staged before it is copied into the bound views; in the ProductDetails path
     * expirationDate first holds a millisecond timestamp string and then its formatted date.
     */
    private String bundleCost,bundleAmt,bundleDescription,expirationDate,bundleName;

    /**
     * Used when inflated from XML; no default style attribute is applied.
     */
    public SubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Used when the card is created in code for a product returned by the billing library.
     */
    public SubscriptionView(Context context, ProductDetails productDetails) {
        super(context);
        init(context, productDetails);
    }

    @SuppressLint("SetTextI18n")
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Load attributes
        if(attrs != null) {
            // Values are read by styleable index: 0 amount, 1 cost, 2 description, 3 expiration
            // date, 4 name; recycle follows the last read because the TypedArray must not be used
            // afterwards.
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.SubscriptionView, defStyleAttr, 0);
            bundleAmt = (a.getString(0));
            bundleDescription = (a.getString(2));
            bundleCost = (a.getString(1));
            bundleName = (a.getString(4));
            expirationDate = (a.getString(3));
            a.recycle();
        }

        // Inflation and addView must come before ButterKnife.bind, which looks the bound ids up
        // among this view's children through SubscriptionView_ViewBinding.
        addView(View.inflate(context, R.layout.layout_subscription, null));
        ButterKnife.bind(this);

        cost.setText(bundleCost);
        // The XML card hides both price labels and keeps the buy button disabled, so it shows only
        // the title, description and expiration text.
        cost.setVisibility(GONE);
        title.setText(bundleName);
        description.setText(bundleDescription);
        unitCost.setVisibility(GONE);
        buyButton.setEnabled(false);
        expirationView.setText(expirationDate);

        // When the THEME callback runs, the buy button background is tinted with the theme color
        // using SRC_ATOP and its text set to the matching on-color.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });

        // When subscriptions are unsupported, the texts are disabled, the button reads unavailable
        // and the card is faded: 0.44 alpha for the button and icon, 0.88 for the texts.
        if(!SubscriptionActivity.supportsSubscription()) {
            cost.setEnabled(false);
            title.setEnabled(false);
            description.setEnabled(false);
            buyButton.setText(getContext().getString(R.string.unavailable));

            buyButton.setAlpha(0.44f);
            title.setAlpha(0.88f);
            description.setAlpha(0.88f);
            cost.setAlpha(0.88f);
            iconView.setAlpha(0.44f);
            expirationView.setAlpha(0.88f);
        }
    }

    private void init(Context context, ProductDetails productDetails) {
        // Same inflate-then-bind order as the XML path.
        addView(View.inflate(context, R.layout.layout_subscription, null));
        ButterKnife.bind(this);

        if (productDetails != null) {
            String productId = productDetails.getProductId();

            // Kind and per-month label are set only when subscriptions are supported; otherwise
            // type keeps its default and bundleAmt stays null, so unitCost shows no text.
            if(SubscriptionActivity.supportsSubscription()) {
                if ("monthly_ai_polling".equals(productId)) {
                    bundleAmt = (context.getString(R.string.per_month));
                    this.type = BundleSubscriptionType.aiFreeMonth;
                } else if ("monthly_ads_free".equals(productId)) {
                    bundleAmt = (context.getString(R.string.per_month));
                    this.type = BundleSubscriptionType.adsFreeMonth;
                }
            }

            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            // The price comes from the first offer's first pricing phase; an empty offer or phase
            // list makes get(0) throw IndexOutOfBoundsException.
            bundleCost = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

            bundleName = (productDetails.getTitle());

            // The ads product uses the store description, while the AI product uses a local string
            // that is filled with the consecutive-days count further down; any other id leaves
            // bundleDescription null.
            if("monthly_ads_free".equals(productId)) {
                bundleDescription = (productDetails.getDescription());
            }
            else if ("monthly_ai_polling".equals(productId)){
                bundleDescription = (context.getString(R.string.monthly_subscription_description_text));
            }
        }

        // Each kind reads its own subscriber flag, status string, auto-renewal flag and end
        // timestamp.
        if(this.type.equals(BundleSubscriptionType.aiFreeMonth)) {
            boolean isSubscriber = CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER);
            String subscriptionStatus = CAPreferences.getString(CAPreference.SUBSCRIPTION_STATUS);
            boolean subscriptionAutoRenewal = CAPreferences.getBoolean(CAPreference.IS_SUBSCRIPTION_AUTO_RENEWAL);

            expirationDate = (CAPreferences.getString(CAPreference.SUBSCRIPTION_END_TIMESTAMP));

            // A missing end time, stored as the text "null" or empty, falls back to the current
            // time; any other non-numeric value makes Long.parseLong throw NumberFormatException.
            if (expirationDate.equalsIgnoreCase("null") || expirationDate.isEmpty()) {
                expirationDate = String.valueOf(System.currentTimeMillis());
            }

            // The string is parsed as milliseconds, the same unit as System.currentTimeMillis, and
            // replaced by DateFormatter's text for display.
            expirationDate = DateFormatter.getDate(getContext(),Long.parseLong(expirationDate));

            // Inactive statuses match only when the subscriber flag is false and active ones only
            // when it is true; any other pairing or status matches no branch, leaving the button
            // text and expiration view as inflated.
            if (!isSubscriber && subscriptionStatus.equalsIgnoreCase("inactive_never")) {
                buyButton.setText(context.getString(R.string.subscribe));
                expirationView.setVisibility(INVISIBLE);
            } else if (!isSubscriber && subscriptionStatus.equalsIgnoreCase("inactive_expired")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (subscriptionAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expired_date), expirationDate));
                    expirationView.setTextColor(getResources().getColor(R.color.red_dark));
                }
            } else if (!isSubscriber && subscriptionStatus.equalsIgnoreCase("inactive_canceled")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (subscriptionAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriber && subscriptionStatus.equalsIgnoreCase("active_initial")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (subscriptionAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriber && subscriptionStatus.equalsIgnoreCase("active_canceled")) {
                buyButton.setText(context.getString(R.string.restore_subscription));
                if (subscriptionAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(VISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriber && subscriptionStatus.equalsIgnoreCase("active_renewed")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (subscriptionAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriber && subscriptionStatus.equalsIgnoreCase("active_restored")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(VISIBLE);
                if (subscriptionAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            }
        } else {
            // The ads kind runs the same status chain on its own preferences and sets the same
            // labels and texts, but each branch leaves the expiration view invisible.
            boolean isSubscriberADS = CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER);
            String subscriptionAdsStatus = CAPreferences.getString(CAPreference.SUBSCRIPTION_ADS_STATUS);
            boolean subscriptionAdsAutoRenewal = CAPreferences.getBoolean(CAPreference.IS_SUBSCRIPTION_ADS_AUTO_RENEWAL);

            expirationDate = (CAPreferences.getString(CAPreference.SUBSCRIPTION_ADS_END_TIMESTAMP));

            if (expirationDate.equalsIgnoreCase("null") || expirationDate.isEmpty()) {
                expirationDate = String.valueOf(System.currentTimeMillis());
            }

            expirationDate = DateFormatter.getDate(getContext(),Long.parseLong(expirationDate));

            if (!isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("inactive_never")) {
                buyButton.setText(context.getString(R.string.subscribe));
                expirationView.setVisibility(INVISIBLE);
            } else if (!isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("inactive_expired")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expired_date), expirationDate));
                    expirationView.setTextColor(getResources().getColor(R.color.red_dark));
                }
            } else if (!isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("inactive_canceled")) {
                buyButton.setText(context.getString(R.string.subscribe));
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("active_initial")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("active_canceled")) {
                buyButton.setText(context.getString(R.string.restore_subscription));
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setVisibility(INVISIBLE);
                } else {
                    expirationView.setVisibility(INVISIBLE);
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("active_renewed")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            } else if (isSubscriberADS && subscriptionAdsStatus.equalsIgnoreCase("active_restored")) {
                buyButton.setText(context.getString(R.string.cancel_subscription));
                expirationView.setVisibility(INVISIBLE);
                if (subscriptionAdsAutoRenewal) {
                    expirationView.setText(String.format(context.getString(R.string.subscription_renewal_date), expirationDate));
                } else {
                    expirationView.setText(String.format(context.getString(R.string.expiration_date), expirationDate));
                }
            }

            // Hides the expiration view for the ads kind whatever the chain matched, including
            // when no branch matched.
            expirationView.setVisibility(INVISIBLE);
        }

        cost.setText(bundleCost);
        // Keeps the title text before the first "(": for example "Monthly plan (App)" becomes
        // "Monthly plan ", and a title without "(" is kept whole.
        title.setText(bundleName.split("\\(")[0]);

        if(this.type.equals(BundleSubscriptionType.aiFreeMonth)) {
            // For the AI kind the description is a format string whose placeholder receives the
            // stored consecutive-days value.
            description.setText(String.format(bundleDescription, CAPreferences.getString(CAPreference.CONSECUTIVE_DAYS)));
        } else {
            description.setText(bundleDescription);
        }

        // setJustificationMode exists only from API 26, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= 26) {
            description.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        // Shows the per-month label; unlike in the XML path, unitCost is left visible here.
        unitCost.setText(bundleAmt);

        // Same theme listener as the XML path, registered after all text is set.
        LiveViewManager.registerView(CAPreference.THEME, this, value -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });
    }
}
