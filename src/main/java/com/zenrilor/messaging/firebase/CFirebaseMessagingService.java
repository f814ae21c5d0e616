package com.zenrilor.messaging.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.messaging.FirebaseMessagingService;

import j$.util.DesugarCollections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CFirebaseMessagingService extends FirebaseMessagingService {

    private static final byte[] EMPTY_ASSOCIATED_DATA = new byte[0];
    private static final Set<Long> sResendRequested;
    private static final Map<Long, Runnable> sPendingDecryptFail;
    private static final Handler sDecryptFailHandler;
    private static final Set<Long> sResendHandled;

    static {
        // Synchronized wrappers because service callbacks and the main-looper handler may touch
        // these sets from different threads; iterating still needs a manual lock on the set.
        sResendRequested = DesugarCollections.synchronizedSet(new HashSet<>());
        // Keyed by the same Long ids as the resend sets, holding runnables posted to
        // sDecryptFailHandler.
        sPendingDecryptFail = DesugarCollections.synchronizedMap(new HashMap<>());
        // Bound to the main looper so posted runnables run on the UI thread regardless of which
        // thread schedules them.
        sDecryptFailHandler = new Handler(Looper.getMainLooper());
        sResendHandled = DesugarCollections.synchronizedSet(new HashSet<>());
    }

    Context mContext;
    public String SMS_DELIVERED = ".SMS_DELIVERED";
    private String TAG = CFirebaseMessagingService.class.getSimpleName();
    private SharedPreferences mPrefs;
    private String PREFS_NAME = "crushh-data-messaging-pref";
}
