/*
 * Caches a user agent made from a WebView's default agent plus an SDK suffix. Until zza(Context)
 * succeeds, zza() returns a fixed fallback. One lock guards the cached value so threads reading
 * and writing it see a consistent string.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * Provides the user agent for requests, based on the WebView's one when it is available.
 */
public final class zzbr {
    private static final Object zza = new Object();
    private static String zzb;

    public static String zza() {
        synchronized (zza) {
            if (zzb != null) {
                return zzb;
            }
            return "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/32.0.1700.99 Mobile Safari/537.36 "
                + "afsn-sdk-android-3.1.0";
        }
    }

    /**
     * The WebView is created outside the lock. On failure the earlier cached value, or the
     * fallback, stays in use.
     */
    public static void zza(Context context) {
        String webViewAgent = zzb(context);
        if (webViewAgent != null) {
            synchronized (zza) {
                zzb = webViewAgent + " " + "afsn-sdk-android-3.1.0";
            }
        }
    }

    /**
     * Any exception from creating the WebView or reading its settings is logged and turned into
     * null.
     */
    private static String zzb(Context context) {
        try {
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            Log.d("AdSense for Search", "Something went wrong trying to obtain the user agent");
            return null;
        }
    }
}
