/*
 * Callback that receives the final RichCard when a stream is done.
 */
package com.zenrilor.messaging.interfaces;

import com.zenrilor.messaging.crushh.models.RichCard;

public interface StreamResponseListener {
    void onDone(RichCard finalCard);
}
