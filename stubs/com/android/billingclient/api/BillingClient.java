/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library connects to the Play Store service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Unlike the library, build() accepts a missing listener or no call to
         * enablePendingPurchases without throwing.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects at once and reports OK on the main looper, and never calls
     * onBillingServiceDisconnected; the library binds to the Play Store and may report a failure.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        List<String> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = StandInStore.catalogue.get(p.productId);
            if (d != null && d.getProductType().equals(p.productType)) found.add(d);
            else unfetched.add(p.productId);
        }
        // Products come only from StandInStore's catalogue, never from Google Play.
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found, unfetched)));
    }

    /** Opens the (absent) payment sheet: unless a test paid, the flow ends with no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParams.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR, "no product");
        ProductDetails details = params.productDetailsParams.get(0).productDetails;
        for (Purchase p : StandInStore.owned) {
            if (p.getProducts().contains(details.getProductId())) return result(BillingResponseCode.ITEM_ALREADY_OWNED, "owned");
        }
        if (StandInStore.takePayment()) {
            Purchase purchase = new Purchase(Collections.singletonList(details.getProductId()),
                    "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), System.currentTimeMillis());
            StandInStore.owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : StandInStore.owned) {
            ProductDetails d = StandInStore.catalogue.get(p.getProducts().get(0));
            if (d == null || d.getProductType().equals(params.productType)) list.add(p);
        }
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean removed = StandInStore.owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        main.post(() -> l.onConsumeResponse(result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase p : StandInStore.owned) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) {
                p.acknowledge();
                code = BillingResponseCode.OK;
            }
        }
        int c = code;
        main.post(() -> l.onAcknowledgePurchaseResponse(result(c, "")));
    }
}
