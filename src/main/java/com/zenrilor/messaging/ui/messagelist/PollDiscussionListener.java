/*
 * Callback that, after a successful request, rereads the poll discussion for the fragment's thread
 * from PollsDBHelper and copies its participation type and poll id into the fragment. The item is
 * stored in slot 0 of a one-element array shared with the creator, so that code can read it
 * afterward.
 */
package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.poll.models.PollDiscussionsItem;

class PollDiscussionListener implements OptPollingResponseListener {
    final MessageListFragmentLegacy.LoadConversationTask task;
    final PollDiscussionsItem[] pollDiscussionsItem;
    final MessageListFragmentLegacy fragment;

    PollDiscussionListener(MessageListFragmentLegacy.LoadConversationTask task, PollDiscussionsItem[] pollDiscussionsItem, MessageListFragmentLegacy fragment) {
        this.task = task;
        this.pollDiscussionsItem = pollDiscussionsItem;
        this.fragment = fragment;
    }

    public void onSuccess(String response) {
        pollDiscussionsItem[0] = PollsDBHelper.getInstance(fragment.mContext).getPollDiscussionItem(fragment.mThreadId);
        // Fields are copied only when the item exists, has a non-empty participation type and has
        // a poll id other than -1; otherwise mRecipientType and mPollId keep their earlier values.
        if (pollDiscussionsItem[0] != null && pollDiscussionsItem[0].getParticipationType() != null && !pollDiscussionsItem[0].getParticipationType().isEmpty() && pollDiscussionsItem[0].getPollId() != -1) {
            fragment.mRecipientType = pollDiscussionsItem[0].getParticipationType();
            fragment.mPollId = pollDiscussionsItem[0].getPollId();
        }
    }

    /**
     * Failure leaves the array slot and the fragment fields untouched.
     */
    public void onFailure(String errorMessage) {
    }
}
