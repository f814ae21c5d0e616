/*
 * A card that shows one credit bundle, with a title, price, description and buy button. The XML
 * constructor reads the bundle fields from styled attributes and produces a display-only card: the
 * price is hidden, the buy button is disabled, and the card is dimmed when purchases are
 * unsupported. The ProductDetails constructor takes the id, price, title and description from a
 * Play Billing product and leaves the price visible and the button enabled. Both paths inflate
 * layout_credit_bundle, add it as a child, bind the views and register a theme tint for the buy
 * button.
 */
package com.zenrilor.messaging.ui.credits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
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
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.views.CATextView;

public class CreditBundleView extends FrameLayout {

    /**
     * Filled by one of the two init methods before the layout is bound; bundleSKU is set only on
     * the ProductDetails path.
     */
    private String bundleName, bundleDescription, bundleCost, bundleAmt, bundleSKU;

    @BindView(R.id.buy_button) public Button buyButton;
    @BindView(R.id.bundle_header) public CATextView title;
    @BindView(R.id.bundle_cost) public CATextView cost;
    @BindView(R.id.bundle_description) public CATextView description;
    @BindView(R.id.bulk_unit) public CATextView unitCost;
    @BindView(R.id.icon) public ImageView iconView;

    public CreditBundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A defStyle of 0 means no default style attribute is applied when the XML values are
        // resolved.
        init(context, attrs, 0);
    }

    public CreditBundleView(Context context, ProductDetails details) {
        super(context);
        init(context, details);
    }

    @SuppressLint("SetTextI18n")
    private void init(Context context, AttributeSet attrs, int defStyle){

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.CreditBundleView, defStyle, 0);
            // attribute indices: 0 amount, 1 cost, 2 description, 3 name
            bundleAmt = a.getString(0);
            bundleDescription = a.getString(2);
            bundleCost = a.getString(1);
            bundleName = a.getString(3);

            // A TypedArray must be recycled once its values are read, because it is a shared
            // resource.
            a.recycle();
        }

        // Inflate the layout
        final View tabsView = inflate(context, R.layout.layout_credit_bundle, null);
        addView(tabsView);

        ButterKnife.bind(this);

        // update UI
        cost.setText(bundleCost);
        // The price text is set but hidden, and the button is disabled, so an XML-declared card
        // cannot start a purchase.
        cost.setVisibility(GONE);
        title.setText(bundleName);
        description.setText(bundleDescription);
        unitCost.setVisibility(GONE);
        buyButton.setEnabled(false);

        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });

        // The alphas are applied after the theme tint is registered, so the buttons stay themed
        // but look faded.
        if (!CreditsBundlesActivity.supportsPurchases()) {
            cost.setEnabled(false);
            title.setEnabled(false);
            description.setEnabled(false);
            buyButton.setText(getContext().getString(R.string.unavailable));
            buyButton.setAlpha(0.44F);
            title.setAlpha(0.88F);
            description.setAlpha(0.88F);
            cost.setAlpha(0.88F);
            iconView.setAlpha(0.44F);
        }
    }

    private void init(Context context, ProductDetails details){
        if (details != null){
            bundleSKU = details.getProductId();

            if (CreditsBundlesActivity.supportsPurchases()) {
                switch (bundleSKU) {
                    case "mei10":
                        bundleAmt = "10";
                    case "mei100":
                        bundleAmt = "100";
                    case "mei1000":
                        bundleAmt = "1000";
                }
                bundleAmt = "0";
            }

            // Gets the cost
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
            // If the product has no one-time offer, the cost view shows the literal text "null".
            if (offerDetails != null){
                bundleCost = offerDetails.getFormattedPrice();
            }else {
                bundleCost = "null";
            }

            // Gets the bundle description
            bundleDescription = details.getDescription();
            bundleName = details.getTitle();
        }

        // Inflate the layout
        final View tabsView = inflate(context, R.layout.layout_credit_bundle, null);
        addView(tabsView);

        ButterKnife.bind(this);

        // update UI
        cost.setText(bundleCost);
        // Only the text before the first "(" is kept; for example, "100 Credits (App)" becomes
        // "100 Credits ", with the trailing space intact.
        title.setText(bundleName.split("\\(")[0]);
        description.setText(bundleDescription);
        unitCost.setVisibility(GONE);

        LiveViewManager.registerView(CAPreference.THEME, this, key -> {
            buyButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            buyButton.setTextColor(ThemeManager.getTextOnColorPrimary());
        });
    }
}
