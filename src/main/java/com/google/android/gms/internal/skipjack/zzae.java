package com.google.android.gms.internal.skipjack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Monitors the network connectivity changes and disable or enable thread pool
 * based on the network connectivity
 */
public final class zzae {
  final ConnectivityManager zza;
  final zzz zzc;
  private final BroadcastReceiver zzb;

  static void zza(zzz pool, Context context) {
    new zzae(pool, context);
  }

  /**
   * Created only through the static factory; the registered receiver keeps this monitor reachable
   * after construction.
   */
  private zzae(zzz threadPool, Context context) {
    Context applicationContext = context.getApplicationContext();
    zzc = threadPool;
    zza = (ConnectivityManager) applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    zzb = new zzad(this);
    // Broadcasts are delivered on a dedicated thread so pool changes do not run on the main
    // thread.
    HandlerThread receiverThread = new HandlerThread("Broadcast Receiver");
    receiverThread.start();
    Handler bgHandler = new Handler(receiverThread.getLooper());
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    applicationContext.registerReceiver(zzb, intentFilter, null, bgHandler);
    // Runs one check right away so the pool matches the current connectivity before any broadcast
    // arrives; the receiver ignores both null arguments.
    zzb.onReceive(null, null);
  }
}
