/*
 * Builds the MessageListFragment for a conversation through MessageInstanceManager and remembers
 * both the conversation and the fragment produced. The public newInstance forwards every argument
 * unchanged to the private onConversationOpen, which stores state before returning the fragment.
 * Each call overwrites the stored values, so only the latest pair is kept.
 */
package com.zenrilor.messaging.ui.messagelist

import android.net.Uri
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.model.RowIdsParcelable

class MessageListManager {

    /**
     * The conversation from the most recent call, and null until the first call.
     */
    private var conversation: Conversation? = null
    /**
     * The fragment created by the most recent call.
     */
    private var streamListFragment: MessageListFragment? = null

    private fun onConversationOpen(
        conversation: Conversation,
        mRowId: Long,
        mHighlight: String?,
        mShowImmediate: Boolean,
        rowIds: RowIdsParcelable?,
        mBody: String?,
        mUri: Uri?,
        mPollId: Long,
        mRecipientType: String?
    ): MessageListFragment {
        this@MessageListManager.conversation = conversation
        streamListFragment =
            MessageInstanceManager.newInstance(
                conversation, mRowId, mHighlight,
                mShowImmediate, rowIds,
                mBody, mUri, mPollId, mRecipientType
            )
        // If the stored fragment is null, a second fragment is built from the same arguments so
        // the method can still return a non-null MessageListFragment.
        return streamListFragment
            ?: MessageInstanceManager.newInstance(
                conversation,
                mRowId, mHighlight, mShowImmediate,
                rowIds, mBody, mUri,
                mPollId, mRecipientType
            )
    }

    fun newInstance(
        conversation: Conversation,
        mRowId: Long,
        mHighlight: String?,
        mShowImmediate: Boolean,
        rowIds: RowIdsParcelable?,
        mBody: String?,
        mUri: Uri?,
        mPollId: Long,
        mRecipientType: String?
    ): MessageListFragment = onConversationOpen(
        conversation, mRowId, mHighlight,
        mShowImmediate, rowIds,
        mBody, mUri, mPollId, mRecipientType
    )

}
