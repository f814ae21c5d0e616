/*
 * Drives the conversation's RecyclerView for MessageListFragment. initRecycler must run first,
 * because every later step goes through the adapter and manager it creates, and while they are
 * null no list is submitted. Messages reach the one private show step from three places: the
 * preloaded arguments, a database read on a background thread posted back through the main-thread
 * handler, and a caller passing its own list. The fragment is held weakly so a pending read never
 * keeps a closed screen alive, and onDestroy drops any result still queued.
 */
package com.zenrilor.messaging.ui.messagelist

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrilor.databinding.FragmentMessageListBinding
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * Fills the conversation screen's list: the messages handed over when the thread was opened
 * first (preLoadMessages), then the thread's messages read from the app's database
 * (loadMessages), oldest at the top and the newest at the bottom.
 */
class MessageListLoader(
    private val fragment: WeakReference<MessageListFragment>,
    private val binding: FragmentMessageListBinding
) {
    var adapter: MessageListAdapter? = null
    var manager: LinearLayoutManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Sets the list's layout (stacked from the bottom) and its adapter. */
    fun initRecycler() {
        val f = fragment.get() ?: return
        val highlight = f.argManager?.argHighlight
        // stackFromEnd makes a list shorter than the view sit against its bottom edge instead of
        // its top.
        manager = LinearLayoutManager(f.requireContext()).apply { stackFromEnd = true }
        // The highlight term is quoted so its characters match literally: "3.5" matches only
        // "3.5", never "3x5". An empty or absent term gives the adapter no pattern at all.
        adapter = MessageListAdapter(
            if (highlight.isNullOrEmpty()) null else Pattern.compile(Pattern.quote(highlight), Pattern.CASE_INSENSITIVE),
            WeakReference(f)
        ).apply {
            // Stable ids let RecyclerView match rows across updates by item id rather than by
            // position.
            setHasStableIds(true)
            setItemClickListener(WeakReference(f))
            setMultiSelectListener(f)
        }
        binding.conversation.layoutManager = manager
        binding.conversation.adapter = adapter
    }

    /**
     * Shows the messages the thread was opened with, if any; true when it did, so the screen
     * scrolls to them before the rest of its setup runs.
     */
    fun preLoadMessages(): Boolean {
        val preloaded = fragment.get()?.argManager?.messages?.messages
        // An empty preloaded list returns false, exactly as a missing one does.
        if (preloaded.isNullOrEmpty()) return false
        show(preloaded.sortedBy { it.timestamp }, true)
        return true
    }

    fun loadMessages() = loadMessages(false)

    /**
     * Reads the thread's messages off the main thread (the newest 200 while the screen limits
     * them) and shows them; a new message, or a list already at its end, scrolls to the bottom.
     */
    fun loadMessages(addedNewMessage: Boolean) {
        val f = fragment.get() ?: return
        val context = f.context?.applicationContext ?: return
        val conversationId = f.conversationId
        // A null limitMessages counts as limited; only an explicit false lifts the cap to
        // Int.MAX_VALUE.
        val limit = if (f.argManager?.limitMessages != false) LIMIT else Int.MAX_VALUE
        // Shared flag on the fragment's companion: set here before the thread starts, and cleared
        // on the main thread when the result arrives.
        MessageListFragment.isLoadingMessages = true
        // Only the application context and the id are captured, so the thread holds no fragment or
        // view.
        Thread {
            val messages = DataSource.getMessageListWithLimit(context, conversationId, limit)
            mainHandler.post {
                MessageListFragment.isLoadingMessages = false
                // The flag is cleared before this check, so a detached fragment never leaves it
                // stuck at true.
                if (fragment.get()?.isAdded != true) return@post
                // With 50 rows, the list counts as at its end when the last visible position is 48
                // or 49. With no manager or adapter the test becomes 0 >= -2, which also counts as
                // at the end.
                val atEnd = (manager?.findLastVisibleItemPosition() ?: 0) >= (adapter?.itemCount ?: 0) - 2
                show(messages, addedNewMessage || atEnd)
            }
        }.start()
    }

    /** Shows the list with the smart reply row at its end. */
    fun setMessagesWithPrediction(messages: MutableList<Message>?) {
        show(messages ?: return, true)
    }

    private fun show(messages: List<Message>, scrollToEnd: Boolean) {
        binding.shimmerMessages.stopShimmer()
        binding.shimmerMessages.visibility = View.GONE
        val empty = messages.isEmpty()
        binding.emptyStateText.visibility = if (empty) View.VISIBLE else View.GONE
        binding.emptyStateIcon.visibility = if (empty) View.VISIBLE else View.GONE
        // A copy is submitted so later changes to the caller's list can't alter what the adapter
        // diffs against. The scroll runs in the commit callback, once the new rows exist.
        adapter?.submitList(messages.toList()) {
            if (scrollToEnd && messages.isNotEmpty()) binding.conversation.scrollToPosition(messages.size - 1)
        }
    }

    fun onDestroy() {
        // Removes every pending post, so a database result arriving after destroy is dropped; the
        // read itself still runs to completion.
        mainHandler.removeCallbacksAndMessages(null)
        manager = null
    }

    companion object {
        private const val LIMIT = 200
    }
}
