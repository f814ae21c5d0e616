/*
 * Overrides zza() to return the thin sans-serif font family name.
 */
package com.google.android.gms.internal.skipjack;

class zzbm extends zzbj {
    @Override
    public final String zza() {
        return "sans-serif-thin";
    }
}
