/*
 * Callback with two success overloads, one adding an int session-cycle value, plus a failure
 * method.
 */
package com.zenrilor.messaging.interfaces;

public interface PersonalityResponseListener {
    void onSuccess(String returnedMessage);
    void onSuccess(String returnedMessage, int endOfSession_flow_cycle);
    void onFailure(String e);
}
