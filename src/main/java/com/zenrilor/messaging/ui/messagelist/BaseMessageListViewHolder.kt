/*
 * Fills a message row's attachment container with one preview at a time: a static image, a map
 * snapshot built from coordinates, a web link card, an audio player or a contact card. Each bind
 * method sets aside the list of previews the holder tracks and starts a fresh one. It reuses an
 * old preview whose url or media key matches the new content and inflates a new one otherwise. It
 * then removes every old preview that was not reused, so rebinding a row to the same content keeps
 * its existing views. Link previews come from a crawler whose results live in a process-wide cache
 * searched by link text. Link and contact previews hand theming blocks to LiveViewManager for the
 * THEME and BACKGROUND preferences, and onDestroy undoes the registrations that
 * setLiveViewCallback makes for the holder.
 */
package com.zenrilor.messaging.ui.messagelist

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.zenrilor.R
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.model.VCardModel
import com.zenrilor.messaging.ui.base.BaseViewHolder
import com.zenrilor.messaging.ui.views.AudioPlayer
import com.zenrilor.messaging.ui.views.AvatarView
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.MAEmojiTextView
import com.zenrilor.messaging.ui.views.transformations.RoundedCornersTransformation

import ezvcard.Ezvcard
import ezvcard.property.Email

import java.lang.ref.WeakReference
import java.util.regex.Pattern

import pl.droidsonroids.gif.GifImageView

/**
 * The holder is itself a touch listener, so a subclass can attach it to its body text view and
 * mirror presses onto the whole row.
 */
