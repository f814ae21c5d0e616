/*
 * Callback reporting success or failure of a user-state update, with no data.
 */
package com.zenrilor.messaging.interfaces;

public interface UpdateUserStateResponseListener {
    void onSuccess();
    void onFailure();
}
