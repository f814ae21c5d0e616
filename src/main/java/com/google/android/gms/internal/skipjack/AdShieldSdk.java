/*
 * Forwards signal and touch-event calls to an AdShield client obtained from AdShieldLoader.
 * Context and MotionEvent arguments are wrapped in ObjectWrapper so they can cross the remote
 * interface, and any call can throw RemoteException from the remote side.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.os.RemoteException;
import android.view.MotionEvent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class AdShieldSdk {
    private AdShieldClientApi delegate;

    protected AdShieldSdk() {
    }

    public AdShieldSdk(String str, Context context, boolean z) throws GooglePlayServicesNotAvailableException {
        // Throws GooglePlayServicesNotAvailableException when the shield cannot be created.
        this.delegate = AdShieldLoader.createAdShield(str, context, false);
    }

    public final String getSignal() throws RemoteException {
        return this.delegate.fetchToken();
    }

    public final String getSignalFor(Context context) throws RemoteException {
        // The second argument is passed as null.
        return this.delegate.getSignalFromBytes(ObjectWrapper.wrap(context), null);
    }

    public final String getSignalForQuery(Context context, String str) throws RemoteException {
        return this.delegate.getSignal(ObjectWrapper.wrap(context), str);
    }

    public final void reportTouchEvent(MotionEvent motionEvent) throws RemoteException {
        this.delegate.notifyEvent(ObjectWrapper.wrap(motionEvent));
    }
}
