/*
 * Callback for a polling request: a response string on success, an error string on failure.
 */
package com.zenrilor.messaging.interfaces;

public interface OptPollingResponseListener {
    void onSuccess(String returnedResponse);
    void onFailure(String e);
}
