package com.zenrilor.messaging.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SIM cards: the active subscriptions (empty without READ_PHONE_STATE) and the number
 * of each.
 */
public class DualSimUtils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The active SIM subscriptions, in slot order. */
    @SuppressLint("MissingPermission")
    public static List<SubscriptionInfo> getAvailableSims() {
        if (sContext == null || ContextCompat.checkSelfPermission(sContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<>();
        }
        SubscriptionManager manager = sContext.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> sims = manager == null ? null : manager.getActiveSubscriptionInfoList();
        return sims == null ? new ArrayList<>() : new ArrayList<>(sims);
    }

    /** The number of the SIM with this subscription id, or null if there is none or it is unknown. */
    public static String getPhoneNumberFromSimSubscription(int subscriptionId) {
        for (SubscriptionInfo sim : getAvailableSims()) {
            if (sim.getSubscriptionId() == subscriptionId) {
                CharSequence number = sim.getNumber();
                return number == null || number.length() == 0 ? null : number.toString();
            }
        }
        return null;
    }
}
