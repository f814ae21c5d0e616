/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: only
 * the members the app calls. The store answers unpaid: no product is known and no purchase is
 * made unless a test puts one in StandInStore itself.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in store behind BillingClient: its catalogue and the purchases owned. Empty at the
 * start; only a test's own call adds a product or pays for the next billing flow.
 */
public final class StandInStore {
    static final Map<String, ProductDetails> catalogue = new ConcurrentHashMap<>();
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static boolean payNextFlow;

    private StandInStore() {}

    public static void addProduct(ProductDetails details) {
        catalogue.put(details.getProductId(), details);
    }

    /** The next launchBillingFlow is paid for. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    public static List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        payNextFlow = false;
    }

    static boolean takePayment() {
        boolean paid = payNextFlow;
        payNextFlow = false;
        return paid;
    }
}
