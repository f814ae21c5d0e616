/*
 * Runs on the manager's executor to add the advertising id under "rdid" and a client signal under
 * the client's parameter name to an ad request, then passes it to the callback.
 */
package com.google.android.gms.internal.skipjack;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

final class zzbq
        implements Runnable {
    private final zzbo zzc;
    private final zzy zza;
    private final zzaa zzb;

    zzbq(zzbo manager, zzy params, zzaa callback) {
        this.zzc = manager;
        this.zza = params;
        this.zzb = callback;
    }
    @Override
    public final void run() {
        String adId = "";
        // Any failure skips the rest of the block, so a failed id lookup also drops the signal;
        // "rdid" is still set, possibly empty, and the callback still runs.
        try {
            adId = AdvertisingIdClient.getAdvertisingIdInfo(zzc.zzc).getId();
            zzc.zzg.get();
            String signal = zzc.zzf.zza(zzc.zzc);
            zza.zza(zzc.zzf.zza(), signal);
        } catch (Exception e) {
            Log.d("AdSense for Search",
                    "Error adding adshield signals to ad request: " + e);
        }
        zza.zza("rdid", adId);
        zzb.zza(zza);
    }
}
