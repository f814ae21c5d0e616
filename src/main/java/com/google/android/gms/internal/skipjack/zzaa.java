package com.google.android.gms.internal.skipjack;

import android.content.Context;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Manages request dispatch to a network.
 */
public final class zzaa {
  private static final Object zzb = new Object();
  private static zzaa zza;

  private final zzz zzc;

  /**
   * The pool uses exactly three threads and a priority queue, so queued requests run by ordering
   * rather than arrival order.
   */
  private zzaa(Context context) {
    zzc = new zzz(3, 3, 10L, TimeUnit.SECONDS,
        new PriorityBlockingQueue<>());
    zzae.zza(zzc, context);
    zzbr.zza(context);
  }

  /**
   * One shared instance per process; the lock keeps concurrent first calls from building two pools
   * and two receivers.
   */
  public static zzaa zza(Context context) {
    synchronized (zzb) {
      if (zza == null) {
        // Keeps the application context so an activity passed in is not retained by the singleton.
        zza = new zzaa(context.getApplicationContext());
      }
      return zza;
    }
  }

  public final void zza(zzag request) {
    zzc.execute(request);
  }

  /**
   * Removing only drops a request still waiting in the queue; the flag marks one already running
   * so it can stop itself.
   */
  public final void zzb(zzag request) {
    zzc.remove(request);
    request.zza = true;
  }
}
