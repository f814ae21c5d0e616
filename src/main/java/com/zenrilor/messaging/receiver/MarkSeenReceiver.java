/*
 * Passes mark-seen broadcasts to MarkSeenHandler on a new thread, and drops them when the context
 * or intent is null.
 */
package com.zenrilor.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilor.messaging.handler.MarkSeenHandler;

public class MarkSeenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, final Intent intent) {
        if (c == null || intent == null) {
            return;
        }

        // The handler runs off the main thread, so onReceive returns immediately.
        new Thread(() -> new MarkSeenHandler(c).markSeen(intent)).start();
    }
}
