/*
 * Answers whether the device has a network that reaches the internet by asking the system
 * ConnectivityManager on every isConnected call. Nothing is cached, so the answer follows the
 * current active network.
 */
package com.zenrilor.messaging.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The phone's network connection as the server calls see it.
 */
public class Connection {

    private final Context mContext;

    public Connection(Context context) {
        mContext = context;
    }

    /** A network is up that reaches the internet. */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or no capabilities all count as offline.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
