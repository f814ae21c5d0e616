/*
 * Delayed step, posted by the data observer, that smoothly scrolls the fragment's list to one
 * fixed position, reading the list from the observer's fragment at run time.
 */
package com.zenrilor.messaging.ui.messagelist;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenrilor.messaging.ui.views.MessageListRecyclerView;

class MessageListScrollRunnable implements Runnable {
    final MessageListDataObserver observer;
    final LinearLayoutManager manager;
    final int position;

    MessageListScrollRunnable(MessageListDataObserver observer, LinearLayoutManager manager, int position) {
        this.observer = observer;
        this.manager = manager;
        this.position = position;
    }

    public void run() {
        // Skip the scroll if the recycler view or its layout manager is gone.
        MessageListRecyclerView recycler = observer.fragment.mRecyclerView;
        if (recycler != null && manager != null) {
            // Passes null as the scroll state, like the observer's own smooth scroll; the position
            // is not checked against the current item count.
            manager.smoothScrollToPosition(recycler, null, position);
        }
    }
}
