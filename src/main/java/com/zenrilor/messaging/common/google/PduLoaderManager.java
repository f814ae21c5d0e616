/*
 * Holds a map of PDUs keyed by message uri that can be emptied on demand, with an application
 * context kept alongside.
 */
package com.zenrilor.messaging.common.google;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu_alt.GenericPdu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the MMS PDUs already loaded from the phone's store, by message uri; MessagingApp empties
 * it when the system runs low on memory.
 */
public class PduLoaderManager {
    private final Context mContext;
    /**
     * The concurrent map allows clearing while other threads read or write it.
     */
    private final Map<Uri, GenericPdu> mCache = new ConcurrentHashMap<>();

    public PduLoaderManager(Context context) {
        // Keeping the application context means an activity passed in is not held by this object.
        mContext = context.getApplicationContext();
    }

    public void onLowMemory() {
        mCache.clear();
    }
}
