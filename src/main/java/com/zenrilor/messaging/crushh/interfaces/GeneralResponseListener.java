/*
 * Callback pair for an operation that ends in either a response string or an error message.
 */
package com.zenrilor.messaging.crushh.interfaces;

public interface GeneralResponseListener {
    void onSuccess(String response);

    void onFailure(String errorMessage);
}
