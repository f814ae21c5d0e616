package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.utils.DateFormatter
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Binds avatars, timestamps and stream rich cards of stream list items and reports
 * rich card impressions once they become visible.
 */
class StreamItemBinder(adapter: StreamListAdapter) {

    fun bindAvatar(avatar: AvatarView, message: Message, activity: FragmentActivity?, group: Boolean, phoneNumbers: String) {
        if (message.isMe) {
            // A null adapter or null self also takes this branch, because only an explicit false
            // from existsInDatabase falls through to the background lookup.
            if (adapterRef.get()?.self?.existsInDatabase() != false) {
                avatar.setImageDrawable(adapterRef.get()?.self?.getAvatar(avatar.context, null))
                avatar.setContactName(adapterRef.get()?.self?.name)
                avatar.assignContactUri(adapterRef.get()?.self?.uri)
            } else {
                // The self contact is looked up off the calling thread and applied on the UI
                // thread. If activity is null, the result is never applied to the avatar.
                MessagingApp.getApplication().mExecutor.execute {
                    val selfContact = Contact.getMe(false, false)
                    activity?.runOnUiThread {
                        avatar.setImageDrawable(selfContact.getAvatar(avatar.context, null))
                        avatar.setContactName(selfContact.name)
                        avatar.assignContactUri(selfContact.uri)
                    }
                }
            }
        } else {
            if (group) {
                val contact = Contact.get(message.fromNumber, true, false)

                avatar.setImageDrawable(contact.getAvatar(avatar.context, null))
                avatar.setContactName(contact.getName())
                if (contact.existsInDatabase()) {
                    avatar.assignContactUri(contact.uri)
                } else {
                    avatar.assignContactFromPhone(contact.number, true)
                }
            } else {
                val contact = Contact.get(phoneNumbers, true, false)

                avatar.setImageDrawable(contact.getAvatar(avatar.context, null))
                avatar.setContactName(contact.getName())
                if (contact.existsInDatabase()) {
                    avatar.assignContactUri(contact.uri)
                } else {
                    avatar.assignContactFromPhone(contact.number, true)
                }
            }
        }
    }

    fun bindTimestamp(timeTextView: CATextView, message: Message, group: Boolean) {
        val timestamp: String = if (message.isSending) {
            timeTextView.context.getString(R.string.status_sending)
        } else if (message.isOutgoingMessage && message.isFailedMessage) {
            timeTextView.context.resources.getString(R.string.status_failed)
        } else {
            // Throws if the formatter returns null.
            DateFormatter.getMessageTimestamp(timeTextView.context, message.timestamp)!!
        }

        // Group messages from others also show the sender
        if (group && !message.isMe && !TextUtils.isEmpty(message.from)) {
            timeTextView.text = timeTextView.context.getString(R.string.message_timestamp_format, timestamp, message.from)
            return
        }
        timeTextView.text = timestamp
    }

    fun streamCards(richCardsContainer: LinearLayout, holder: StreamViewHolder, position: Int, conversationId: Long) {
        // Nothing is bound until the card JSON has been processed and is non-empty, so the
        // container keeps whatever it already shows.
        if (!holder.streamCardsProcessed || holder.streamCardsData.isNullOrEmpty()) {
            return
        }

        val existingViewWrappers = ArrayList<RichCardsViewWrapper>()

        for (richCardsViewWrapper in mPreviewRichCardsViews) {
            if (richCardsViewWrapper.messageId == holder.messageId) {
                existingViewWrappers.add(richCardsViewWrapper)
            }
        }

        // Wrappers are cached per messageId, so a rebind of the same message reuses the inflated
        // card views instead of parsing and inflating again.
        if (existingViewWrappers.isEmpty()) {
            val richCards = ArrayList<RichCard>()
            val streamCardsData = holder.streamCardsData
            val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
            richCards.addAll(Gson().fromJson(streamCardsData, listType))

            for (richCard in richCards) {

                val richCardsView =
                    createRichCardView(
                        LayoutInflater.from(holder.itemView.context),
                        richCard,
                        holder,
                        position,
                        conversationId
                    )

                // Rich cards view wrapper
                val richCardsViewWrapper = RichCardsViewWrapper(
                    richCardsView,
                    richCard,
                    holder.messageId,
                    richCards.indexOf(richCard),
                    streamCardType.RichCard
                )
                // The wrapper class keeps default identity equality, so the HashSet holds each
                // wrapper once. Re-adding existing wrappers adds no duplicates.
                mPreviewRichCardsViews.add(richCardsViewWrapper)

                existingViewWrappers.add(richCardsViewWrapper)

            }
        } else {
            mPreviewRichCardsViews.addAll(existingViewWrappers)
        }

        // Sorting restores the order of the cards in the parsed JSON list, since the set iteration
        // order is arbitrary.
        existingViewWrappers.sortBy { it.position }

        richCardsContainer.removeAllViews()
        for (richCardsViewWrapper in existingViewWrappers) {
            Log.d(StreamListAdapter.TAG, "Position: " + richCardsViewWrapper.position)

            if (richCardsViewWrapper.messageId == holder.messageId) {

                val params = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                params.gravity = Gravity.TOP

                // Margins are raw pixel values, not dp.
                params.leftMargin = 32

                // Set bottom margin
                params.bottomMargin = 32

                // Set top margin
                params.topMargin = 32

                // Detach the card from a previous container, if any
                try {
                    (richCardsViewWrapper.view.parent as LinearLayout).removeView(richCardsViewWrapper.view)
                } catch (e: Exception) {

                }

                try {
                    richCardsContainer.addView(richCardsViewWrapper.view, params)
                }catch (e: java.lang.IllegalStateException) {
                    e.printStackTrace()
                }

                // Maps the card view to (adapter position, index within this message's sorted
                // cards). handleVisibleViews uses the pair to find the card's data again. Weak
                // keys let views that are gone drop out of the map.
                mViewPositionMap[richCardsViewWrapper.view] = Pair(position, existingViewWrappers.indexOf(richCardsViewWrapper))
                // Registers the card with the tracker using a threshold argument of 80.
                mVisibilityTrackerLazy.value!!.addView(
                    richCardsViewWrapper.view,
                    80
                )
            }
        }
    }

