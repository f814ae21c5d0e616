/*
 * Single no-argument callback signalling that the recipient has changed.
 */
package com.zenrilor.messaging.interfaces;

public interface OnRecipientChanged {
    void onRecipientChanged();
}
