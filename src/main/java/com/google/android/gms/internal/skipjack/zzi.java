/*
 * Binder proxy whose zza writes an id string and a wrapped context into a request parcel. It sends
 * them with a fixed transaction code and returns the binder read from the reply, recycling the
 * reply first.
 */
package com.google.android.gms.internal.skipjack;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

// Binder proxy for the IAdShieldCreator interface.
public final class zzi extends zzb implements zzg {
  zzi(IBinder remote) {
    super(remote, "com.google.android.gms.ads.adshield.internal.IAdShieldCreator");
  }


  @Override
  public final IBinder zza(String adShieldId, IObjectWrapper context) throws RemoteException {
    Parcel obtainAndWriteInterfaceToken = a_();
    obtainAndWriteInterfaceToken.writeString(adShieldId);
    zzd.zza(obtainAndWriteInterfaceToken, context);
    Parcel parcel = zza(2, obtainAndWriteInterfaceToken);
    android.os.IBinder b = parcel.readStrongBinder();
    parcel.recycle();
    return b;
  }
}
