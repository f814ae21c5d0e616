/*
 * Turns the rows of a message stream into views: it fills avatars and timestamps, parses each
 * message's stream_cards JSON into rich card views, and adds AdMob, Amazon and "ask others" cards
 * next to them. Every card view is kept in one shared set of wrappers keyed by message id and
 * position, so binding the same message again reuses its views. Each bind method clears the item's
 * card container and re-adds that message's wrappers in position order. Cards placed by
 * streamCards are also mapped to their adapter row and card index, which the visibility tracker
 * callback uses to log impressions. Taps on card rows go through onCampaignAnswered, which stores
 * the poll answer locally, opens a link, dialer, thread or share screen, and posts the stored
 * answers to the poll server.
 */
package com.zenrilor.messaging.ui.stream

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONObject
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.StreamService
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.VisibilityTracker
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.ImageUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.crushh.constants.APIConstants
import com.zenrilor.messaging.crushh.constants.CrushhConstants
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.Answers
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.AmazonProduct
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.HorizontalBarChart
import com.zenrilor.messaging.ui.views.MAEmojiEditText
import com.zenrilor.messaging.ui.views.PollView
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.ContentUtils
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.MessageUtils
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.activities.PollResultActivity
import com.zenrilor.poll.models.ChoicesItem
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.QuestionsItem
import cz.msebera.android.httpclient.entity.ContentType
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.LinkProperties
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.WeakHashMap
import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

/**
 * Binds avatars, timestamps and stream rich cards of stream list items and reports
 * rich card impressions once they become visible. Also binds stream cards and posts poll responses.
 * The adapter is held weakly, so every use goes through adapter.get() and is skipped once the
 * adapter has been collected.
 */
class StreamItemBinder(adapter: StreamListAdapter) {