abstract class BaseMessageListViewHolder(activity: WeakReference<AppCompatActivity>, itemview: View) : BaseViewHolder<Message>(activity, itemview),
    View.OnTouchListener {

    /**
     * A touch on the body text shows the row pressed, as a touch elsewhere on the row does; the
     * text still handles the touch itself (links, taps, long presses).
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // actionMasked strips the pointer index, so secondary-pointer events reach neither branch
        // and leave the pressed state as it is.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> itemView.isPressed = true
            // ACTION_CANCEL also clears the pressed look when a parent, such as a scrolling list,
            // takes over the gesture partway through.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> itemView.isPressed = false
        }
        return false
    }

    var messageId: Long = 0
    /**
     * bindAudio and bindVcard use this as the reuse key for their previews. createAudioPreview
     * parses it as a Uri. createVCardPreview reads it either as a Uri to load or as raw vCard
     * text, depending on mimeType.
     */
    var data:String? = null
    /**
     * These row subviews are looked up with findViewById on first access, and each result is then
     * held for the life of the holder.
     */
    private val avatarView: AvatarView by lazy {itemView.findViewById<AvatarView>(R.id.avatar)}

    private val indicatorsContainer: LinearLayout by lazy {itemView.findViewById<LinearLayout>(R.id.indicators_container)}
    private val mSpaceIndicator: View by lazy {itemView.findViewById<View>(R.id.space_indicator)}
    private val timestamp: CATextView by lazy {itemView.findViewById<CATextView>(R.id.timestamp)}
    private val message_type: CATextView by lazy {itemView.findViewById<CATextView>(R.id.message_type)}
    private val mDeliveredIndicator: ImageView by lazy {itemView.findViewById<ImageView>(R.id.delivered_indicator)}
    private val mSentIndicator: ImageView by lazy {itemView.findViewById<ImageView>(R.id.sent_indicator)}
    private val mDetailsIndicator: ImageView by lazy {itemView.findViewById<ImageView>(R.id.details_indicator)}
    private val mFlagIndicator: AppCompatImageView by lazy {itemView.findViewById<AppCompatImageView>(R.id.details_flag)}

    private val subscriptionView: View by lazy {itemView.findViewById<View>(R.id.subscription_view)}
    private val subscriptionText: AppCompatTextView by lazy {itemView.findViewById<AppCompatTextView>(R.id.subscription_id)}

    /**
     * The bind methods below take their container as a parameter rather than reading this
     * property.
     */
    abstract val mMmsView: LinearLayout?
    abstract val smsBodyText: MAEmojiTextView
    /**
     * Both start at -1 until a subclass assigns them.
     */
    var simSubscriptionSlot = -1
    var simSubscriptionId = -1
    var mediaHeight: Int = 0
    var mediaWidth: Int = 0
    var sim: String? = null
    var messageType: String? = null
    var mimeType: String? = null
    var messageTime: Long = 0

    // list of previously shown image views.
    private var mPreviewViews = ArrayList<ViewWrapper>()

    /**
     * Pairs an attached preview with the key used to find it again. Images, maps and link cards
     * are keyed by url, while audio and contact cards are keyed by media, the holder's data. The
     * other key stays null, so a url search never matches an audio or contact preview, and the
     * reverse also holds.
     */
    private class ViewWrapper(val view: View, val url: String?, val media: String?)

    /**
     * Shows a map snapshot for mapData given as "latitude,longitude": for example, "48.85,2.35"
     * becomes LatLng(48.85, 2.35), and any further comma-separated parts are ignored. A null or
     * empty mapData, fewer than two parts or an empty url binds nothing, and then every previous
     * preview is removed.
     */
    fun bindMapLinkPreview(url: String?, mapData: String?, sent: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?, mMmsView: LinearLayout) {
        val existingView = mPreviewViews
        mPreviewViews = ArrayList()

        if (mapData != null && mapData.isNotEmpty()) {
            val ss = mapData.split(",")
            if (ss.size >= 2) {
                // Each coordinate is parsed as a Float before widening, so only about seven
                // significant digits survive; 48.8566141 comes back close to 48.85661. A part that
                // is not a number throws NumberFormatException out of the method.
                val lat = ss[0].toFloat()
                val lng = ss[1].toFloat()
                val latLng = LatLng(lat.toDouble(), lng.toDouble())
                if (url != null && url.isNotEmpty()) {
                    // bindMapAttachments takes a reused preview out of existingView and records
                    // the kept or new one in mPreviewViews, so the loop below removes only what
                    // was not reused.
                    bindMapAttachments(url, latLng, sent, existingView, onClickListener, onLongClickListener, mMmsView)
                }
            }
        }

        // finally, run through the old views and remove them, since they aren't visible anymore
        existingView.forEach { mMmsView.removeView(it.view) }
    }

    /**
     * Shows one image preview for imageUrl, reusing an old preview whose url equals it. An empty
     * imageUrl leaves the row with no preview, since all old ones are removed.
     */
    fun bindStaticImage(imageUrl: String, sent: Boolean, onClickListener: View.OnClickListener, mMmsView: LinearLayout) {
        val existingView = mPreviewViews
        mPreviewViews = ArrayList()

        if (imageUrl.isNotEmpty()) {
            // check if this view already exists among those that we've already created
            var v: ViewWrapper? = null
            val existingViewSize = existingView.size
            // The loop breaks right after removeAt, so it never reads past the shortened list,
            // even though its bound was taken before the removal.
            for (i in 0 until existingViewSize) {
                val preview = existingView[i]
                if (preview.url != null && preview.url?.equals(imageUrl) == true) {
                    v = preview
                    existingView.removeAt(i)
                    break
                }
            }

            if (v == null) {
                val li = LayoutInflater.from(itemView.context)
                // The holder itself is passed as the long-click listener. itemView serves only as
                // the layout parent for inflation, and the preview is attached to mMmsView.
                val view = createImagePreview(li, imageUrl, itemView as ViewGroup, onClickListener, this)
                mMmsView.addView(view)
                v = ViewWrapper(view, imageUrl, null)
            }

            // A reused preview keeps its place in mMmsView, while a new one is appended at the
            // end.
            mPreviewViews.add(v)
        }

        // finally, run through the old views and remove them, since they aren't visible anymore
        existingView.forEach { mMmsView.removeView(it.view) }
    }

    /**
     * Inflates the image layout and starts an asynchronous Glide load into it, sized to
     * max_message_width wide by 200 dp tall; on a screen with density 2.0 the height is 400 px. A
     * light gray fill shows while the load runs, and the result is center-cropped to that box and
     * given rounded corners.
     */
    fun createImagePreview(layoutInflater: LayoutInflater, url: String?, parent: ViewGroup, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?): View {
        val preview = layoutInflater.inflate(R.layout.mms_image_view, parent, false)
        val imageView = preview.findViewById<GifImageView>(R.id.mmsGIFView)
        val limit = parent.context.resources.getDimensionPixelSize(R.dimen.max_message_width)
        val height = (200 * parent.context.resources.displayMetrics.density).toInt()
        // DiskCacheStrategy.ALL keeps both the original data and the transformed result on disk,
        // so a later bind of the same url can be served from disk.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .disallowHardwareConfig()
                .placeholder(ColorDrawable(Color.LTGRAY))
                .override(limit, height)
                .transform(CenterCrop(), RoundedCornersTransformation(parent.context, 30, 0))
        Glide.with(parent.context)
                .load(url)
                .apply(options)
                .into(imageView)
        // The listeners go on the inflated root, so a tap anywhere on the preview reaches them.
        if (clickListener != null) {
            preview.setOnClickListener(clickListener)
        }
        if (longClickListener != null) {
            preview.setOnLongClickListener(longClickListener)
        }
        return preview
    }

    /**
     * Adds a link card only when webUrl contains exactly one link. With no link, or with two or
     * more, it returns before touching mPreviewViews, so whatever previews were attached stay in
     * place. With exactly one, it runs the same reuse-or-inflate pass as the other binders, keyed
     * by the matched text.
     */
    fun bindWebPreviewLink(webUrl: String, sent: Boolean, onClickListener: View.OnClickListener, onLongClickListener: View.OnLongClickListener, mMmsView: LinearLayout ) {

        if (webUrl.isEmpty()) {
            return
        }
        val http = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]"
        val p = Pattern.compile(http)
        val m = p.matcher(webUrl)  // get a matcher object
        var foundMatch = false
        var loopCount = 0;
        var firstMatchedURL =""

        while (m.find()) {
            loopCount = loopCount + 1
            if (loopCount == 1) {
                firstMatchedURL = m.group()
                foundMatch = true
            } else {
                foundMatch = false
                break
            }
        }
        // Since there can be only 1 url normally, if there were others then we will not create a link preview
        if (!foundMatch) {
            return
        }

        // Set up the link preview, or don't, if we can't
        val existingView = mPreviewViews
        // From here on the old list is only searched and then pruned, and mPreviewViews collects
        // what stays.
        mPreviewViews = ArrayList()
        if (firstMatchedURL != null && firstMatchedURL.isNotEmpty()) {
            // check if this view already exists among those that we've already created
            var v: ViewWrapper? = null

            val existingViewSize = existingView.size
            for (i in 0 until existingViewSize) {
                val preview = existingView[i]
                if (preview.url != null && preview.url?.equals(firstMatchedURL) == true) {
                    v = preview
                    existingView.removeAt(i)
                    break
                }
            }

            // New previews are inflated only while the activity behind mContext is alive. If the
            // weak reference has been cleared, or the activity is finishing or destroyed, nothing
            // is added to mPreviewViews.
            this.mContext.get()?.let {
                if (!it.isFinishing) {
                    this.mContext.get()?.let {
                        if (!it.isDestroyed) {
                            if (v == null) {
                                val li = LayoutInflater.from(itemView.context)
                                val view = createLinkPreview(li, firstMatchedURL, itemView as ViewGroup, sent)
                                if (view == null) {
                                    // Because let is inline, this return leaves bindWebPreviewLink
                                    // itself and skips the removal of old previews at the end.
                                    return;
                                }
                                mMmsView.addView(view)
                                v = ViewWrapper(view, firstMatchedURL, null)
                            }

                            mPreviewViews.add(v!!)
                        }
                    }
                }
            }
        }
        // finally, run through the old views and remove them, since they aren't visible anymore
        existingView.forEach { mMmsView.removeView(it.view) }
    }


    /**
     * Process-wide store of crawled link results, shared by every holder; each access locks the
     * single instance. Entries are looked up by url, but duplicates are detected by the set's own
     * equality on SourceContent. Nothing here removes an entry for good, so the store grows with
     * each distinct link that is crawled successfully.
     */
    private class ArticleCache private constructor(){
        /****** This cache is for SourceContent objects  */
        private val mCache = HashSet<SourceContent>(10)

        companion object {
            val instance = ArticleCache()

            // A linear scan that returns the first entry whose url equals the given text exactly,
            // or null when none does.
            fun get(url: String): SourceContent? {
                synchronized(instance) {
                    Log.d("MessageListViewHolder", "SourceContent get with url: $url")
                    instance.mCache.forEach {
                        Log.d("MessageListViewHolder", "SourceContent get with url: $url")
                        if (it?.url == url) return it

                    }
                }
                return null
            }

            // Throws IllegalStateException when the set already holds an equal entry; onPos
            // catches this and falls back to replace.
            fun put(c: SourceContent) {
                synchronized(instance) {
                    // Throw an exception if already contained, so that no link is cached twice
                    Log.d("MessageListViewHolder", "SourceContent.Cache.put: conv= $c, hash: ${c.hashCode()}")
                    if (instance.mCache.contains(c)) {
                        throw IllegalStateException("cache already contains $c link: ${c.url}")
                    }
                    instance.mCache.add(c)
                }
            }

            // Removes the equal entry and inserts c, so the stored object becomes the new one.
            // When no equal entry exists it returns false and changes nothing.
            fun replace(c: SourceContent): Boolean {
                synchronized(instance) {
                    if (instance.mCache.contains(c)) {
                        instance.mCache.remove(c)
                        instance.mCache.add(c)
                        return true
                    }
                    return false
                }
            }
        }
    }


    /**
     * Returns the inflated link card right away, starting hidden. A cached result is filled in and
     * shown synchronously; otherwise the crawler fills it in later in onPos, and the card stays
     * hidden if the crawl fails. viewType is the sent flag passed from bindWebPreviewLink and
     * picks sent or received colors.
     */
    private fun createLinkPreview(inflater: LayoutInflater, link: String, parent: ViewGroup, viewType: Boolean): View? {
        val crawler = TextCrawler()
        val preview = inflater.inflate(R.layout.message_link_preview, parent, false)
        preview.visibility = GONE
        val getThis = ArticleCache.get(link)
        if (getThis != null) {
            // We've got this one, just show up the preview object
            if (getThis.images.size > 0) {
                val imageView = preview.findViewById<ImageView>(R.id.link_thumbnail)
                val options = RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .disallowHardwareConfig()
                        .override(imageView.maxHeight, imageView.maxHeight)
                        .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
                Glide.with(inflater.context)
                        .asBitmap()
                        .load(Uri.parse(getThis.images[0]))
                        .apply(options)
                        .into(imageView)
            } else {
                // Each empty field hides only its own subview, so an entry with just a title shows
                // a one-line card.
                preview.findViewById<View>(R.id.link_thumbnail).visibility = GONE
            }
            if (getThis.title.isEmpty()) {
                preview.findViewById<View>(R.id.link_title).visibility = GONE
            } else {
                val title = preview.findViewById<CATextView>(R.id.link_title)
                title.text = getThis.title
            }
            if (getThis.description.isEmpty()) {
                preview.findViewById<View>(R.id.link_content).visibility = GONE
            } else {
                val content = preview.findViewById<CATextView>(R.id.link_content)
                content.text = getThis.description
            }
            if (getThis.cannonicalUrl.isEmpty()) {
                preview.findViewById<View>(R.id.link_footer).visibility = GONE
            } else {
                val footer = preview.findViewById<CATextView>(R.id.link_footer)
                footer.text = getThis.cannonicalUrl
            }
            preview.visibility = VISIBLE
        } else {
            val callback = object : LinkPreviewCallback {
                private var attachmentView: View? = null

                override fun onPre() {
                    attachmentView = preview
                }

                override fun onPos(sourceContent: SourceContent, b: Boolean) {
                    // Only a result with b false, a non-empty finalUrl and isSuccess set is cached
                    // and shown. Any other result leaves the card hidden.
                    if (!b && sourceContent.finalUrl != "" && sourceContent.isSuccess) {
                        // The entry is stored under the original link text rather than finalUrl,
                        // so ArticleCache.get(link) finds it the next time the same message is
                        // bound.
                        sourceContent.url = link
                        try {
                            ArticleCache.put(sourceContent)
                        } catch (ex: IllegalStateException) {
                            Log.e("MessageListViewHolder", "Tried to add duplicate SourceContent to Cache for link: $link new SourceContent: $sourceContent")
                            if (!ArticleCache.replace(sourceContent)) {
                                Log.e("MessageListViewHolder", "cacheAllArticles cache.replace failed on $sourceContent")
                            }
                        }

                        if (sourceContent.images.size > 0) {
                            // An image with neither a title nor a description calls
                            // switchToImageView and returns, so the card keeps the GONE visibility
                            // it was inflated with. On a later bind, the cached branch shows the
                            // same entry as a card holding only the thumbnail.
                            if (sourceContent.description.isEmpty() && sourceContent.title.isEmpty()) {
                                switchToImageView()
                                return
                            }
                            val imageView = preview.findViewById<ImageView>(R.id.link_thumbnail)
                            val options = RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .disallowHardwareConfig()
                                    .override(imageView.maxHeight, imageView.maxHeight)
                                    .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
                            // Glide.with throws IllegalArgumentException for a destroyed activity
                            // context, which can happen when this callback arrives after the
                            // screen has closed.
                            try {
                                Glide.with(inflater.context)
                                        .asBitmap()
                                        .load(Uri.parse(sourceContent.images[0]))
                                        .apply(options)
                                        .into(imageView)
                            } catch (ignored: IllegalArgumentException) {
                                // an image that can't be loaded is simply skipped
                            }
                        } else {
                            preview.findViewById<View>(R.id.link_thumbnail).visibility = GONE
                        }
                        if (sourceContent.title.isEmpty()) {
                            preview.findViewById<View>(R.id.link_title).visibility = GONE
                        } else {
                            val title = preview.findViewById<CATextView>(R.id.link_title)
                            title.text = sourceContent.title
                        }
                        if (sourceContent.description.isEmpty()) {
                            preview.findViewById<View>(R.id.link_content).visibility = GONE
                        } else {
                            val content = preview.findViewById<CATextView>(R.id.link_content)
                            content.text = sourceContent.description
                        }
                        if (sourceContent.cannonicalUrl.isEmpty()) {
                            preview.findViewById<View>(R.id.link_footer).visibility = GONE
                        } else {
                            val footer = preview.findViewById<CATextView>(R.id.link_footer)
                            footer.text = sourceContent.cannonicalUrl
                        }
                        preview.visibility = VISIBLE
                    }
                }

                private fun switchToImageView() {
                }
            }

            // The crawl reports back later through the callback, so the card returned below may
            // still be hidden and empty.
            crawler.makePreview(callback, link, 1)
        }

        // Both theming blocks are keyed by parent, the row view, and choose sent colors when
        // viewType is true. The bubble is tinted with SRC_ATOP, which keeps the drawable's shape
        // and replaces only its color.
        com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, parent) {
            preview.setBackgroundResource(if (viewType) com.zenrilor.ThemeManager.getSentBubbleRes() else com.zenrilor.ThemeManager.getReceivedBubbleRes())
            val color = if (viewType) com.zenrilor.ThemeManager.getSentBubbleColor() else com.zenrilor.ThemeManager.getReceivedBubbleColor()
            preview.background.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP)
        }

        com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.THEME, parent) {
            val linkTitle = preview.findViewById<CATextView>(R.id.link_title)
            linkTitle.setTextColor(if (viewType) com.zenrilor.ThemeManager.getTextOnColorPrimary() else com.zenrilor.ThemeManager.getTextOnBackgroundPrimary())
            val linkContent = preview.findViewById<CATextView>(R.id.link_content)
            linkContent.setTextColor(if (viewType) com.zenrilor.ThemeManager.getTextOnColorSecondary() else com.zenrilor.ThemeManager.getTextOnBackgroundSecondary())
            val linkFooter = preview.findViewById<CATextView>(R.id.link_footer)
            linkFooter.setTextColor(if (viewType) com.zenrilor.ThemeManager.getTextOnColorSecondary() else com.zenrilor.ThemeManager.getTextOnBackgroundSecondary())
        }

        return preview
    }

    /**
     * The reuse-or-inflate step for bindMapLinkPreview: it takes a matching preview out of
     * previousViews or inflates a new one, then records the result in mPreviewViews. Removing the
     * leftover views is left to the caller.
     */
    private fun bindMapAttachments(url: String, latLng: LatLng, sent: Boolean, previousViews: java.util.ArrayList<ViewWrapper>, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?, mMmsView: LinearLayout) {
        // check if this image view already exists among those that we've already created
        var v: ViewWrapper? = null
        val previousViewsSize = previousViews.size
        for (i in 0 until previousViewsSize) {
            val preview = previousViews[i]
            if (preview.url != null && preview.url?.equals(url) == true) {
                v = preview
                previousViews.removeAt(i)
                break
            }
        }

        this.mContext.get()?.let {
            if (!it.isFinishing) {
                this.mContext.get()?.let {
                    if (!it.isDestroyed) {
                        if (v == null) {
                            val li = LayoutInflater.from(itemView.context)
                            val view = createMapPreview(li, latLng, itemView as ViewGroup, onClickListener, onLongClickListener)
                            if (view == null) {
                                return;
                            }
                            mMmsView.addView(view)
                            v = ViewWrapper(view, url, null)
                        }

                        mPreviewViews.add(v!!)
                    }
                }
            }
        }
    }

    /**
     * Builds a static map image url from the coordinates through MapPreview and loads it like
     * createImagePreview, but fitted rather than cropped. If MapPreview.build returns null, no
     * load is started, and the preview is still returned with its listeners.
     */
    fun createMapPreview(layoutInflater: LayoutInflater, latLng: LatLng, parent: ViewGroup, clickListener: View.OnClickListener?, longClickListener: View.OnLongClickListener?): View? {
        val preview = layoutInflater.inflate(R.layout.mms_image_view, parent, false)
        val mapView = preview.findViewById<GifImageView>(R.id.mmsGIFView)

        val mapPreview = com.zenrilor.messaging.ui.map.MapPreview.build(latLng.latitude.toString(), latLng.longitude.toString())
        if (mapPreview != null) {

            val imageURL = mapPreview.generateMap()
            val limit = parent.context.resources.getDimensionPixelSize(R.dimen.max_message_width)
            val height = (200 * parent.context.resources.displayMetrics.density).toInt()
            val options = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .disallowHardwareConfig()
                    .placeholder(ColorDrawable(Color.LTGRAY))
                    .override(limit, height)
                    .transform(FitCenter(), RoundedCornersTransformation(parent.context, 30, 0))
            Glide.with(parent.context)
                    .load(Uri.parse(imageURL))
                    .apply(options)
                    .into(mapView)
        }
        if (clickListener != null) {
            preview.setOnClickListener(clickListener)
        }
        if (longClickListener != null) {
            preview.setOnLongClickListener(longClickListener)
        }
        return preview
    }

    /**
     * Keeps or creates one audio player for holder.data, matched against the media key. holder
     * supplies the data and the inflation context, while the result is tracked in this holder's
     * mPreviewViews and parented on this itemView.
     */
    fun bindAudio(holder: BaseMessageListViewHolder, sent: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?, mMmsView: LinearLayout) {
        val existingView = mPreviewViews
        mPreviewViews = ArrayList()

        // check if this view already exists among those that we've already created
        var v: ViewWrapper? = null
        val existingViewSize = existingView.size
        for (i in 0 until existingViewSize) {
            val preview = existingView[i]
            if (preview.media != null && preview.media?.equals(holder.data) == true) {
                v = preview
                existingView.removeAt(i)
                break
            }
        }

        this.mContext.get()?.let {
            if (!it.isFinishing) {
                this.mContext.get()?.let {
                    if (!it.isDestroyed) {
                        if (v == null) {
                            val li = LayoutInflater.from(holder.itemView.context)
                            val view = createAudioPreview(li, holder, itemView as ViewGroup, sent, onClickListener, onLongClickListener)
                            if (view == null) {
                                return
                            }
                            mMmsView.addView(view)
                            v = ViewWrapper(view, null, holder.data)
                        }

                        mPreviewViews.add(v!!)
                    }
                }
            }
        }

        // finally, run through the old views and remove them, since they aren't visible anymore
        existingView.forEach { mMmsView.removeView(it.view) }
    }

    /**
     * The root of mms_audio_view must be an AudioPlayer, or the cast throws ClassCastException.
     * The player gets holder.data parsed as a Uri, and setTheme receives the sent flag.
     */
    fun createAudioPreview(layoutInflater: LayoutInflater, holder: BaseMessageListViewHolder, parent: ViewGroup?, viewType: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?): View? {
        val preview = layoutInflater.inflate(R.layout.mms_audio_view, parent, false)
        (preview as AudioPlayer).setContent(Uri.parse(holder.data))
        preview.setTheme(viewType);
        if (onClickListener != null) {
            preview.setOnClickListener(onClickListener)
        }
        if (onLongClickListener != null) {
            preview.setOnLongClickListener(onLongClickListener)
        }

        return preview
    }

    /**
     * Detaches every tracked preview and starts an empty list, so the next bind inflates fresh
     * views instead of reusing any.
     */
    fun clearMMS(mMmsView: LinearLayout) {
        mPreviewViews.forEach { mMmsView.removeView(it.view) }
        mPreviewViews = ArrayList()
    }

    /**
     * Runs the same reuse-or-inflate pass as bindAudio, keyed by holder.data, but produces a
     * contact card.
     */
    fun bindVcard(holder: BaseMessageListViewHolder, sent: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?, mMmsView: LinearLayout) {
        val existingView = mPreviewViews
        mPreviewViews = ArrayList()

        // check if this view already exists among those that we've already created
        var v: ViewWrapper? = null
        val existingViewSize = existingView.size
        for (i in 0 until existingViewSize) {
            val preview = existingView[i]
            if (preview.media != null && preview.media?.equals(holder.data) == true) {
                v = preview
                existingView.removeAt(i)
                break
            }
        }

        this.mContext.get()?.let {
            if (!it.isFinishing) {
                this.mContext.get()?.let {
                    if (!it.isDestroyed) {
                        if (v == null) {

                            val li = LayoutInflater.from(itemView.context)
                            val view = createVCardPreview(li, holder, itemView as ViewGroup, sent, onClickListener, onLongClickListener)
                            if (view == null) {
                                return
                            }
                            mMmsView.addView(view)
                            v = ViewWrapper(view, null, holder.data)
                        }

                        mPreviewViews.add(v!!)
                    }
                }
            }
        }

        // finally, run through the old views and remove them, since they aren't visible anymore
        existingView.forEach { mMmsView.removeView(it.view) }
    }

    /**
     * Inflates a contact card and fills its name, detail line and avatar from holder.data. When
     * this holder's mimeType is a vCard type, holder.data is read as a content Uri on a background
     * thread and the card is filled later on the main thread. Otherwise holder.data is parsed at
     * once as vCard text.
     */
    private fun createVCardPreview(layoutInflater: LayoutInflater, holder:BaseMessageListViewHolder, parent: ViewGroup, viewType: Boolean, onClickListener: View.OnClickListener?, onLongClickListener: View.OnLongClickListener?):View? {
        val preview = layoutInflater.inflate(R.layout.mms_vcard_view, parent, false)


        val avatarView = preview.findViewById<AvatarView>(R.id.avatar_view)
        val contactName = preview.findViewById<CATextView>(R.id.contact_name)
        val contactDetail = preview.findViewById<CATextView>(R.id.contact_detail)

        // A received card (viewType false) gets the received bubble color with the avatar tinted
        // in the sent color, and a sent card gets the reverse. The same block is registered for
        // BACKGROUND and for THEME, so a change to either recolors the card.
        if (!viewType) {
            com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, parent) {
                preview.foreground.setColorFilter(com.zenrilor.ThemeManager.getBackgroundColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                preview.setBackgroundColor(com.zenrilor.ThemeManager.getReceivedBubbleColor())
                avatarView.background.setColorFilter(com.zenrilor.ThemeManager.getSentBubbleColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                contactName.setTextColor(com.zenrilor.ThemeManager.getTextOnBackgroundPrimary())
                contactDetail.setTextColor(com.zenrilor.ThemeManager.getTextOnBackgroundSecondary())
            }
            com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.THEME, parent) {
                preview.foreground.setColorFilter(com.zenrilor.ThemeManager.getBackgroundColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                preview.setBackgroundColor(com.zenrilor.ThemeManager.getReceivedBubbleColor())
                avatarView.background.setColorFilter(com.zenrilor.ThemeManager.getSentBubbleColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                contactName.setTextColor(com.zenrilor.ThemeManager.getTextOnBackgroundPrimary())
                contactDetail.setTextColor(com.zenrilor.ThemeManager.getTextOnBackgroundSecondary())
            }
        } else {
            com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, parent) {
                preview.foreground.setColorFilter(com.zenrilor.ThemeManager.getBackgroundColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                preview.setBackgroundColor(com.zenrilor.ThemeManager.getSentBubbleColor())
                avatarView.background.setColorFilter(com.zenrilor.ThemeManager.getReceivedBubbleColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                contactName.setTextColor(com.zenrilor.ThemeManager.getTextOnColorPrimary())
                contactDetail.setTextColor(com.zenrilor.ThemeManager.getTextOnColorSecondary())
            }
            com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.THEME, parent) {
                preview.foreground.setColorFilter(com.zenrilor.ThemeManager.getBackgroundColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                preview.setBackgroundColor(com.zenrilor.ThemeManager.getSentBubbleColor())
                avatarView.background.setColorFilter(com.zenrilor.ThemeManager.getReceivedBubbleColor(), android.graphics.PorterDuff.Mode.SRC_ATOP)
                contactName.setTextColor(com.zenrilor.ThemeManager.getTextOnColorPrimary())
                contactDetail.setTextColor(com.zenrilor.ThemeManager.getTextOnColorSecondary())
            }
        }

        // mimeType is read from this holder, not from holder, even though the content comes from
        // holder.data.
        if (com.zenrilor.messaging.database.MimeType.isVcard(mimeType)){
            // load the card content off the main thread, then fill the views on it
            Thread(Runnable {
                val content = com.zenrilor.messaging.utils.ContentUtils.getContentFromUri(Uri.parse(holder.data))
                val handler = android.os.Handler(android.os.Looper.getMainLooper())
                handler.post(Runnable {
                    val vcard = VCardModel(itemView.context, mimeType, null, 106, content.data, null)
                    val displayName = vcard.fullName
                    val number = vcard.contactDetail
                    if (onClickListener != null) {

                        // When any click listener is given, the card instead opens the
                        // contact-insert intent built from the parsed card, if one exists. The
                        // given listener itself is never installed.
                        preview.setOnClickListener {
                            val intent = vcard.insertIntent
                            if (intent != null)
                                mContext.get()?.startActivity(intent)
                        }
                    }

                    // With a name, the title shows the name and the detail line shows the number
                    // or email. With no name, the number moves to the title and the avatar, so a
                    // card holding only "555 0100" shows that as the title with an empty detail
                    // line. With neither, the title is empty and the avatar gets "##".
                    if (displayName.isNotEmpty()) {
                        avatarView.setContactName(displayName)
                        contactName.text = displayName
                    } else {
                        contactName.text = ""
                        avatarView.setContactName("##")
                    }
                    if (number.isNotEmpty()) {
                        if (displayName.isEmpty()) {
                            contactName.text = number
                            contactDetail.text = ""
                            avatarView.setContactName(number)
                        } else {
                            contactDetail.text = number
                        }
                    } else {
                        contactDetail.text = ""
                    }
                })
            }).start()
        } else {
            // first() yields the first card parsed from the text, or null when none parses, and
            // the branches below turn null into empty strings.
            val vcard = Ezvcard.parse(holder.data).first()
            val displayName = if (vcard == null) {
                ""
            } else if (vcard.formattedName != null) {
                vcard.formattedName.value
            } else if (vcard.structuredName != null) {
                // Without a formatted name, the given and family names are joined with a single
                // space.
                vcard.structuredName.given + " " + vcard.structuredName.family
            } else {
                ""
            }
            // The detail line prefers the first telephone number and falls back to the first email
            // address.
            val number = if (vcard == null) {
                ""
            } else if (vcard.telephoneNumbers.size > 0) {
                vcard.telephoneNumbers[0].text
            } else if (vcard.emails.size > 0) {
                (vcard.emails[0] as Email).value
            } else {
                ""
            }
            if (displayName.isNotEmpty()) {
                avatarView.setContactName(displayName)
                contactName.text = displayName
            } else {
                contactName.text = ""
                avatarView.setContactName("##")
            }
            if (number.isNotEmpty()) {
                if (displayName.isEmpty()) {
                    contactName.text = number
                    contactDetail.text = ""
                    avatarView.setContactName(number)
                } else {
                    contactDetail.text = number
                }
            } else {
                contactDetail.text = ""
            }
        }

        // The long-click listener is set on both paths, but the text-parsing path sets no click
        // listener at all.
        if (onLongClickListener != null) {
            preview.setOnLongClickListener(onLongClickListener)
        }
        return preview
    }

    /**
     * Registers liveView under both THEME and BACKGROUND, keyed by this holder. onDestroy removes
     * both registrations and drops mClickListener, so call it when the holder is discarded.
     */
    fun setLiveViewCallback(liveView: LiveView) {
        com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.THEME, this, liveView)
        com.zenrilor.messaging.common.LiveViewManager.registerView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, this, liveView)
    }

    fun onDestroy() {
        mClickListener = null
        com.zenrilor.messaging.common.LiveViewManager.unRegisterView(com.zenrilor.messaging.enums.CAPreference.THEME, this)
        com.zenrilor.messaging.common.LiveViewManager.unRegisterView(com.zenrilor.messaging.enums.CAPreference.BACKGROUND, this)
    }

}
