/*
 * Callback that delivers a fetched message string on success or an error string.
 */
package com.zenrilor.messaging.interfaces;

public interface GetMessageResponseListener {
    void onSuccess(String message);
    void onFailure(String e);
}
