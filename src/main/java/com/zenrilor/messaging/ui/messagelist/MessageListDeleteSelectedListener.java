/*
 * Reacts to a response callback. On success it deletes each selected message on the app executor
 * and then leaves multi-select mode on the main thread. On failure it leaves multi-select mode at
 * once.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.os.Handler;
import android.os.Looper;

import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.utils.Utils;

class MessageListDeleteSelectedListener implements OptPollingResponseListener {
    final MessageListFragmentLegacy fragment;

    MessageListDeleteSelectedListener(MessageListFragmentLegacy fragment) {
        this.fragment = fragment;
    }

    public void onSuccess(String response) {
        MessagingApp.application.mExecutor.execute(() -> {

            // The selection is read on the executor thread, and each item in it at that moment is
            // deleted in turn through the fragment.
            for (MessageItem messageItem : Utils.getValuesFromSparseArrayMessages(fragment.mAdapter.getSelectedItems())) {
                fragment.deleteMessageItem(messageItem);
            }

            // Hops back to the UI thread and waits 250 ms before clearing the selection mode.
            fragment.mContext.runOnUiThread(() -> new Handler(Looper.getMainLooper()).postDelayed(() -> fragment.mAdapter.disableMultiSelectMode(true), 250));
        });
    }

    public void onFailure(String errorMessage) {
        // Nothing is deleted on failure; the mode is cleared right away on the calling thread.
        fragment.mAdapter.disableMultiSelectMode(true);
    }
}
