/*
 * Base proxy for a remote Binder interface: a_ starts a request parcel stamped with the interface
 * descriptor, the caller writes arguments, then zza sends it and returns the reply, or zzb sends
 * it and discards the reply after checking for a remote exception. Both recycle the request
 * parcel, so it must not be used after a send.
 */
package com.google.android.gms.internal.skipjack;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zzb implements IInterface {
    private final IBinder zza;
    private final String zzb;

    protected zzb(IBinder remote, String descriptor) {
        this.zza = remote;
        this.zzb = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.zza;
    }

    protected final Parcel a_() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.zzb);
        return obtain;
    }

    protected final Parcel zza(int code, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.zza.transact(code, parcel, obtain, 0);
            // Rethrows any exception the remote side wrote; the returned reply is not recycled, so
            // the caller owns it.
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            // The caller never receives the reply on this path, so it is recycled here.
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    // Always sends transaction code 9, whatever code is passed.
    protected final void zzb(int code, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.zza.transact(9, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }
}
