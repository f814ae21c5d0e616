/*
 * Keeps one context from init and reads the active SIM subscriptions through SubscriptionManager.
 * getAvailableSims builds a fresh list on each call and getPhoneNumberFromSimSubscription searches
 * it. Before init, or without permission, both see no SIMs.
 */
package com.zenrilor.messaging.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/** The phone's SIMs: which are active, and the number of each. */
public class DualSimUtils {

    private static Context sContext;

    public static void init(Context context) {
        // The application context is kept when there is one, so the static field does not hold an
        // activity.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The active SIMs; empty when they cannot be read. */
    @SuppressLint("MissingPermission")
    public static List<SubscriptionInfo> getAvailableSims() {
        List<SubscriptionInfo> sims = new ArrayList<>();
        if (sContext == null) return sims;
        try {
            SubscriptionManager sm = sContext.getSystemService(SubscriptionManager.class);
            // The platform can return null when no SIM is active; that case and a missing service
            // both give an empty list.
            List<SubscriptionInfo> active = sm != null ? sm.getActiveSubscriptionInfoList() : null;
            if (active != null) sims.addAll(active);
        } catch (SecurityException e) {
            // No phone state permission: no SIMs to tell.
        }
        return sims;
    }

    /** The number of the SIM with this subscription id, or null. */
    public static String getPhoneNumberFromSimSubscription(int subscriptionId) {
        for (SubscriptionInfo info : getAvailableSims()) {
            if (info.getSubscriptionId() == subscriptionId) {
                String number = info.getNumber();
                // An empty number is turned into null, so callers only test for null; an unknown
                // id also gives null.
                return number == null || number.isEmpty() ? null : number;
            }
        }
        return null;
    }
}
