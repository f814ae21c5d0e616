/*
 * Feeds the stream's RecyclerView from a message cursor, with one extra row at the last position
 * that holds the create-card view. StreamListDataProvider owns the cursor; view type, id and item
 * lookups each move that shared cursor to the requested position before reading its "type" or
 * "_id" column. Received and sent rows are bound through one shared StreamItemBinder, and the last
 * row binds the fragment's card preview. The fragment is held weakly, so each access to it
 * tolerates null; detaching from the RecyclerView destroys visible holders and drops their live
 * theme and background registrations.
 */
package com.zenrilor.messaging.ui.stream

import android.annotation.SuppressLint
import android.database.Cursor
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.AdapterCreateStreamCardLayoutBinding
import com.zenrilor.databinding.AdapterFeedInboxLayoutBinding
import com.zenrilor.databinding.AdapterFeedOutboxLayoutBinding
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.PhoneUtils
import java.lang.ref.WeakReference

class StreamListAdapter(messages: Cursor,
                        private val fragment: WeakReference<StreamListFragment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Resolved on first access and then kept, so it stays null if the fragment or its activity was
     * gone at that moment.
     */
    val activity: FragmentActivity? by lazy {fragment.get()?.activity}
    /**
     * True when the list is not shown by the stream screen (a notification or another screen
     * opened it), so its cards track their impressions themselves.
     */
    val isFromNotification: Boolean get() = activity !is StreamActivity
    private val itemBinder : StreamItemBinder = StreamItemBinder(this)
    val dataProvider = StreamListDataProvider(this, messages)
    /**
     * Looked up on first use from the device's own phone number, through whatever activity the
     * fragment has at that time.
     */
    val self: Contact by lazy {Contact.get(PhoneUtils.getYourPhoneNumber(fragment.get()?.activity), true, false)}
    /**
     * Only holders currently attached as children get onDestroy; an exception on one child stops
     * the loop for the rest, but super and unregistering still run.
     */
    public override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        try {
            val childCount = recyclerView.childCount
            for (i in 0 until childCount) {
                when {
                    recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is StreamViewHolder -> {
                        val viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                        (viewHolder as StreamViewHolder).onDestroy()
                    }
                    recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) is CreateCardViewHolder -> {
                        val viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
                        (viewHolder as CreateCardViewHolder).onDestroy()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromRecyclerView(recyclerView)
        unregisterAllViewHolderViews()
    }

    /**
     * Removes theme and background registrations under the class names of the three stream holder
     * types, so detached views stop receiving live updates.
     */
    private fun unregisterAllViewHolderViews() {
        LiveViewManager.unRegisterAllViews(CAPreference.THEME, StreamViewHolder::class.qualifiedName.toString(), true)
        LiveViewManager.unRegisterAllViews(CAPreference.BACKGROUND, StreamViewHolder::class.qualifiedName.toString(), true)
        LiveViewManager.unRegisterAllViews(CAPreference.THEME, IncomingStreamViewHolder::class.qualifiedName.toString(), true)
        LiveViewManager.unRegisterAllViews(CAPreference.BACKGROUND, IncomingStreamViewHolder::class.qualifiedName.toString(), true)
        LiveViewManager.unRegisterAllViews(CAPreference.THEME, OutgoingStreamViewHolder::class.qualifiedName.toString(), true)
        LiveViewManager.unRegisterAllViews(CAPreference.BACKGROUND, OutgoingStreamViewHolder::class.qualifiedName.toString(), true)
    }

    /**
     * Reads through the provider, so it reflects the cursor last swapped in by addMessage.
     */
    val messages: Cursor get () = dataProvider.messages

    // View types: 0 = received message, 1 = sent message, 10 = create-card row at the bottom.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {

            0 -> return IncomingStreamViewHolder(
                    AdapterFeedInboxLayoutBinding.inflate(LayoutInflater.from(parent.context),
                            parent, false), fragment.get(), itemBinder)
            1 -> return OutgoingStreamViewHolder(
                    AdapterFeedOutboxLayoutBinding.inflate(LayoutInflater.from(parent.context),
                            parent, false), fragment.get(), itemBinder)
            10 -> return CreateCardViewHolder(
                    AdapterCreateStreamCardLayoutBinding.inflate(LayoutInflater.from(parent.context),
                            parent, false), fragment.get())
        }
        // Any other view type, including the -1 from getItemViewType's failure path, falls back to
        // a sent-message holder.
        return OutgoingStreamViewHolder(
                AdapterFeedOutboxLayoutBinding.inflate(LayoutInflater.from(parent.context),
                        parent, false), fragment.get(), itemBinder)
    }

    fun onStop() {
        itemBinder.onStop()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val messageType: Int = this.getItemViewType(position)
        when (messageType) {
            0 -> {
                // If binding throws, including a failed cast, the fragment's onBackPressed is
                // called instead of showing the row.
                try {
                    (holder as IncomingStreamViewHolder).bind(getItem(position))

                } catch (e: Exception) {
                    fragment.get()?.onBackPressed()
                }
                return
            }
            // The create-card row is bound only when the fragment, its card loader and a preview
            // all exist; otherwise the holder keeps its old content.
            10 ->
                fragment.get()?.createCardLoader?.cardPreview?.let { cardPreview ->
                    (holder as CreateCardViewHolder).bind(cardPreview)
                }
            else -> {
                try {
                    (holder as OutgoingStreamViewHolder).bind(getItem(position))
                } catch (e: Exception) {
                    fragment.get()?.onBackPressed()
                }
                return
            }
        }
        return
    }

    /**
     * Builds a fresh Message from the row at position; the shared cursor is left there, so callers
     * must not rely on its earlier position.
     */
    fun  getItem(position: Int): Message {
        dataProvider.messages.moveToPosition(position)

        val item = Message()
        item.fillFromCursor(dataProvider.messages)
        return item
    }

    override fun getItemViewType(position: Int): Int {
        // The last position is the create-card row: with 5 messages itemCount is 6 and position 5
        // gets type 10.
        if(position == itemCount - 1) return 10
        // Any failure reading the row, such as a closed cursor or missing column, yields -1.
        return try {
            dataProvider.messages.moveToPosition(position)
            // Message types 0 and 9 are shown as received, everything else as sent.
            when (dataProvider.messages.getInt(dataProvider.messages.getColumnIndex("type"))) {
                1, 2, 8 -> 1
                0, 9 -> 0
                else -> 1
            }
        }catch (e: Exception){ -1}
    }

    /**
     * One more than the cursor's rows for the create-card row; an empty cursor still gives 1, and
     * only a failing cursor gives 0.
     */
    override fun getItemCount(): Int {
        return try{
            dataProvider.messages.count + 1
        }catch (e: Exception){0}
    }

    override fun getItemId(position: Int): Long {
        return try{
            // A fixed id marks the create-card row; any read failure gives -1.
            if(position == itemCount - 1) return 171717171717L
            dataProvider.messages.moveToPosition(position)
            dataProvider.messages.getLong(dataProvider.messages.getColumnIndex("_id"))
        }catch (e: Exception){-1}
    }


    /**
     * Swaps in the new cursor and sends the matching change notifications through the data
     * provider.
     */
    fun addMessage(recycler: RecyclerView, newMessages: Cursor) {
        dataProvider.addMessage(recycler, newMessages)
    }

    companion object {
        val TAG = StreamListAdapter::class.java.simpleName
    }
}

/**
 * Picks one of four bubble backgrounds: showAvatar selects the main sent or received one,
 * otherwise the alternate; me selects sent over received.
 */
fun getBubbleBackgroundResource(showAvatar: Boolean, me: Boolean) : Int {
    return if (showAvatar && me) { ThemeManager.getSentBubbleRes() }
    else if(showAvatar){ ThemeManager.getReceivedBubbleRes()}
    else if(me){ ThemeManager.getSentBubbleAltRes() }
    else { ThemeManager.getReceivedBubbleAltRes()}
}
