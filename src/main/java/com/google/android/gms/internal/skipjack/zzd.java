/*
 * Parcel helper that writes an interface's binder, or a null binder when the interface is null;
 * the private constructor blocks instantiation.
 */
package com.google.android.gms.internal.skipjack;

import android.os.IInterface;
import android.os.Parcel;

public class zzd {
    private static final ClassLoader zza = zzd.class.getClassLoader();

    public static void zza(Parcel out, IInterface value) {
        if (value == null) {
            out.writeStrongBinder(null);
        } else {
            out.writeStrongBinder(value.asBinder());
        }
    }

    private zzd() {
    }
}