    enum class streamCardType {
        RichCard, GoogleAd, AmazonAd, CreatePost
    }

    private val adapterRef: WeakReference<StreamListAdapter> = WeakReference<StreamListAdapter>(adapter)
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()
    private val mViewPositionMap = WeakHashMap<View, Pair<Int, Int>>()
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Built on first use. A list opened from a notification gets its own tracker. Otherwise the
     * host activity must be a StreamActivity, or the cast throws.
     */
    private val mVisibilityTrackerLazy = lazy<VisibilityTracker?> {
        if (adapter.isFromNotification) {
            return@lazy VisibilityTracker()
        }

        return@lazy (adapter.activity as StreamActivity).mVisibilityTracker
    }

    init {
        // Reading the tracker here forces the lazy value, so the listener is attached at
        // construction.
        getMVisibilityTracker()?.setVisibilityTrackerListener { visibleViews, _ -> handleVisibleViews(visibleViews!!) }
        mFirebaseAnalytics = adapter.activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    private fun getMVisibilityTracker(): VisibilityTracker? {
        return mVisibilityTrackerLazy.value
    }

    /**
     * Detaches the listener so no impressions are reported after stop.
     */
    fun onStop() {
        getMVisibilityTracker()?.removeVisibilityTrackerListener()
    }

    private fun handleVisibleViews(visibleViews: List<View>) {

        for (view in visibleViews) {
            val positionM: Pair<Int, Int>? = mViewPositionMap[view]
            try {
                // Moves the message cursor to the row of the visible card. An unmapped view falls
                // back to row 0, but no event is logged for it because positionM is null.
                adapterRef.get()?.dataProvider?.messages?.moveToPosition(positionM?.first ?: 0)
                val jsonCards: String? = adapterRef.get()?.dataProvider?.messages?.getString(
                    adapterRef.get()?.dataProvider?.messages?.getColumnIndex("stream_cards") ?: -1)
                val streamCards = ArrayList<RichCard>()
                if (jsonCards != null && jsonCards.isNotEmpty()) {
                    streamCards.addAll(Gson().fromJson<ArrayList<RichCard>>(jsonCards, object : TypeToken<ArrayList<RichCard>>() {}.type))
                }
                val fbBundle = Bundle()
                fbBundle.putInt(FirebaseAnalytics.Param.VALUE, 1)

                if (positionM != null) {
                    // The second value indexes the card list parsed from the row. An index out of
                    // range throws into the catch below.
                    fbBundle.putString("title", streamCards[positionM.second].title)
                    fbBundle.putString("url", streamCards[positionM.second].footer)
                    fbBundle.putString("type", streamCards[positionM.second].richCardType)
                    mFirebaseAnalytics?.logEvent("stream_card_impression", fbBundle)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // After the first failure, the remaining visible views in this batch are not
                // reported.
                break
            }
        }

    }

    class RichCardsViewWrapper(var view: View, var richCard: RichCard, var messageId: Long, var position: Int, var type: streamCardType)

}
