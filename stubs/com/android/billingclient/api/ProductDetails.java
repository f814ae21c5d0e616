/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final String formattedPrice;

    /** A product of the stand-in store's catalogue (StandInStore.addProduct). */
    public ProductDetails(String productId, String productType, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId, formattedPrice)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String formattedPrice) {
            // The offer token here is built from the product id. In Play Billing it is an opaque
            // token that Google Play supplies, and a subscription can have several offers, each
            // with several pricing phases.
            offerToken = "offer-" + productId;
            pricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
