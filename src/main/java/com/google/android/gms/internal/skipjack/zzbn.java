/*
 * Creates the manager's signal client on its background executor. Without Play services it logs an
 * error and leaves zzf null, so later calls that use zzf throw and are caught and logged.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

final class zzbn implements Runnable {
    private final zzbo zzb;
    private final Context zza;

    zzbn(zzbo manager, Context context) {
        this.zzb = manager;
        this.zza = context;
    }

    @Override
    public final void run() {
        try {
            zzb.zzf = new zzl("afsn-sdk-android-3.1.0", zza, false);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("AdSense for Search", "AFSNative requires Google Play Services: " + e);
        }
    }
}
