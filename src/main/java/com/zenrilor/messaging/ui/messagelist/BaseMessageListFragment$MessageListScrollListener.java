package com.zenrilor.messaging.ui.messagelist;

/**
 * Has a single abstract method, so a lambda or method reference can implement it.
 */
public interface BaseMessageListFragment$MessageListScrollListener {
        /**
         * The message list screen has scrolled by the given offset from the top.
         */
        void onScrollOffsetChanged(final float dy);
    }
