/*
 * Runnable that asks the fragment to set its profile image when run, so the call can be posted to
 * a thread or handler.
 */
package com.zenrilor.messaging.ui.messagelist;

class ProfileImageRunnable implements Runnable {
    final MessageListFragmentLegacy.LoadConversationTask task;
    final MessageListFragmentLegacy fragment;

    ProfileImageRunnable(MessageListFragmentLegacy.LoadConversationTask task, MessageListFragmentLegacy fragment) {
        this.task = task;
        this.fragment = fragment;
    }

    public void run() {
        fragment.setProfileImage();
    }
}
