/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): SDK set-up. No mediation adapters exist here, so
 * initialisation completes at once with an empty adapter map.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public final class MobileAds {
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    /**
     * The listener runs at once on the calling thread, before initialize returns. The SDK reports
     * completion only later, once start-up has finished.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> adapters = Collections.emptyMap();
        if (listener != null) listener.onInitializationComplete(() -> adapters);
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
