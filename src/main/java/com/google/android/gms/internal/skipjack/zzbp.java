/*
 * Runs on the manager's executor to add the advertising id under "rdid" to a click request, then
 * hands it to the callback. If the lookup fails, an empty id is sent and the callback still runs.
 */
package com.google.android.gms.internal.skipjack;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

final class zzbp
        implements java.lang.Runnable {
    private final zzbo zzc;
    private final zzab zza;
    private final zzaa zzb;

    zzbp(zzbo manager, zzab request, zzaa callback) {
        this.zzc = manager;
        this.zza = request;
        this.zzb = callback;
    }

    @Override
    public final void run() {
        String adId = "";
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(zzc.zzc).getId();
        } catch (Exception e) {
            Log.d("AdSense for Search",
                    "Error adding advertising id to request: " + e);
        }
        zza.zza("rdid", adId);
        zzb.zza(zza);
    }
}
