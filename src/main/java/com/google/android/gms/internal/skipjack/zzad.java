package com.google.android.gms.internal.skipjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

/** This broadcast receiver class handles connect status changed. */
final class zzad extends BroadcastReceiver {
  private final zzae zza;

  zzad(zzae monitor) {
    this.zza = monitor;
  }

  /**
   * Connected means the pool is told to proceed; no network or a missing active network means it
   * is told to hold back.
   */
  @Override
  public final void onReceive(Context context, Intent intent) {
    NetworkInfo activeNetworkInfo =
        zza.zza.getActiveNetworkInfo();
    if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected())) {
      zza.zzc.zzb();
    } else {
      zza.zzc.zza();
    }
  }
}
