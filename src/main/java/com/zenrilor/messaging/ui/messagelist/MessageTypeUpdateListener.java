/*
 * Callback that posts a new UpdateMessageTypeEvent on the default EventBus whether the request
 * succeeds or fails, so subscribers refresh on either outcome. The response text and error message
 * are ignored.
 */
package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.messaging.crushh.events.UpdateMessageTypeEvent;
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener;

import org.greenrobot.eventbus.EventBus;

class MessageTypeUpdateListener implements GeneralResponseListener {
    final MessageListFragmentLegacy.LoadConversationTask task;

    MessageTypeUpdateListener(MessageListFragmentLegacy.LoadConversationTask task) {
        this.task = task;
    }

    public void onSuccess(String response) {
        EventBus.getDefault().post(new UpdateMessageTypeEvent());
    }

    public void onFailure(String errorMessage) {
        EventBus.getDefault().post(new UpdateMessageTypeEvent());
    }
}
