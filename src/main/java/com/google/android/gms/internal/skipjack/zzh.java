/*
 * Client proxy that marshals calls to a remote interface over Binder. Each method gets a request
 * parcel from a_(), writes its arguments and sends it with a fixed transaction code through the
 * base class. String results are read from the reply, and each reply parcel is recycled once read.
 */
package com.google.android.gms.internal.skipjack;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

// Binder proxy for the IAdShieldClient interface.
public final class zzh extends zzb implements zzf {
    zzh(IBinder remote) {
        super(remote, "com.google.android.gms.ads.adshield.internal.IAdShieldClient");
    }


    @Override
    public final String zza() throws RemoteException {
        // No arguments: the reply holds a single string, read before the parcel is recycled.
        Parcel parcel = zza(1, a_());
        String str = parcel.readString();
        parcel.recycle();
        return str;
    }

    @Override
    public final String zza(IObjectWrapper context, String uri) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = a_();
        // The context wrapper goes in as a binder, or a null binder, ahead of the uri.
        zzd.zza(obtainAndWriteInterfaceToken, context);
        obtainAndWriteInterfaceToken.writeString(uri);
        Parcel parcel = zza(8, obtainAndWriteInterfaceToken);
        String str = parcel.readString();
        parcel.recycle();
        return str;
    }

    @Override
    public final void zza(IObjectWrapper motionEvent) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = a_();
        zzd.zza(obtainAndWriteInterfaceToken, motionEvent);
        // Sends the wrapped motion event through zzb and reads no reply.
        zzb(9, obtainAndWriteInterfaceToken);
    }

    @Override
    public final String zza(IObjectWrapper context, byte[] bytes) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = a_();
        zzd.zza(obtainAndWriteInterfaceToken, context);
        obtainAndWriteInterfaceToken.writeByteArray(null);
        Parcel parcel = zza(12, obtainAndWriteInterfaceToken);
        String str = parcel.readString();
        parcel.recycle();
        return str;
    }
}
