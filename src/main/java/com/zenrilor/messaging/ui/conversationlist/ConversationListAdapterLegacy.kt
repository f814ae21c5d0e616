/*
 * Adapts a threads cursor for ConversationListFragmentLegacy. getItem moves the cursor to a
 * position and builds a Conversation from that row, so getItem, getItemId and onBindViewHolder
 * each read the cursor afresh. Rows are bound with the selection state for their thread id, and a
 * recycled holder stops listening for Contact updates.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.view.LayoutInflater
import android.view.ViewGroup
import com.zenrilor.R
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter

/**
 * The threads of the phone's SMS/MMS store, one row of the threads cursor (Conversation's
 * ALL_THREADS_PROJECTION) each, for ConversationListFragmentLegacy. Selection is kept by thread id.
 */
class ConversationListAdapterLegacy(context: CACompatActivity?) :
    RecyclerCursorAdapter<ConversationListViewHolderLegacy, Conversation>(context) {

    override fun getItem(position: Int): Conversation {
        // A cursor must be set here; getItemCount is 0 for a null or closed cursor, so
        // RecyclerView asks for no positions then.
        mCursor.moveToPosition(position)
        return Conversation.from(mContext, mCursor)
    }

    override fun getItemId(position: Int): Long = getItem(position).threadId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationListViewHolderLegacy {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_conversation, parent, false)
        return ConversationListViewHolderLegacy(mContext, view)
    }

    override fun onBindViewHolder(holder: ConversationListViewHolderLegacy, position: Int) {
        val conversation = getItem(position)
        holder.mClickListener = mItemClickListener
        holder.bind(conversation, isSelected(conversation.threadId))
    }

    override fun onViewRecycled(holder: ConversationListViewHolderLegacy) {
        super.onViewRecycled(holder)
        // The holder adds itself as a listener in bind; removing it here stops updates from
        // reaching a row that is no longer shown.
        com.zenrilor.messaging.data.Contact.removeListener(holder)
    }
}
