/*
 * Callback that delivers an output string on success or an error string.
 */
package com.zenrilor.messaging.interfaces;

public interface TheoreticalResponseListener {
    void onSuccess(String output);
    void onFailure(String e);
}