    /**
     * Picks the contact for the avatar: the adapter's self contact for the user's own messages,
     * the sender's number for group messages from others, and the phoneNumbers string passed in
     * for one-to-one conversations. Contact.get and the database check run on the calling thread;
     * only the self contact is ever fetched in the background.
     */
    fun bindAvatar(avatar: AvatarView, message: Message, activity: FragmentActivity?, group: Boolean, phoneNumbers: String) {
        if (message.isMe) {
            // The comparison with false is true when self exists in the database, and also when
            // self or the adapter is null. In those null cases the avatar receives a null
            // drawable, name and uri rather than falling back to the background lookup below.
            if (adapter.get()?.self?.existsInDatabase() != false) {
                avatar.setImageDrawable(adapter.get()?.self?.getAvatar(avatar.context, null))
                avatar.setContactName(adapter.get()?.self?.name)
                avatar.assignContactUri(adapter.get()?.self?.uri)
            } else {
                // Self is known but not stored in the database, so Contact.getMe runs on the app
                // executor and the three avatar setters run back on the UI thread. With a null
                // activity the contact is fetched but never applied, and the avatar keeps what it
                // showed before, which can be another row's image when the view is recycled.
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
                // In a group the avatar follows the individual sender of this message, not the
                // conversation.
                val contact = Contact.get(message.fromNumber, true, false)

                avatar.setImageDrawable(contact.getAvatar(avatar.context, null))
                avatar.setContactName(contact.getName())
                // A stored contact is linked by its uri; a contact that is not in the database is
                // linked by its phone number instead.
                if (contact.existsInDatabase()) {
                    avatar.assignContactUri(contact.uri)
                } else {
                    avatar.assignContactFromPhone(contact.number, true)
                }
            } else {
                // A one-to-one conversation uses the phoneNumbers given by the caller, so every
                // message from the other side shows the same contact.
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

    /**
     * Chooses the status text by precedence. A message that is still sending shows the sending
     * label even if it is also marked failed. The failed label needs both the outgoing and the
     * failed flag, so a failed incoming message falls through to its formatted time.
     */
    fun bindTimestamp(timeTextView: CATextView, message: Message, group: Boolean) {
        val timestamp: String = if (message.isSending) {
            timeTextView.context.getString(R.string.status_sending)
        } else if (message.isOutgoingMessage && message.isFailedMessage) {
            timeTextView.context.resources.getString(R.string.status_failed)
        } else {
            // The !! means DateFormatter must return a non-null string for every timestamp, or
            // binding throws.
            DateFormatter.getMessageTimestamp(timeTextView.context, message.timestamp)!!
        }

        // Group messages from others also show the sender
        if (group && !message.isMe && !TextUtils.isEmpty(message.from)) {
            // The sender text is message.from as stored. A group message with an empty from shows
            // only the time.
            timeTextView.text = timeTextView.context.getString(R.string.message_timestamp_format, timestamp, message.from)
            return
        }
        timeTextView.text = timestamp
    }

    /**
     * Places the rich cards of one message into richCardsContainer. It returns at once until the
     * holder's cards have been processed and its stream_cards JSON is non-empty, so callers must
     * bind again once processing is done. Card views are built only on the first bind of a message
     * id. Later binds reuse the wrappers already in mPreviewRichCardsViews, including any ad or
     * create-post wrappers that the other bind methods added for that message.
     */
    fun streamCards(richCardsContainer: LinearLayout, holder: StreamViewHolder, position: Int, conversationId: Long) {
        if (!holder.streamCardsProcessed || holder.streamCardsData.isNullOrEmpty()) {
            return
        }

        // Collects every wrapper of this message, of any type, by a linear scan of the shared set.
        val existingViewWrappers = ArrayList<RichCardsViewWrapper>()

        for (richCardsViewWrapper in mPreviewRichCardsViews) {
            if (richCardsViewWrapper.messageId == holder.messageId) {
                existingViewWrappers.add(richCardsViewWrapper)
            }
        }

        // With no wrapper yet, the JSON array is parsed with Gson into RichCard objects and one
        // view is built per card. JSON that is not an array of cards makes Gson throw here, and
        // nothing in this method catches it.
        if (existingViewWrappers.isEmpty()) {
            val richCards = ArrayList<RichCard>()
            val streamCardsData = holder.streamCardsData
            val listType = object : TypeToken<ArrayList<RichCard>>() {}.type
            richCards.addAll(Gson().fromJson(streamCardsData, listType))

            for (richCard in richCards) {

                // Each view is inflated with the item view as layout parent but not attached. The
                // current adapter position and the conversation id are captured in its click
                // handlers.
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
                // The wrapper's position is the card's index in the parsed list. It orders the
                // cards on screen and, through mViewPositionMap, lets handleVisibleViews pick the
                // same card again. Example: cards A, B, C get positions 0, 1 and 2.
                mPreviewRichCardsViews.add(richCardsViewWrapper)

                existingViewWrappers.add(richCardsViewWrapper)

            }
        } else {
            mPreviewRichCardsViews.addAll(existingViewWrappers)
        }

        // Sorting by position puts parsed cards in JSON order and the other card kinds after them.
        // An ad gets a position one past the count of the message's other wrappers, and the
        // create-post card gets 99. Example: cards at 0 and 1, an AdMob ad at 3 and a create-post
        // card at 99 show in that order.
        existingViewWrappers.sortBy { it.position }

        // The container is emptied first because a recycled holder may still show another
        // message's cards. Every wrapper of this message is then added again, so the container
        // ends up holding exactly these views.
        richCardsContainer.removeAllViews()
        for (richCardsViewWrapper in existingViewWrappers) {
            Log.d(StreamListAdapter.TAG, "Position: " + richCardsViewWrapper.position)

            if (richCardsViewWrapper.messageId == holder.messageId) {

                // Each card gets width 0 with weight 1 and margins of 32 on the left, top and
                // bottom. LayoutParams margins are raw pixels, so the gap looks different on
                // screens of different density.
                val params = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
                params.gravity = Gravity.TOP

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

                // A view can have only one parent, and a reused card view may still sit in another
                // holder's container, so the step above detaches it first. When the view has no
                // parent, the cast throws and the empty catch ignores it. If addView still throws
                // IllegalStateException, the trace is printed and that card is skipped.
                try {
                    richCardsContainer.addView(richCardsViewWrapper.view, params)
                }catch (e: java.lang.IllegalStateException) {
                    e.printStackTrace()
                }

                // Records the adapter row and the card's index in the sorted list, which
                // handleVisibleViews uses to read the card from the cursor again. Only this method
                // fills the map, and it maps every wrapper it places for the message, ads
                // included. The map holds views weakly, so the entries of collected views drop
                // out.
                mViewPositionMap[richCardsViewWrapper.view] = Pair(position, existingViewWrappers.indexOf(richCardsViewWrapper))
                // Hands the card to the shared visibility tracker, whose listener, set in init,
                // reports visible cards back through handleVisibleViews.
                mVisibilityTrackerLazy.value!!.addView(
                    richCardsViewWrapper.view,
                    80
                )
            }
        }
    }

    /**
     * Kinds of card a wrapper can hold: RichCard for cards parsed from stream_cards, GoogleAd and
     * AmazonAd for the two ad cards, and CreatePost for the ask-others card. The ad and
     * create-post bind methods replace only the wrapper of their own kind, so through them a
     * message holds at most one wrapper of each of those kinds.
     */
    enum class streamCardType {
        RichCard, GoogleAd, AmazonAd, CreatePost
    }

    /**
     * Weak, so the binder does not keep the adapter alive. Every read goes through get() and
     * yields null once the adapter is collected. The constructor parameter of the same name is
     * still read directly by the lazy tracker and by init.
     */
    private val adapter: WeakReference<StreamListAdapter> = WeakReference(adapter)

    /**
     * One set for all messages of the list. Each wrapper holds a card view, its message id, its
     * sort position and its kind. The set grows as messages are bound and is searched by a linear
     * scan on every bind. Wrappers leave it only when an ad or create-post wrapper of the same
     * message and kind is replaced.
     */
    private val mPreviewRichCardsViews = HashSet<RichCardsViewWrapper>()
    /**
     * Card view mapped to its adapter row and its index in the sorted card list. It is filled by
     * streamCards and read when the tracker reports visible views.
     */
    private val mViewPositionMap = WeakHashMap<View, Pair<Int, Int>>()

    /**
     * Set in init from the adapter's activity; it stays null when the adapter has no activity.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Resolved on first read. When the adapter was opened from a notification, the binder uses a
     * new tracker of its own; otherwise it shares the tracker of the hosting activity, which must
     * then be a StreamActivity or the cast throws. This lambda reads the constructor parameter,
     * not the weak field.
     */
    private val mVisibilityTrackerLazy = lazy<VisibilityTracker?> {
        if (adapter.isFromNotification) {
            return@lazy VisibilityTracker()
        }

        return@lazy (adapter.activity as StreamActivity).mVisibilityTracker
    }

    /**
     * Reading the tracker here forces the lazy value, so the listener is attached as soon as the
     * binder exists. The listener passes on only the visible views, ignores its second argument
     * and requires a non-null list.
     */
    init {
        getMVisibilityTracker()?.setVisibilityTrackerListener { visibleViews, _ -> handleVisibleViews(visibleViews!!) }
        mFirebaseAnalytics = adapter.activity?.let { FirebaseAnalytics.getInstance(it) }
    }

    private fun getMVisibilityTracker(): VisibilityTracker? {
        return mVisibilityTrackerLazy.value
    }

    /**
     * Detaches the tracker listener. Nothing in this class attaches it again, so this binder logs
     * no more impressions after the call.
     */
    fun onStop() {
        getMVisibilityTracker()?.removeVisibilityTrackerListener()
    }

    /**
     * Logs one stream_card_impression event per visible card. For each view it moves the adapter's
     * message cursor to the view's row, reads the stream_cards column there and parses it again,
     * then uses the stored card index to take the title, footer and type. Example: a view mapped
     * to (5, 1) reads row 5 and logs the second card of that row's JSON.
     */
    private fun handleVisibleViews(visibleViews: List<View>) {

        for (view in visibleViews) {
            val positionM: Pair<Int, Int>? = mViewPositionMap[view]
            try {
                // A view with no entry in the map moves the cursor to row 0 but logs nothing,
                // because the event is built only for mapped views. A missing stream_cards column
                // gives index -1, and the cursor read then throws into the catch below.
                adapter.get()?.dataProvider?.messages?.moveToPosition(positionM?.first ?: 0)
                val jsonCards: String? = adapter.get()?.dataProvider?.messages?.getString(
                    adapter.get()?.dataProvider?.messages?.getColumnIndex("stream_cards") ?: -1)
                val streamCards = ArrayList<RichCard>()
                // A null or empty column value leaves the list empty, so a mapped view then throws
                // when the card index is used.
                if (jsonCards != null && jsonCards.isNotEmpty()) {
                    streamCards.addAll(Gson().fromJson<ArrayList<RichCard>>(jsonCards, object : TypeToken<ArrayList<RichCard>>() {}.type))
                }
                val fbBundle = Bundle()
                fbBundle.putInt(FirebaseAnalytics.Param.VALUE, 1)

                // The card index comes from the sorted wrapper list, whose order matches the JSON
                // only for parsed cards. An index past the end of the parsed list throws into the
                // catch.
                if (positionM != null) {
                    fbBundle.putString("title", streamCards[positionM.second].title)
                    fbBundle.putString("url", streamCards[positionM.second].footer)
                    fbBundle.putString("type", streamCards[positionM.second].richCardType)
                    mFirebaseAnalytics?.logEvent("stream_card_impression", fbBundle)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception ends the loop, so the remaining views of this report are not
                // logged.
                break
            }
        }

    }

    // Builds the rich card view of a stream item: thumbnail, title, content, footer, actions and poll results.
    private fun createRichCardView(inflater: LayoutInflater, richCard: RichCard, holder: StreamViewHolder, position: Int, conversationId: Long): View {
        // Inflated against the item view so that its layout params resolve, but not attached; the
        // bind methods attach it later.
        val view = inflater.inflate(R.layout.rcs_rich_card, holder.itemView as ViewGroup, false)
        // View type 0 counts as received. Any other type, and a collected adapter whose null
        // result is not 0, counts as sent and selects the sent-side colors used below.
        val isSentMessage = this.adapter.get()?.getItemViewType(position) != 0

        // Each text or image part is hidden when its field is null or empty, so a card shows only
        // the parts it carries.
        if (richCard.linkThumbnail != null) {
            if (richCard.linkThumbnail!!.isNotEmpty()) {
                // Thumbnails cache the source data on disk, fit inside the view and are rounded
                // only at the top corners, with radius 20 and margin 0 as passed. They show a
                // transparent placeholder while loading and a broken-image icon on error.
                val requestOptions = RequestOptions().apply {
                    diskCacheStrategy(DiskCacheStrategy.DATA)
                    placeholder(ColorDrawable(Color.TRANSPARENT))
                    error(R.drawable.ic_broken_image_black_24dp)
                    transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 20, 0, RoundedCornersTransformation.CornerType.TOP))
                }

                // An IllegalArgumentException from Glide is swallowed and the thumbnail view stays
                // empty.
                try {
                    Glide
                        .with(inflater.context)
                        .load(Uri.parse(richCard.linkThumbnail))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(view.findViewById<ImageView>(R.id.link_thumbnail))
                }
                catch (ie: IllegalArgumentException) {
                }
            }
            else {
                view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_thumbnail).visibility = View.GONE
        }

        if (richCard.title != null) {
            if (richCard.title!!.isNotEmpty()) {
                view.findViewById<CATextView>(R.id.link_title).text = richCard.title
            }
            else {
                view.findViewById<View>(R.id.link_title).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_title).visibility = View.GONE
        }

        if (richCard.content != null) {
            if (richCard.content!!.isNotEmpty()) {
                // Content is treated as HTML: Jsoup keeps only the simple-text tags and
                // Html.fromHtml renders what is left, so links, images and other markup from the
                // card are dropped before display.
                val sanitizedContent = Jsoup.clean(richCard.content, Safelist.simpleText())
                view.findViewById<CATextView>(R.id.link_content).text = Html.fromHtml(sanitizedContent)
            }
            else {
                view.findViewById<View>(R.id.link_content).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_content).visibility = View.GONE
        }

        if (richCard.footer != null) {
            if (richCard.footer!!.isNotEmpty()) {
                // The footer is captured here so the click listeners below open the raw footer
                // text even when the text shown differs from it.
                val footer = richCard.footer!!
                val footerUrlAction = richCard.footerUrlAction
                // Without a footer action URL, the footer is shown through MessageUtils.parseUrl,
                // and a MalformedURLException falls back to the raw footer. With an action URL,
                // the raw footer is shown as it is.
                if (footerUrlAction == null || footerUrlAction.isEmpty()) {
                    try {
                        view.findViewById<CATextView>(R.id.link_footer).text = MessageUtils.parseUrl(richCard.footer)
                    }
                    catch (use: MalformedURLException) {
                        view.findViewById<CATextView>(R.id.link_footer).text = footer
                        use.printStackTrace()
                    }
                }
                else {
                    view.findViewById<CATextView>(R.id.link_footer).text = richCard.footer
                }

                // google_news cards put their extra data in front of the footer text, separated by
                // a space. Example: extra data "Source" and footer "site" show "Source site".
                if ((richCard.richCardExtraData != null) && richCard.richCardType.equals("google_news", true)) {
                    view.findViewById<CATextView>(R.id.link_footer).text = String.format("%s %s", richCard.richCardExtraData, view.findViewById<CATextView>(R.id.link_footer).text.toString())
                }

                // The footer always opens the raw footer through MessageUtils.openBrowser,
                // whatever the card type. Only the click on the whole card depends on the type
                // below.
                view.findViewById<CATextView>(R.id.link_footer).setOnClickListener { v -> MessageUtils.openBrowser(footer, v, holder.itemView.context) }
                // With a null richCardType the card body gets no click handler, and only the
                // footer text reacts to taps.
                if (richCard.richCardType != null) {
                    // A stream card answers through the first action in list order that has a
                    // non-empty URL, call number or message number, then logs stream_card_clicked.
                    // Actions with none of these are passed over, and a card whose actions all
                    // lack them only logs the click.
                    if (richCard.richCardType.equals("stream_card_type", true)) {
                        view.setOnClickListener {
                            for (action in richCard.actions!!) {
                                if (action.urlToWebAction != null && action.urlToWebAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                                else if (action.numberToCallAction != null && action.numberToCallAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                                else if (action.numberToMessageAction != null && action.numberToMessageAction!!.isNotEmpty()) {
                                    onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
                                    break
                                }
                            }
                            val bundle = Bundle()
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                    else if (richCard.richCardExtraData2 != null && richCard.richCardType.equals("poll_result_type", true) || richCard.richCardExtraData != null && richCard.richCardType.equals("poll_result_type_free_text", true)) {
                        view.setOnClickListener {
                            val intent = Intent(holder.itemView.context, PollResultActivity::class.java)
                            // The outer condition is checked again at click time. If neither case
                            // holds, the listener returns without starting anything or logging.
                            val pollResultItem = if (richCard.richCardExtraData2 != null && richCard.richCardType.equals("poll_result_type", true)) Gson().fromJson(richCard.richCardExtraData2, PollItem::class.java)!! else if (richCard.richCardExtraData != null && richCard.richCardType.equals("poll_result_type_free_text", true)) Gson().fromJson(richCard.richCardExtraData, PollItem::class.java)!! else return@setOnClickListener
                            intent.putExtra("poll_item", pollResultItem)
                            holder.itemView.context.startActivity(intent)
                            val bundle = Bundle()
                            bundle.putInt(FirebaseAnalytics.Param.VALUE, 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
                        }
                    }
                    else {
                        // Any other card type opens the footer, just like the footer text itself.
                        view.setOnClickListener { v -> MessageUtils.openBrowser(footer, v, holder.itemView.context) }
                    }
                }
            }
            else {
                // An empty or null footer hides the footer text and leaves the card body without a
                // click handler.
                view.findViewById<View>(R.id.link_footer).visibility = View.GONE
            }
        }
        else {
            view.findViewById<View>(R.id.link_footer).visibility = View.GONE
        }

        // The card is shown only if it has a thumbnail, title or content field. A non-null but
        // empty value still counts, while a card with only a footer and actions is built in full
        // and then left GONE at the end.
        val contentVisible = richCard.linkThumbnail != null || richCard.title != null || richCard.content != null

        // For poll results, richCardExtraData is parsed as a QuestionsItem, its choices are sorted
        // by count, and one bar is added per choice.
        if (richCard.richCardType != null && richCard.richCardType.equals("poll_result_type", true) && richCard.richCardExtraData != null) {
            var choices = Gson().fromJson(richCard.richCardExtraData, QuestionsItem::class.java).choices!!
            // Comparing t1 with choicesItem reverses the natural order, so the largest count comes
            // first. The sort is stable, so equal counts keep their parsed order.
            choices.sortWith(Comparator { choicesItem, t1 -> t1.choiceCount.compareTo(choicesItem.choiceCount) })
            // Keep the top three choices and sum the rest into "Others"
            if (choices.size > 4) {
                // Choices are folded only when there are more than four; exactly four are shown as
                // they are. Example: counts 10, 8, 5, 3, 2 and 1 become 10, 8, 5 and an Others bar
                // of 6, and Others also gets the sum of the folded percents.
                val modified = ArrayList(choices.subList(0, 3))
                val othersChoice = ChoicesItem()
                othersChoice.choiceText = "Others"
                for (counter in 3..choices.size - 1) {
                    othersChoice.choiceCount += choices[counter].choiceCount
                    othersChoice.choicePercent += choices[counter].choicePercent
                }
                modified.add(othersChoice)
                choices = modified
            }

            for (item in choices) {
                // Both padding dimensions are read for every bar: the half value pads inside the
                // bar and the quad value becomes its margins.
                val padding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val layoutPadding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

                val barChart = HorizontalBarChart(holder.itemView.context).apply {
                    // Label example: a choice "Yes" at 62.5 percent reads "Yes (62.5%)", while the
                    // fill uses the percent truncated to an integer, 62. String.format uses the
                    // default locale, so some locales show a comma as the decimal separator.
                    setText(String.format("%s (%.1f%%)", item.choiceText, item.choicePercent))
                    // The filled part is a lightened and the unfilled part a darkened version of
                    // the sent or received bubble color, chosen by isSentMessage.
                    setProgressColor(ColorUtils.lighten(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor()))
                    setUnfilledSectionColor(ColorUtils.darken(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor()))
                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                    setProgress(item.choicePercent.toInt())

                    setPadding(padding, padding, padding, padding)
                }

                // Each bar is 25 dp tall and as wide as the action container.
                view.findViewById<LinearLayout>(R.id.action_container).addView(barChart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Units.dpToPx(holder.itemView.context, 25), 1f).apply {
                    gravity = Gravity.START
                    setMargins(layoutPadding, layoutPadding, layoutPadding, layoutPadding)
                })
            }
        }

        // Free-text poll results show richCardExtraData2 as plain text. When this branch runs, no
        // action rows are built at all.
        if (richCard.richCardType != null && richCard.richCardType.equals("poll_result_type_free_text", true) && richCard.richCardExtraData2 != null) {

            val padding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
            val layoutPadding = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_quad)

            val freeTextUser = CATextView(holder.itemView.context).apply {
                text = richCard.richCardExtraData2
                setPadding(padding, padding, padding, padding)
                textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            }

            view.findViewById<LinearLayout>(R.id.action_container).addView(freeTextUser, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                gravity = Gravity.START
                setMargins(layoutPadding, layoutPadding, layoutPadding, layoutPadding)
            })
        }
        else {
            // Other cards build action rows only when actions exist. The rows use one of two
            // layouts, chosen by whether any action has a thumbnail.
            if (richCard.actions != null && !richCard.actions!!.isEmpty()) {
                // One slot per action holds its label view. Each label is created and added in the
                // same pass, so the array only carries it to addView.
                val enclosures = arrayOfNulls<CATextView>(richCard.actions!!.size)
                val actions = richCard.actions!!
                var hasThumbnailAction = false

                // A single action with a non-empty thumbnailLink is enough to switch every row of
                // the card to the image-and-label layout.
                for (action in actions) {
                    if (action.thumbnailLink != null && action.thumbnailLink!!.isNotEmpty()) {
                        hasThumbnailAction = true
                        break
                    }
                }
                val actionContainer = view.findViewById<LinearLayout>(R.id.action_container)
                val enclosureMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)

                // Each action's kind is tried in a fixed order: web URL, then call number, then
                // message number, then anything else. The first non-empty kind builds the row, and
                // continue skips the later checks.
                if (hasThumbnailAction) {
                    for (action in actions) {
                        // Url Type
                        if (action.urlToWebAction != null) {
                            if (action.urlToWebAction!!.isNotEmpty()) {
                                // Rows have height 0 with weight 1, so they share the container's
                                // height by weight, and their content is centered.
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    // The label capitalizes its first character with Locale.ROOT
                                    // and keeps the rest, so "visit site" becomes "Visit site".
                                    // substring(0, 1) needs at least one character, so every
                                    // action must have a non-empty textAction.
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    // Tapping the label answers the poll with this action, and
                                    // onCampaignAnswered then opens the action's URL.
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                // With its own thumbnail, the URL row shows the label first and a
                                // 100 dp image after it. Without one, a tinted browser icon comes
                                // first.
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        // Action thumbnails are requested at 300 by 300 dp, fitted
                                        // and rounded with radius 10 and margin 0 as passed, with
                                        // the same placeholder and error icon as the card
                                        // thumbnail.
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    // Tapping a thumbnail copies whatever drawable the view holds
                                    // at that moment into a cached file made from "temp" and opens
                                    // it in FullscreenViewer with delete_content set. While the
                                    // image is still loading, this copies the transparent
                                    // placeholder. When no activity handles the intent, a toast is
                                    // shown instead.
                                    imageView.setOnClickListener {
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    // The order here is label then image, unlike the call, message
                                    // and other rows, which put the image first.
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionLayout.addView(imageView, imageParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_browser_01))
                                    // mutate() gives this view its own copy of the icon drawable,
                                    // so the tint does not change other views that use the same
                                    // resource.
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Call Type
                        if (action.numberToCallAction != null) {
                            if (action.numberToCallAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                // A call row with a thumbnail puts the image before the label.
                                // Without one, a tinted call icon comes first.
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    imageView.setOnClickListener {
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    // Unlike the other thumbnail rows, this image keeps
                                    // wrap-content size rather than a 100 dp square, so the loaded
                                    // image sets its size.
                                    val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    actionLayout.addView(imageView, imageParams)
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_call))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Message Type
                        if (action.numberToMessageAction != null) {
                            if (action.numberToMessageAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val thumbnailLink = action.thumbnailLink
                                // A message row shows a 100 dp thumbnail before the label, or a
                                // tinted chat icon when the action has no thumbnail.
                                if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                                    val imageView = AppCompatImageView(holder.itemView.context)
                                    imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    val requestOptions = RequestOptions().apply {
                                        diskCacheStrategy(DiskCacheStrategy.DATA)
                                        override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                        placeholder(ColorDrawable(Color.TRANSPARENT))
                                        error(R.drawable.ic_broken_image_black_24dp)
                                        transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                                    }

                                    try {
                                        Glide.with(holder.itemView.context)
                                            .load(thumbnailLink)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(requestOptions)
                                            .into(imageView)
                                    }
                                    catch (ie: IllegalArgumentException) {
                                    }

                                    imageView.setOnClickListener {
                                        val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                        val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                        rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                        rcsImageIntent.putExtra("delete_content", true)
                                        try { imageView.context.startActivity(rcsImageIntent) }
                                        catch (e: ActivityNotFoundException) {
                                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                        }
                                    }

                                    val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                                    val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                    actionLayout.addView(imageView, imageParams)
                                    actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                    actionContainer.addView(actionLayout, params)
                                    continue
                                }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_chat))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Other action types
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        // An action with no URL or number still gets a row and answers the poll
                        // when its label is tapped. Its label is capitalized with the default
                        // locale instead of Locale.ROOT, which can differ: under a Turkish locale
                        // a leading "i" becomes a dotted capital I.
                        val actionLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                            text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.getDefault()), action.textAction.substring(1))
                            type = 2
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                        }
                        val thumbnailLink = action.thumbnailLink
                        if (thumbnailLink != null && thumbnailLink.isNotEmpty()) {
                            val imageView = AppCompatImageView(holder.itemView.context)
                            imageView.setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            val requestOptions = RequestOptions().apply {
                                diskCacheStrategy(DiskCacheStrategy.DATA)
                                override(Units.dpToPx(holder.itemView.context, 300), Units.dpToPx(holder.itemView.context, 300))
                                placeholder(ColorDrawable(Color.TRANSPARENT))
                                error(R.drawable.ic_broken_image_black_24dp)
                                transform(FitCenter(), RoundedCornersTransformation(holder.itemView.context, 10, 0))
                            }

                            try {
                                Glide.with(holder.itemView.context)
                                    .load(thumbnailLink)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(requestOptions)
                                    .into(imageView)
                            }
                            catch (ie: IllegalArgumentException) {
                            }

                            imageView.setOnClickListener {
                                val file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.drawable), "temp")
                                val rcsImageIntent = Intent(imageView.context, FullscreenViewer::class.java)
                                rcsImageIntent.setDataAndType(Uri.fromFile(file), "image/jpg")
                                rcsImageIntent.putExtra("delete_content", true)
                                try { imageView.context.startActivity(rcsImageIntent) }
                                catch (e: ActivityNotFoundException) {
                                    Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show()
                                }
                            }

                            val imageParams = LinearLayout.LayoutParams(Units.dpToPx(holder.itemView.context, 100), Units.dpToPx(holder.itemView.context, 100)).apply { gravity = Gravity.CENTER }
                            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            actionLayout.addView(imageView, imageParams)
                            actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                            actionContainer.addView(actionLayout, params)
                        }
                        else {
                            val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                            // Without a thumbnail, an empty image view fills the first slot so the
                            // label sits second, as in the other rows.
                            actionLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)
                            actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                            actionContainer.addView(actionLayout, params)
                        }
                    }
                    // Unless the card shows only its choices, extra rows follow. None of the above
                    // sends a CUSTOM answer and Skip a SKIPPED one, both through the first action
                    // because they have no choice of their own. A share row is added only when
                    // MEI_DATA_LOGGED_IN is set.
                    if (!richCard.isShowChoicesOnly) {
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }

                        val noneLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        actionContainer.addView(noneLayout, params)
                        val noneText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.non_above)
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            // The first action supplies the poll, question and order values for
                            // the custom answer; the text itself is asked for in the dialog of
                            // takeCustomResponse.
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM, richCard, holder) }
                        }
                        noneLayout.addView(noneText, textParams)
                        noneLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)

                        val skipLayout = LinearLayout(holder.itemView.context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            id = View.generateViewId()
                        }
                        val skipText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.skip_mei_message)
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            // Skip stores the first action's question as skipped with choice -1
                            // and posts all stored answers of that poll.
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED, richCard, holder) }
                        }
                        skipLayout.addView(skipText, textParams)
                        skipLayout.addView(AppCompatImageView(holder.itemView.context), imageParams)
                        actionContainer.addView(skipLayout, params)

                        // The share rows pass no action but do pass the conversation id, so
                        // onCampaignAnswered can prefill the conversation's numbers as the
                        // recipient of the share message.
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val shareLayout = LinearLayout(holder.itemView.context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                id = View.generateViewId()
                            }
                            val shareText = CATextView(holder.itemView.context).apply {
                                type = 2
                                // The label fills the share_credits string with the card's
                                // sharingReward.
                                text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                                gravity = 4
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                isFocusable = true
                                isClickable = true
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            }
                            val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                                drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                            }
                            shareText.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareIcon.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareLayout.addView(shareIcon, imageParams)
                            shareLayout.addView(shareText, textParams)
                            actionContainer.addView(shareLayout, params)
                        }
                    }
                }
                else {
                    // Without thumbnails, each URL, call and message action gets an icon-and-label
                    // row, while any other action becomes a bare label added straight to the
                    // container.
                    for (action in actions) {
                        // Url Type
                        if (action.urlToWebAction != null) {
                            if (action.urlToWebAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_browser_01))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Call Type
                        if (action.numberToCallAction != null) {
                            if (action.numberToCallAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_call))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Number To Message Type
                        if (action.numberToMessageAction != null) {
                            if (action.numberToMessageAction!!.isNotEmpty()) {
                                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                                val actionLayout = LinearLayout(holder.itemView.context).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    gravity = Gravity.CENTER
                                    id = View.generateViewId()
                                }
                                enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                                    text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                                    type = 2
                                    gravity = Gravity.CENTER
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    isFocusable = true
                                    isClickable = true
                                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                val layoutChild = AppCompatImageView(holder.itemView.context).apply {
                                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_chat))
                                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                                    setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                                }
                                actionLayout.addView(layoutChild, imageParams)
                                actionLayout.addView(enclosures[actions.indexOf(action)], textParams)
                                actionContainer.addView(actionLayout, params)
                                continue
                            }
                        }
                        // Button Type
                        enclosures[actions.indexOf(action)] = CATextView(holder.itemView.context).apply {
                            text = String.format("%s%s", action.textAction.substring(0, 1).uppercase(Locale.ROOT), action.textAction.substring(1))
                            type = 2
                            gravity = Gravity.CENTER
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            setOnClickListener { onCampaignAnswered(action, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder) }
                        }
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        actionContainer.addView(enclosures[actions.indexOf(action)], params)
                    }
                    // In this layout, None and Skip are bare labels with no row around them; only
                    // the share entry keeps an icon row.
                    if (!richCard.isShowChoicesOnly) {
                        val noneText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.non_above)
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM, richCard, holder) }
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                        }
                        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                        actionContainer.addView(noneText, params)

                        val skipText = CATextView(holder.itemView.context).apply {
                            type = 2
                            setText(R.string.skip_mei_message)
                            gravity = 4
                            setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                            isFocusable = true
                            isClickable = true
                            textAlignment = View.TEXT_ALIGNMENT_CENTER
                            setOnClickListener { onCampaignAnswered(richCard.actions[0], CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED, richCard, holder) }
                            setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                        }
                        actionContainer.addView(skipText, params)

                        // The share row reuses the LayoutParams object of the None and Skip labels
                        // above, so it gets the same weight and height.
                        val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val shareLayout = LinearLayout(holder.itemView.context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER
                                id = View.generateViewId()
                            }
                            val shareText = CATextView(holder.itemView.context).apply {
                                type = 2
                                text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                                gravity = 4
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                isFocusable = true
                                isClickable = true
                                textAlignment = View.TEXT_ALIGNMENT_CENTER
                                setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                            }
                            val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                                setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                                setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                                drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                            }
                            shareIcon.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareText.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                            shareLayout.addView(shareIcon, imageParams)
                            shareLayout.addView(shareText, textParams)
                            actionContainer.addView(shareLayout, params)
                        }
                    }
                }
            }
            else if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { gravity = Gravity.CENTER }
                val imageParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER }
                val actionContainer = view.findViewById<LinearLayout>(R.id.action_container)
                val enclosureMargin = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.parent_padding_half)
                val shareLayout = LinearLayout(holder.itemView.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    id = View.generateViewId()
                }
                val shareText = CATextView(holder.itemView.context).apply {
                    type = 2
                    text = holder.itemView.context.getString(R.string.share_credits, richCard.sharingReward)
                    gravity = 4
                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                    isFocusable = true
                    isClickable = true
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
                }
                val shareIcon = AppCompatImageView(holder.itemView.context).apply {
                    setPadding(enclosureMargin, enclosureMargin, enclosureMargin, enclosureMargin)
                    setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_share))
                    drawable.mutate().setColorFilter(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP)
                }
                shareIcon.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                shareText.setOnClickListener { onCampaignAnswered(null, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED, richCard, holder, conversationId) }
                shareLayout.addView(shareIcon, imageParams)
                shareLayout.addView(shareText, textParams)
                actionContainer.addView(shareLayout, params)
            }
        }

        view.visibility = if (contentVisible) View.VISIBLE else View.GONE

        // The bubble background and its tint are registered with LiveViewManager under the
        // BACKGROUND key and tied to the item view. Sent cards take the sent bubble resource and
        // color, other cards the received ones.
        LiveViewManager.registerView(CAPreference.BACKGROUND, holder.itemView) {
            view.setBackgroundResource(if (isSentMessage) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
            view.background.setColorFilter(if (isSentMessage) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP)
        }

        // Registered under the THEME key: the title uses the side's primary text color, while
        // content and footer use the secondary one.
        LiveViewManager.registerView(CAPreference.THEME, holder.itemView) {
            view.findViewById<CATextView>(R.id.link_title).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
            view.findViewById<CATextView>(R.id.link_content).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
            view.findViewById<CATextView>(R.id.link_footer).setTextColor(if (isSentMessage) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
        }

        return view
    }

    // Opens the card's footer action URL, falling back to the given footer URL, and logs the click.
    private fun onRichCardFooterClicked(richCard: RichCard, footerUrl: String?,
                                        holder: StreamViewHolder, binder: StreamItemBinder, view: View) {
        var link: String? = footerUrl

        if (richCard.footerUrlAction != null
                && !richCard.footerUrlAction!!.isEmpty() && !richCard.footerUrlAction.equals("null", ignoreCase = true)) {
            link = richCard.footerUrlAction
        } else if (link == null) {
            return
        } else if (link.isEmpty()) {
            return
        } else if (link.equals("null", ignoreCase = true)) {
            return
        }

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        holder.itemView.context.startActivity(browserIntent)
        val bundle = Bundle()
        bundle.putInt("value", 1)
        bundle.putString("title", richCard.title)
        bundle.putString("url", richCard.footer)
        bundle.putString("type", richCard.richCardType)
        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
    }

    private fun onRichCardFooterLinkClicked(richCard: RichCard, footerUrl: String?,
                                            holder: StreamViewHolder, binder: StreamItemBinder, view: View) {
        var link: String? = footerUrl

        if (richCard.footerUrlAction != null
                && !richCard.footerUrlAction!!.isEmpty() && !richCard.footerUrlAction.equals("null", ignoreCase = true)) {
            link = richCard.footerUrlAction
        } else if (link == null) {
            return
        } else if (link.isEmpty()) {
            return
        } else if (link.equals("null", ignoreCase = true)) {
            return
        }

        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        holder.itemView.context.startActivity(browserIntent)
        val bundle = Bundle()
        bundle.putInt("value", 1)
        bundle.putString("title", richCard.title)
        bundle.putString("url", richCard.footer)
        bundle.putString("type", richCard.richCardType)
        mFirebaseAnalytics!!.logEvent("stream_card_clicked", bundle)
    }

    private fun onCampaignAnswerClick1(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick2(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick3(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick4(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick5(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick6(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick7(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick8(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick9(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                       holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick10(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick11(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick12(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick13(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    private fun onCampaignAnswerClick14(binder: StreamItemBinder, actions: RichCardsActions, richCard: RichCard,
                                        holder: StreamViewHolder, view: View) {
        binder.onCampaignAnswered(actions, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED, richCard, holder)
    }

    /**
     * Builds an AdMob card for the holder's message and places it after the message's other cards.
     * The NativeAd must be non-null, because populateUnifiedNativeAdView dereferences it with !!.
     * The card is inflated without a parent, so it gets its layout params only when it is added to
     * the container.
     */
    fun bindAdMobNativeAd(holder: StreamViewHolder, unifiedNativeAd: NativeAd?, position: Int) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        val adView = inflater.inflate(R.layout.ad_unified, null) as CircularRevealCardView

        populateUnifiedNativeAdView(unifiedNativeAd, adView, holder, position)
        val wrappers = ArrayList<RichCardsViewWrapper>()
        // The card is recorded and shown only when the message already has wrappers, for example
        // after streamCards has placed its rich cards. Otherwise the populated view is neither
        // recorded nor attached.
        if (mPreviewRichCardsViews.size > 0) {
            for (w in mPreviewRichCardsViews) {
                if (w.messageId == holder.messageId) {
                    wrappers.add(w)
                }
            }
        }
        if (wrappers.size > 0) {
            // Replace any earlier ad card of this message with the new one
            val final = ArrayList<RichCardsViewWrapper>(wrappers)
            // A previous GoogleAd wrapper of this message is removed from both the list and the
            // shared set, so rebinding keeps one ad per message.
            for (w in wrappers) {
                if (w.type == StreamItemBinder.streamCardType.GoogleAd) {
                    final.remove(w)
                    mPreviewRichCardsViews.remove(w)
                }
            }
            val ridarr = ArrayList<RichCardsViewWrapper>(final)
            // The ad's position is one more than the number of remaining wrappers, which puts it
            // after cards numbered from 0. Example: two rich cards at 0 and 1 give the ad position
            // 3. Passing the ad view as the second argument selects the constructor that takes a
            // View.
            val wrapper = RichCardsViewWrapper(adView, adView, holder.messageId, ridarr.size + 1, StreamItemBinder.streamCardType.GoogleAd)
            ridarr.add(wrapper)
            mPreviewRichCardsViews.add(wrapper)

            if (ridarr.size > 1) {
                ridarr.sortBy { it.position }
            }
            // As in streamCards, the container is cleared and every wrapper is added again in
            // order, each detached first from any earlier parent. If the holder has no container,
            // nothing is shown, but the wrapper stays recorded.
            holder._richCardsContainer?.removeAllViews()
            for (w in ridarr) {
                Log.d(StreamListAdapter.TAG, "Position: " + w.position)
                if (w.messageId == holder.messageId) {
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    params.gravity = Gravity.TOP
                    params.leftMargin = 32
                    params.bottomMargin = 32
                    params.topMargin = 32

                    // Detach the card from its previous container, if any
                    try {
                        val parentLayout = w.view.parent as LinearLayout
                        parentLayout.removeView(w.view)
                    } catch (e: Exception) {

                    }

                    try {
                        holder._richCardsContainer?.addView(w.view, params)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Adds the create-post card after the message's other cards under the same rule as the ad:
     * only when the message already has wrappers, and replacing any earlier CreatePost wrapper of
     * that message.
     */
    fun bindAskOthersRichCard(holder: StreamViewHolder, bindingPosition: Int) {
        val wrappers = ArrayList<RichCardsViewWrapper>()
        if (mPreviewRichCardsViews.size > 0) {
            for (w in mPreviewRichCardsViews) {
                if (w.messageId == holder.messageId) {
                    wrappers.add(w)
                }
            }
        }
        if (wrappers.size > 0) {
            // Replace any earlier "ask others" card of this message with the new one
            val final = ArrayList<RichCardsViewWrapper>(wrappers)
            for (w in wrappers) {
                if (w.type == StreamItemBinder.streamCardType.CreatePost) {
                    final.remove(w)
                    mPreviewRichCardsViews.remove(w)
                }
            }
            val ridarr = ArrayList<RichCardsViewWrapper>(final)
            val view = createAskOthersCardView(holder, bindingPosition)
            // Position 99 puts this card after the parsed rich cards and after an ad, as long as
            // their positions stay below 99.
            val wrapper = RichCardsViewWrapper(view, view, holder.messageId, 99, StreamItemBinder.streamCardType.CreatePost)
            ridarr.add(wrapper)
            mPreviewRichCardsViews.add(wrapper)

            if (ridarr.size > 1) {
                ridarr.sortBy { it.position }
            }
            holder._richCardsContainer?.removeAllViews()
            for (w in ridarr) {
                Log.d(StreamListAdapter.TAG, "Position: " + w.position)
                if (w.messageId == holder.messageId) {
                    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    params.gravity = Gravity.TOP
                    params.leftMargin = 32
                    params.bottomMargin = 32
                    params.topMargin = 32

                    // Detach the card from its previous container, if any
                    try {
                        val parentLayout = w.view.parent as LinearLayout
                        parentLayout.removeView(w.view)
                    } catch (e: Exception) {

                    }

                    try {
                        holder._richCardsContainer?.addView(w.view, params)
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Handles every tap on a card's poll, action or share row. The request starts with poll_id
     * when an action is given, plus the hashed and encrypted user ids. ANSWERED and SKIPPED store
     * the answer locally and post all stored answers of the poll as a JSON file. CUSTOM asks for
     * text first, and SHARED may store an answer and then opens the share screen. conversationId
     * defaults to -1, which means no recipient is filled in.
     */
    private fun onCampaignAnswered(richCardsActions: RichCardsActions?, status: CrushhConstants.POLL_RESPONSE_STATUS_TYPE, richCard: RichCard, holder: StreamViewHolder, conversationId: Long = -1) {
        val requestParams = RequestParams()
        // With no action, as when SHARED comes from a share row, the request carries no poll_id.
        richCardsActions?.pollId?.let {
            requestParams.put("poll_id", it)
        }
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID))

        val answer = Answers()
        when (status) {
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED -> {
                // ANSWERED requires an action. The stored answer takes the action's choice,
                // question and order with status "answered", and it is saved before any navigation
                // starts.
                richCardsActions!!.let {
                    answer.setChoice_id(it.choiceId)
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    answer.setStatus("answered")
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    if (it.urlToWebAction != null && it.urlToWebAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val url = if (!it.urlToWebAction.contains("http")) "http://" + it.urlToWebAction else it.urlToWebAction
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            contex.startActivity(browserIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "url_to_web")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    } else if (it.numberToCallAction != null && it.numberToCallAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val dialIntent = Intent(Intent.ACTION_DIAL)
                            // ACTION_DIAL only fills in the dialer; the call is not placed until
                            // the user starts it.
                            dialIntent.data = Uri.parse("tel:" + it.numberToCallAction)
                            contex.startActivity(dialIntent)
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "number_to_call")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    } else if (it.numberToMessageAction != null && it.numberToMessageAction.isNotEmpty()) {
                        holder.itemView.context?.let { contex ->
                            val threadid = Utils.getOrCreateThreadId(contex, it.numberToMessageAction)
                            // The context must be a CACompatActivity for this cast. The thread for
                            // the number is found or created first, and the message list opens on
                            // that thread.
                            MessageListActivity.launchLegacy(contex as CACompatActivity, threadid.toLong(), -1, null, true, null, false, false, -1, "")
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString("title", richCard.title)
                            bundle.putString("url", richCard.footer)
                            bundle.putString("action", "number_to_message")
                            bundle.putString("type", richCard.richCardType)
                            mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
                        }
                    }

                    // All answers stored for the poll so far, including the one just added, are
                    // sorted and written to a file named by PollView.constructFileName, which is
                    // sent as json_file. When getAnswers returns null, nothing is posted.
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            // A FileNotFoundException is only printed, and the request is then
                            // posted without json_file.
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }
            }
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM -> {
                // CUSTOM sets choice -1 on the answer but does not store it; the values that are
                // posted come from takeCustomResponse.
                answer.setChoice_id(-1)
                richCardsActions!!.let {
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    takeCustomResponse(requestParams, it, answer, holder)
                }
            }
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED -> {
                answer.setChoice_id(-1)
                richCardsActions!!.let {
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    // SKIPPED stores the answer with status "skipped" and posts without opening
                    // anything.
                    answer.setStatus("skipped")
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }
            }
            // The share rows pass no action, as a share picks no choice; an action given would
            // count as an answered choice and be uploaded the same way, before the share link.
            CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SHARED -> {
                richCardsActions?.let {
                    answer.setChoice_id(it.choiceId)
                    answer.questionId = it.questionId
                    answer.answerOrder = it.questionOrder
                    answer.setStatus("answered")
                    PollsDBHelper.getInstance(holder.itemView.context).add(it.pollId, answer)
                    val name = PollView.constructFileName()
                    val answers = PollsDBHelper.getInstance(holder.itemView.context).getAnswers(it.pollId)
                    if (answers != null) {
                        answers.sort()
                        val file = PollView.saveToLocalMemory(holder.itemView.context, answers, name)

                        try {
                            requestParams.put("json_file", file, ContentType.APPLICATION_JSON.toString())
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }

                        postResponse(requestParams, it, holder)
                    }
                }

                // generate a Branch Universal Object for the referral link
                val branchUniversalObject = BranchUniversalObject()
                        .setCanonicalIdentifier("com.zenrilor.messaging.Referrals")
                        .setTitle(holder.itemView.context.getString(R.string.referral))
                        .setContentDescription(holder.itemView.context.getString(R.string.referring_a_friend))
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

                // Besides a fixed channel, feature, campaign and stage, the link carries the store
                // URL from resources, the hashed user id and the current time in milliseconds as
                // control parameters.
                val linkProperties = LinkProperties()
                        .setChannel("mei_app")
                        .setFeature("referring")
                        .setCampaign("branch_refer_friend")
                        .setStage("new user")
                        .addControlParameter("play_store_url", holder.itemView.context.getString(R.string.play_base_url))
                        .addControlParameter("hash_user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
                        .addControlParameter("custom_random", Calendar.getInstance().timeInMillis.toString())

                // generateShortUrl calls back with either a URL or an error. Both branches build
                // the same CreateMessageActivity intent and message body; the success branch also
                // logs the URL.
                branchUniversalObject.generateShortUrl(holder.itemView.context, linkProperties, {url, error ->
                    val intent = Intent(holder.itemView.context, CreateMessageActivity::class.java)
                    if (error == null) {
                        Log.i("BRANCH SDK", "got my Branch link to share: $url")
                        val customUrl: String
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            customUrl = url
                        } else {
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        }
                        // The prefilled text is the title, the sanitized content, the footer and
                        // the footer action URL with two fixed query strings removed, each on its
                        // own line; trimIndent strips the common indent. A null content or action
                        // URL gives an empty line, while a null title or footer prints the text
                        // "null".
                        intent.putExtra(
                                "sms_body", """
                            ${richCard.title}
                            
                            ${Jsoup.clean(richCard.content ?: "", Safelist.simpleText())}
                            
                            ${richCard.footer}
                            ${richCard.footerUrlAction?.replace("?utm_source=streamapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")?.replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "") ?: ""}
                            """.trimIndent()
                        )
                        intent.putExtra("is_shared", true)
                        // Only a real conversation id fills sms_recipient with that conversation's
                        // numbers. The default -1 leaves the recipient for the user to choose.
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            conversation?.let {
                                intent.putExtra("sms_recipient", it.phoneNumbers)
                            }
                        }
                        intent.putExtra("sharing_reward", richCard.sharingReward)
                        holder.itemView.context.startActivity(intent)
                        // After the share screen starts, the stream activity is finished with a
                        // fade transition. A collected adapter skips both steps.
                        adapter.get()?.let { adapter ->
                            adapter.activity?.finish()
                        }
                        adapter.get()?.let { adapter ->
                            adapter.activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    } else {
                        val customUrl: String
                        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                            val userId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        } else {
                            customUrl = holder.itemView.context.getString(R.string.play_base_url)
                        }
                        intent.putExtra(
                                "sms_body", """
                            ${richCard.title}
                            
                            ${Jsoup.clean(richCard.content ?: "", Safelist.simpleText())}
                            
                            ${richCard.footer}
                            ${richCard.footerUrlAction?.replace("?utm_source=streamapp&utm_medium=stream_news&utm_campaign=contact_info_at_app.example_to_keep_promoting", "")?.replace("?utm_source=site.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting", "") ?: ""}
                            """.trimIndent()
                        )
                        intent.putExtra("is_shared", true)
                        if (conversationId != -1L) {
                            val conversation = DataSource.getConversation(holder.itemView.context, conversationId)
                            conversation?.let {
                                intent.putExtra("sms_recipient", it.phoneNumbers)
                            }
                        }
                        intent.putExtra("sharing_reward", richCard.sharingReward)
                        holder.itemView.context.startActivity(intent)
                        adapter.get()?.let { adapter ->
                            adapter.activity?.finish()
                        }
                        adapter.get()?.let { adapter ->
                            adapter.activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                    }
                })
                // This event is logged as soon as the link is requested, before the callback runs,
                // so share taps are counted whether or not the link is created.
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("title", richCard.title)
                bundle.putString("url", richCard.footer)
                bundle.putString("action", "shared")
                bundle.putString("reward", richCard.sharingReward.toString())
                bundle.putString("type", richCard.richCardType)
                mFirebaseAnalytics!!.logEvent("stream_card_responded", bundle)
            }
            else -> {}
        }
    }

    /**
     * Shows a dialog with a text field that cannot be dismissed by cancelling. Cancel only hides
     * the keyboard. Submit adds choice_id -1, the question id, the answer order and the typed text
     * to the request and posts it. No local answer is stored and no json_file is sent on this
     * path. The context must be a CACompatActivity.
     */
    private fun takeCustomResponse(requestParams: RequestParams, poll: RichCardsActions, answer: Answers, holder: StreamViewHolder) {
        val dialog = CADialog()
        dialog.setContext(holder.itemView.context as CACompatActivity)
        dialog.setTitle(holder.itemView.context.getString(R.string.your_answer))
        val view = LayoutInflater.from(holder.itemView.context).inflate(R.layout.view_edittext, null)
        val input = view.findViewById<MAEmojiEditText>(R.id.edit_text)
        dialog.setCustomView(view)
        dialog.setCancelable(false)
        dialog.setNegativeButton(R.string.cancel) {
            KeyboardUtils.hide(holder.itemView.context, input)
        }
        dialog.setPositiveButton(R.string.lbl_submit) {
            requestParams.put("choice_id", -1)
            requestParams.put("question_id", poll.questionId)
            requestParams.put("answer_order", poll.questionOrder)
            // An empty field is sent as an empty choice_text.
            requestParams.put("choice_text", input.text.toString())
            postResponse(requestParams, poll, holder)
        }

        dialog.show()
    }

    /**
     * The poll is removed from local storage once the request has been posted, so a failed post
     * keeps the local answers. A null poll throws through the !!.
     */
    private fun postResponse(requestParams: RequestParams, poll: RichCardsActions?, holder: StreamViewHolder) {
        //remove poll when posted
        val postedPoll = poll!!
        // Posts the caller's params to POLL_RESPONSE_URL. The poll is attached to the handler
        // after construction so that onSuccess can remove it from local storage.
        val client = CACompatActivity.getAsyncHttpClient()
        // If there is no HTTP client, nothing is sent, the poll is kept and no confirmation is
        // shown.
        client?.post(APIConstants.POLL_RESPONSE_URL, requestParams, PostResponseHandler(requestParams, holder).apply { this.poll = postedPoll })
    }

    /**
     * Fills the ad layout from the NativeAd and registers each asset view with the NativeAdView
     * before setNativeAd, which the Mobile Ads SDK needs in order to handle taps on those views.
     */
    private fun populateUnifiedNativeAdView(unifiedNativeAd: NativeAd?, adView1: CircularRevealCardView, holder: StreamViewHolder, position: Int) {
        // Assign native ad object to the native view.
        val adView = adView1.findViewById<NativeAdView>(R.id.ad_unified_layout)
        // True for any view type other than 0 and when the adapter is gone. True selects the sent
        // bubble resources and colors below.
        val isReceived = adapter.get()?.getItemViewType(position) != 0
        val group = holder.itemView as ViewGroup

        val headlineView = adView.findViewById<CATextView>(R.id.link_title)
        headlineView.text = unifiedNativeAd!!.headline
        adView.headlineView = headlineView

        val contentView = adView.findViewById<CATextView>(R.id.link_content)
        contentView.text = unifiedNativeAd.body
        adView.bodyView = contentView

        // Without an icon, the icon view is hidden and not registered with the ad view.
        if (unifiedNativeAd.icon != null) {
            val iv = adView.findViewById<ImageView>(R.id.ad_icon)
            iv.setImageDrawable(unifiedNativeAd.icon?.drawable)
            adView.iconView = iv
        } else {
            adView.findViewById<ImageView>(R.id.ad_icon).visibility = View.GONE
        }

        val cta = adView.findViewById<CATextView>(R.id.action)
        cta.text = unifiedNativeAd.callToAction
        adView.callToActionView = cta

        val footer = adView.findViewById<CATextView>(R.id.link_footer)
        footer.text = unifiedNativeAd.advertiser
        adView.advertiserView = footer

        // The media view scales its content to fit. The hierarchy listener sets adjustViewBounds
        // on image children that the SDK adds, so the view's height follows the image's aspect
        // ratio.
        val ml = adView.findViewById<MediaView>(R.id.link_thumbnail)
        ml.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        adView.mediaView = ml
        ml.mediaContent = unifiedNativeAd.mediaContent
        ml.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                if (child is ImageView) {
                    child.adjustViewBounds = true
                }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })

        // Registers the ad with its view.
        adView.setNativeAd(unifiedNativeAd)

        // Registered against the item view, like the rich card colors, with the same sent and
        // received choice.
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, group
        ) { key: String? ->
            adView1.setBackgroundResource(if (isReceived) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
            adView1.background.setColorFilter(
                if (isReceived) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        LiveViewManager.registerView(
            CAPreference.THEME, group
        ) { k: String? ->
            val richLinkTitle = adView1.findViewById<CATextView>(R.id.link_title)
            richLinkTitle.setTextColor(if (isReceived) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())

            val richLinkContent = adView1.findViewById<CATextView>(R.id.link_content)
            richLinkContent.setTextColor(if (isReceived) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())

            val richLinkFooter = adView1.findViewById<CATextView>(R.id.link_footer)
            richLinkFooter.setTextColor(if (isReceived) ThemeManager.getTextOnColorSecondary() else ThemeManager.getTextOnBackgroundSecondary())
        }
    }

    /**
     * Inflates an Amazon ad card and places it only once populateAmazonAdView reports success.
     * Failure, including a search term that is too short, leaves the container as it was.
     * Placement follows the AdMob rule: only when the message already has wrappers, replacing an
     * earlier AmazonAd wrapper, at a position one past the others.
     */
    fun bindAmazonAdsRichCard(holder: StreamViewHolder, bindingPosition: Int) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        val layout = inflater.inflate(R.layout.ad_amazon, null) as CircularRevealCardView
        populateAmazonAdView(layout, holder, bindingPosition, object : GeneralResponseListener {
            // Runs on the main thread, posted through the handler in populateAmazonAdView, so the
            // view changes here happen on the UI thread.
            override fun onSuccess(message: String) {
                val list: MutableList<RichCardsViewWrapper> = ArrayList()
                for (wrapper in mPreviewRichCardsViews) {
                    if (wrapper.messageId == holder.messageId) {
                        list.add(wrapper)
                    }
                }
                if (!list.isEmpty()) {
                    val list1: MutableList<RichCardsViewWrapper> =
                        ArrayList(list)
                    for (wrapper in list) {
                        // === compares enum constants by identity, which gives the same result as
                        // == for them.
                        if (wrapper.type === streamCardType.AmazonAd) {
                            list1.remove(wrapper)
                            mPreviewRichCardsViews.remove(wrapper)
                        }
                    }
                    val list2: MutableList<RichCardsViewWrapper> =
                        ArrayList(list1)
                    val adWrapper = RichCardsViewWrapper(
                        layout,
                        layout,
                        holder.messageId,
                        list2.size + 1,
                        streamCardType.AmazonAd
                    )
                    list2.add(adWrapper)
                    mPreviewRichCardsViews.add(adWrapper)
                    // Sorting is skipped when the ad is the only wrapper.
                    if (list2.size > 1) {
                        list2.sortBy { it.position }
                    }
                    if (holder._richCardsContainer != null) {
                        holder._richCardsContainer!!.removeAllViews()
                    }
                    for (wrapper in list2) {
                        Log.d(StreamListAdapter.TAG, "Position: " + wrapper.position)
                        if (wrapper.messageId == holder.messageId) {
                            val params = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
                            )
                            params.gravity = Gravity.TOP
                            params.leftMargin = 32
                            params.bottomMargin = 32
                            params.topMargin = 32
                            try {
                                // This path checks for a parent before casting, so a card with no
                                // parent is simply added.
                                if (wrapper.view.parent != null) (wrapper.view.parent as LinearLayout).removeView(
                                    wrapper.view
                                )
                            } catch (ignored: Exception) {
                            }
                            try {
                                holder._richCardsContainer?.addView(wrapper.view, params)
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            // Nothing happens on failure. This method can also be called from the fetch thread.
            override fun onFailure(message: String) {}
        })
    }

    /**
     * Uses holder.data as a search term. It fetches a search results page on a new thread, takes
     * the first product with an asin, and on success loads an ad script for that asin into the
     * card's WebView. onSuccess runs on the main thread just before the script loads, while
     * onFailure runs on the calling thread for bad input and on the fetch thread otherwise.
     */
    private fun populateAmazonAdView(adView: CircularRevealCardView, holder: StreamViewHolder, position: Int, webViewListener: GeneralResponseListener) {
        // Terms of two characters or fewer fail at once: "ab" fails, while "abc" is searched.
        if (holder.data == null || holder.data!!.isEmpty() || holder.data!!.length <= 2) {
            webViewListener.onFailure("")
            return
        }

        // A handler on the main looper moves the success work from the fetch thread back to the UI
        // thread.
        val handler = Handler(Looper.getMainLooper())
        val isReceived = adapter.get() != null && adapter.get()!!.getItemViewType(position) != 0
        val webView = adView.findViewById<WebView>(R.id.web_view)
        // JavaScript is enabled for the loaded ad content. Setting a WebViewClient keeps
        // navigation inside this WebView instead of handing it to a browser.
        webView.settings.javaScriptEnabled = true
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.isScrollbarFadingEnabled = false
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {}
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        val finalWebView1: WebView = webView
        val amazonProduct = AmazonProduct()
        // The term replaces every occurrence of the word "shoes" in the fixed search URL,
        // case-sensitively.
        val searchUrl = holder.data?.let {"https://www.amazon.com/s?k=shoes&__mk_es_US=%C3%85M%C3%85%C5%BD%C3%95%C3%91&ref=nb_sb_noss_2"
            .replace("shoes", it, false)}
        val thread = Thread {
            try {
                // The request blocks the fetch thread, not the UI. An IOException, which includes
                // an HTTP error status reported by Jsoup, ends in onFailure.
                val doc = Jsoup.connect(searchUrl).userAgent("Mozilla/49.0").get()
                // Products are read from div elements that carry a data-asin attribute. Only the
                // first element with a non-empty value is used.
                val elements = doc.select("div[data-asin]")
                for (element in elements) {
                    if (element == null || element.attr("data-asin") == null || element.attr("data-asin").isNullOrEmpty()) continue
                    amazonProduct.asin = element.attr("data-asin")
                    amazonProduct.title = element.select("span.a-text-normal").text()
                    amazonProduct.price = element.select(".a-offscreen").text()
                    amazonProduct.image = element.select("img[src\$=.jpg]").attr("src")
                    break
                }
                // An empty asin means that no product matched, so the card is not shown.
                if (amazonProduct.asin.isNullOrEmpty()) webViewListener.onFailure("") else handler.post {
                    webViewListener.onSuccess("")
                    val script = StreamService.getAmazonAdsScript(amazonProduct.asin)
                    // With a null MIME type, loadData treats the script as text/html.
                    finalWebView1.loadData(script, null, null)
                }
            } catch (e: IOException) {
                webViewListener.onFailure("")
            } catch (e: NullPointerException) {
                // A NullPointerException while reading the page also ends in onFailure.
                webViewListener.onFailure("")
            }
        }
        thread.start()
    }

    /**
     * Builds the create-post card. The logo, the title and the whole card each start
     * PollUtils.createPollCampaign with the message text when the message is plain text with data,
     * and each of them logs create_card_clicked even when nothing starts.
     */
    private fun createAskOthersCardView(holder: StreamViewHolder, position: Int): View {
        val isReceived = adapter.get()?.getItemViewType(position) != 0
        val group = holder.itemView as ViewGroup
        val inflater = LayoutInflater.from(holder.itemView.context)
        val adView = inflater.inflate(R.layout.add_marketplace_stream_card, group, false)
        val cardLogo = adView.findViewById<AppCompatImageView>(R.id.add_logo)
        // mutate() gives the logo its own drawable copy before tinting, so the shared resource
        // keeps its color.
        cardLogo.drawable.mutate().setColorFilter(
            if (isReceived) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )
        cardLogo.setOnClickListener { v: View? ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                val activity = holder.itemView.context as CACompatActivity
                PollUtils.createPollCampaign(activity, holder.data!!, true)
            }
            val bundle = Bundle()
            bundle.putInt("value", 1)
            bundle.putString("title", holder.data)
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }
        val cardTitle = adView.findViewById<CATextView>(R.id.add_title)
        cardTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
        cardTitle.setOnClickListener { v: View? ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                val activity = holder.itemView.context as CACompatActivity
                PollUtils.createPollCampaign(activity, holder.data!!, true)
            }
            val bundle = Bundle()
            bundle.putInt("value", 1)
            bundle.putString("title", holder.data)
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }

        adView.setOnClickListener { v: View? ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                val activity = holder.itemView.context as CACompatActivity
                PollUtils.createPollCampaign(activity, holder.data!!, true)
            }
            val bundle = Bundle()
            bundle.putInt("value", 1)
            bundle.putString("title", holder.data)
            mFirebaseAnalytics!!.logEvent("create_card_clicked", bundle)
        }
        // The card is made visible explicitly, whatever visibility the layout declares.
        adView.visibility = View.VISIBLE
        LiveViewManager.registerView(
            CAPreference.BACKGROUND, group
        ) { key: String? ->
            adView.setBackgroundResource(if (isReceived) ThemeManager.getSentBubbleRes() else ThemeManager.getReceivedBubbleRes())
            adView.background.setColorFilter(
                if (isReceived) ThemeManager.getSentBubbleColor() else ThemeManager.getReceivedBubbleColor(),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        LiveViewManager.registerView(
            CAPreference.THEME, group
        ) { k: String? ->
            val richLinkTitle = adView.findViewById<CATextView>(R.id.add_title)
            richLinkTitle.setTextColor(if (isReceived) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary())
        }
        return adView
    }

    /**
     * Logs the server's answer to a posted poll response, removes the posted poll from local
     * storage and tells the user either the error in the reply or that the response was recorded.
     */
    private class PostResponseHandler(private val requestParams: RequestParams, private val holder: StreamViewHolder) : JsonHttpResponseHandler() {
        /**
         * Set by postResponse right after construction. While it is null, nothing is removed on
         * success.
         */
        var poll: RichCardsActions? = null

        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
            Log.d(StreamListAdapter.TAG, "Poll response $requestParams -> $response")
            // The poll is removed even when the reply carries an error field, so the local answers
            // are gone after any successful HTTP reply.
            poll?.let { PollsDBHelper.getInstance(holder.itemView.context).removePoll(it.pollId) }
            if (response != null && response.has("error")) {
                Console.showSnackBar(holder.itemView.context, response.optString("error"), 5, true, null, null)
            } else {
                Console.showSnackBar(holder.itemView.context, holder.itemView.context.getString(R.string.poll_response_recorded), 5, true, null, null)
            }
        }

        /**
         * This overload only logs the status and body; the poll and its answers stay stored.
         */
        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
            Log.d(StreamListAdapter.TAG, "Poll response failed: $statusCode $responseString")
        }
    }

    /**
     * Holds one card view with the values the bind methods need: messageId to find a message's
     * cards, position to order them and type to replace ad and create-post cards by kind. The
     * first constructor stores a RichCard, and the second, chosen when a View is passed, stores
     * that view instead. All fields are fixed at construction.
     */
    class RichCardsViewWrapper {
        val view: View
        private val richCard: RichCard?
        private val afsNativeAd: View?
        val messageId: Long
        /**
         * Sort key within one message. Parsed cards use their JSON index from 0, ads one past the
         * other wrappers, and the create-post card 99.
         */
        val position: Int
        val type: streamCardType

        constructor(
            view: View, richCard: RichCard?, messageId: Long,
            position: Int, type: streamCardType
        ) {
            this.view = view
            this.richCard = richCard
            afsNativeAd = null
            this.messageId = messageId
            this.position = position
            this.type = type
        }

        constructor(
            view: View, afsNativeAd: View?,
            messageId: Long, position: Int, type: streamCardType
        ) {
            this.view = view
            richCard = null
            this.afsNativeAd = afsNativeAd
            this.messageId = messageId
            this.position = position
            this.type = type
        }
    }
}
