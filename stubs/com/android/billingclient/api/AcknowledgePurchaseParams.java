/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) { this.purchaseToken = purchaseToken; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String token) { purchaseToken = token; return this; }

        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(purchaseToken); }
    }
}
