/*
 * Stand-in for com.google.firebase.installations.FirebaseInstallations (not served here): deleting the
 * installation drops the messaging registration token kept on this device, so the next getToken()
 * makes a new one.
 */
package com.google.firebase.installations;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<Void> delete() {
        return FirebaseMessaging.getInstance().deleteToken();
    }
}
