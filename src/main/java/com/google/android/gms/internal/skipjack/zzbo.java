/*
 * Process-wide manager that owns a single-thread executor and the signal client. The constructor
 * submits setup first, so request tasks queued later run after it in order. The stored Future lets
 * other threads wait for setup before using zzf.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class zzbo {
    private static final Object zzb = new Object();
    private static zzbo zza;
    final zzbs zze;
    final Context zzc;
    final Future<?> zzg;
    private final Executor zzd;
    zzl zzf;

  /**
   * Created lazily under a lock; it keeps the application context, which outlives any one
   * activity.
   */
  public static zzbo zza(Context context) {
        synchronized (zzb) {
            if (zza == null) {
                zza = new zzbo(context.getApplicationContext());
            }
            return zza;
        }
    }

    private zzbo(Context context) {
        zzc = context;
        zzd = Executors.newSingleThreadExecutor();
        zze = new zzbs();

        zzg = ((ExecutorService) zzd).submit(
                new zzbn(this, context));
    }

    /**
     * Blocks until setup finishes, then forwards the touch. A failed setup or a null client is
     * caught, logged at debug level, and the event is dropped.
     */
    public final void zza(MotionEvent motionEvent) {
        try {
            zzg.get();
            zzf.zza(motionEvent);
        } catch (Exception e) {
            Log.d("AdSense for Search",
                    "Error adding touch event to adshield: " + e);
        }
    }

    public final void zza(zzy adRequestParams, zzaa callback) {
        zzd.execute(new zzbq(this, adRequestParams, callback));
    }

    public final void zza(zzab clickRequest, zzaa callback) {
        zzd.execute(new zzbp(this, clickRequest, callback));
    }

    /**
     * Adds the client's signal for this uri under the parameter name the client gives; on failure
     * the builder is left unchanged.
     */
    public final void zza(Uri.Builder builder, String uri) {
        try {
            zzg.get();
            String signal = zzf.zza(zzc, uri);
            builder.appendQueryParameter(zzf.zza(), signal);
        } catch (Exception e) {
            Log.d("AdSense for Search",
                    "Error adding adshield signals to click request: " + e);
        }
    }
}
