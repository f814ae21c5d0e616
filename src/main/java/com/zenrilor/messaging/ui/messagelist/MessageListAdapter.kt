/*
 * Adapts a list of Message rows to a RecyclerView and picks one of nine view holders for each row
 * from its type, its sent flag and its MIME type. getItemViewType encodes that choice as an int,
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder casts the holder back and
 * binds the item. Each holder receives the fragment, which may be null, and this adapter, whose
 * shared helpers it can use.
 */
package com.zenrilor.messaging.ui.messagelist

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.databinding.AdapterReceivedAudioBinding
import com.zenrilor.databinding.AdapterReceivedLayoutBinding
import com.zenrilor.databinding.AdapterReceivedVcardBinding
import com.zenrilor.databinding.AdapterSentAudioBinding
import com.zenrilor.databinding.AdapterSentLayoutBinding
import com.zenrilor.databinding.AdapterSentVcardBinding
import com.zenrilor.databinding.MessageInfoBinding
import com.zenrilor.databinding.MessageNoteBinding
import com.zenrilor.databinding.MessageSmartReplyBinding
import com.zenrilor.messaging.common.FontManager
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.utils.PhoneUtils
import java.lang.ref.WeakReference
import java.util.regex.Pattern

/**
 * View types: 0 received, 1 sent, 5 info, 11 note, 15 smart reply,
 * 100/101 received/sent audio, 102/103 received/sent vCard.
 */
class MessageListAdapter(
    var highlight: Pattern?,
    private val fragmentWeakReference: WeakReference<MessageListFragment>
) : BaseListAdapter<Message, RecyclerView.ViewHolder>(Message.DIFF_CALLBACK) {
    /**
     * Resolves the activity on first access. It is null if the fragment has been collected or
     * detached. stylingHelper and the init block read it during construction, so it resolves then.
     */
    private val activity: FragmentActivity? by lazy { fragmentWeakReference.get()?.activity }
    val itemBinder = MessageListItemBinder(WeakReference(this))
    /**
     * The user's own contact, looked up from the device phone number on first access.
     */
    val self: Contact by lazy {
        Contact.get(PhoneUtils.getYourPhoneNumber(fragmentWeakReference.get()?.activity), false, false)
    }
    val linkApplier = MessageLinkPreviewApplier()
    val stylingHelper = MessageListStylingHelper(activity)
    /**
     * Set once in init, in pixels.
     */
    var timestampHeight: Float
        private set

    init {
        // Takes the FontManager text size for index 3 plus 8 sp and converts it to pixels. For
        // example, a size of 14 gives 22 sp before conversion.
        timestampHeight = Units.spToPx(activity, FontManager.getTextSize(3).toFloat() + 8)
    }

    /**
     * Order matters. Types 5, 11 and 15 win even for the user's own messages. Sent rows are
     * checked before types 0 and 9, and both of those count as received. For example, a sent audio
     * message gives 101 and a received vCard gives 102. Any other type is returned unchanged, and
     * onCreateViewHolder throws for it.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            val item = getItem(position)
            return when {
                item.type == 5 -> 5
                item.type == 11 -> 11
                item.type == 15 -> 15
                item.isMe -> when {
                    MimeType.isAudio(item.mimeType) -> 101
                    MimeType.isVcard(item.mimeType) -> 103
                    else -> 1
                }
                item.type == 0 || item.type == 9 -> when {
                    MimeType.isAudio(item.mimeType) -> 100
                    MimeType.isVcard(item.mimeType) -> 102
                    else -> 0
                }
                else -> item.type
            }
        } catch (e: Exception) {
            // Any failure, such as a position outside the list, yields -1, which
            // onCreateViewHolder rejects by throwing.
            return -1
        }
    }

    /**
     * Row ids come from the message id, so a row keeps its identity across list updates.
     */
    override fun getItemId(position: Int): Long = getItem(position).id

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // The fragment reference is read at creation time and may be null.
            1 -> OutgoingMessageListViewHolder(AdapterSentLayoutBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            0 -> IncomingMessageListViewHolder(AdapterReceivedLayoutBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            100 -> IncomingAudioViewHolder(AdapterReceivedAudioBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            101 -> OutgoingAudioViewHolder(AdapterSentAudioBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            102 -> IncomingVCardViewHolder(AdapterReceivedVcardBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            103 -> OutgoingVCardViewHolder(AdapterSentVcardBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            5 -> InfoMessageListViewHolder(MessageInfoBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            11 -> NoteMessageListViewHolder(MessageNoteBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            15 -> SmartReplyMessageListViewHolder(MessageSmartReplyBinding.inflate(inflater, parent, false), fragmentWeakReference.get(), this)
            else -> throw Exception("Not handled type: $viewType")
        }
    }

    /**
     * Recomputes the view type from the position rather than from the holder. The cast succeeds
     * only while the item at this position still maps to the type the holder was created for.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            100 -> (holder as IncomingAudioViewHolder).bind(getItem(position))
            101 -> (holder as OutgoingAudioViewHolder).bind(getItem(position))
            102 -> (holder as IncomingVCardViewHolder).bind(getItem(position))
            103 -> (holder as OutgoingVCardViewHolder).bind(getItem(position))
            0 -> try {
                (holder as IncomingMessageListViewHolder).bind(getItem(position))
            } catch (e: Exception) {
                // If a text row fails to bind, the screen is closed through the fragment's back
                // handling instead of crashing. Note rows below do the same.
                fragmentWeakReference.get()?.onBackPressed()
            }
            1 -> try {
                (holder as OutgoingMessageListViewHolder).bind(getItem(position))
            } catch (e: Exception) {
                fragmentWeakReference.get()?.onBackPressed()
            }
            5 -> (holder as InfoMessageListViewHolder).bind(getItem(position))
            11 -> try {
                (holder as NoteMessageListViewHolder).bind(getItem(position))
            } catch (e: Exception) {
                fragmentWeakReference.get()?.onBackPressed()
            }
            15 -> (holder as SmartReplyMessageListViewHolder).bind(getItem(position))
            else -> throw Exception("Unhandled type exception")
        }
    }

    /**
     * Public access to the protected getItem for callers outside the adapter.
     */
    fun getItemAtPosition(position: Int): Message = getItem(position)

    companion object
}
