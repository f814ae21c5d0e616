/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) { this.oneTimeProducts = oneTimeProducts; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private boolean oneTimeProducts;

        public Builder enableOneTimeProducts() { oneTimeProducts = true; return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(oneTimeProducts); }
    }
}
