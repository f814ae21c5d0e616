/*
 * No-argument completion callback for when the streamed results are done.
 */
package com.zenrilor.messaging.interfaces;

public interface StreamResultsResponseListener {
    void onDone();
}
