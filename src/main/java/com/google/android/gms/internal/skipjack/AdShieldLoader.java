/*
 * Creates an AdShield client through a remote creator that Google Play services loads by class
 * name. The context is wrapped with ObjectWrapper before it crosses the remote interface. A
 * RemoteCreatorException or RemoteException from loading or calling the creator becomes a
 * GooglePlayServicesNotAvailableException with code 9.
 */
package com.google.android.gms.internal.skipjack;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.RemoteCreator;

public final class AdShieldLoader extends RemoteCreator {
    public static AdShieldClientApi createAdShield(String apiKey, Context context, boolean adSessionId) throws GooglePlayServicesNotAvailableException {
        IObjectWrapper iObjectWrapper = ObjectWrapper.wrap(context);

        try {
            // Gets the creator from the single loader instance, asks it for a shield, and wraps
            // the returned object in a client.
            return AdShieldClientFactory.create(((AdShieldCreatorApi) instance.getRemoteCreatorInstance(context)).createShield(apiKey, iObjectWrapper));
        } catch (RemoteCreatorException | RemoteException exception) {
            throw new GooglePlayServicesNotAvailableException(9);
        }
    }

    private static final AdShieldLoader instance = new AdShieldLoader();

    private AdShieldLoader() {
        super("com.google.android.gms.ads.adshield.AdShieldCreatorImpl");
    }

    @Override
    protected final Object getRemoteCreator(IBinder iBinder) {
        return AdShieldCreatorFactory.create(iBinder);
    }
}
