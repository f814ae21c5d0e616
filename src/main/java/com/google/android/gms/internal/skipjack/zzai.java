package com.google.android.gms.internal.skipjack;

import android.view.View;

import com.google.android.gms.ads.afsn.AdListener;

/**
 * Handles a click by queuing a request for the destination url.
 */
public final class zzai implements zzbc {
  private final zzaa zza;
  private final zzbo zzc;
  private final boolean zzd;
  private AdListener zzb;

  public zzai(zzaa queue, AdListener listener,
      zzbo adShieldManager, boolean flag) {
    this.zza = queue;
    this.zzc = adShieldManager;
    this.zzd = flag;
  }

  @Override
  public final void zza(View adTouchTarget, String destinationUrl, zzbe adModel) {
    // Queues a request for the destination before any model updates.
    zza.zza(new zzx(destinationUrl, zza, zzc));
    adModel.zzc().zza("sku");
    adModel.zzc().zza("igi");
    if (zzd) {
      throw null;
    }
    throw null;
  }
}
