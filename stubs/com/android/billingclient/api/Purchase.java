/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private boolean acknowledged;

    /** A paid purchase; only a test makes one (StandInStore.pay). */
    public Purchase(List<String> products, String orderId, String purchaseToken, long purchaseTime) {
        this.products = products;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() { return products; }

    /** The older name of the products list. */
    public java.util.ArrayList<String> getSkus() { return new java.util.ArrayList<>(products); }

    /**
     * This stub always returns PURCHASED. In Play Billing a purchase can also be PENDING or
     * UNSPECIFIED_STATE.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public String getOrderId() { return orderId; }

    public String getPurchaseToken() { return purchaseToken; }

    public long getPurchaseTime() { return purchaseTime; }

    public boolean isAcknowledged() { return acknowledged; }

    void acknowledge() { acknowledged = true; }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
