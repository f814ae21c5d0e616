/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): the state of each mediation adapter after set-up.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
