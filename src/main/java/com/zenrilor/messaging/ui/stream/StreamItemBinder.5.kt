package com.zenrilor.messaging.ui.stream

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.circularreveal.cardview.CircularRevealCardView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.StreamService
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.model.AmazonProduct
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.poll.PollUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashSet
import org.jsoup.Jsoup

class StreamItemBinder(adapter: StreamListAdapter) {

    /**
     * The adapter is held weakly so this binder does not keep it alive. Every use must handle
     * get() returning null.
     */
    private val adapter: WeakReference<StreamListAdapter> = WeakReference(adapter)
    private val mPreviewRichCardsViews: HashSet<RichCardsViewWrapper> = HashSet()
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private fun populateUnifiedNativeAdView(unifiedNativeAd: NativeAd?, adView1: CircularRevealCardView, holder: StreamViewHolder, position: Int) {
        // Assign native ad object to the native view.
        val adView = adView1.findViewById<NativeAdView>(R.id.ad_unified_layout)
        // A view type of 0 counts as sent; any other type, or a missing adapter (the null result
        // is not equal to 0), counts as received.
        val isReceived = adapter.get()?.getItemViewType(position) != 0
        val group = holder.itemView as ViewGroup

        val headlineView = adView.findViewById<CATextView>(R.id.link_title)
        // The ad must be non-null. Each asset view is set on the NativeAdView so the SDK can track
        // clicks and impressions on it.
        headlineView.text = unifiedNativeAd!!.headline
        adView.headlineView = headlineView

        val contentView = adView.findViewById<CATextView>(R.id.link_content)
        contentView.text = unifiedNativeAd.body
        adView.bodyView = contentView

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

        val ml = adView.findViewById<MediaView>(R.id.link_thumbnail)
        ml.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
        adView.mediaView = ml
        ml.mediaContent = unifiedNativeAd.mediaContent
        // Image children that MediaView adds later get adjustViewBounds, so the media height
        // follows the image's aspect ratio under FIT_CENTER.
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

        // The lambda runs again whenever the BACKGROUND preference changes, so the bubble follows
        // live theme switches. Received items use the sent-bubble resources, mirroring the styling
        // of sent messages.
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

    fun bindAmazonAdsRichCard(holder: StreamViewHolder, position: Int) {
        val inflater = LayoutInflater.from(holder.itemView.context)
        val layout = inflater.inflate(R.layout.ad_amazon, null) as CircularRevealCardView
        populateAmazonAdView(layout, holder, position, object : GeneralResponseListener {
            override fun onSuccess(message: String) {
                val list: MutableList<RichCardsViewWrapper> = ArrayList()
                for (wrapper in mPreviewRichCardsViews) {
                    if (wrapper.messageId == holder.messageId) {
                        list.add(wrapper)
                    }
                }
                // If this message has no wrapper yet in mPreviewRichCardsViews, nothing is added
                // and the Amazon card is never shown.
                if (!list.isEmpty()) {
                    val list1: MutableList<RichCardsViewWrapper> =
                        ArrayList(list)
                    // Older AmazonAd wrappers for this message are dropped from both the local
                    // copy and the shared set, so repeated binds keep at most one Amazon card per
                    // message.
                    for (wrapper in list) {
                        if (wrapper.type === streamCardType.AmazonAd) {
                            list1.remove(wrapper)
                            mPreviewRichCardsViews.remove(wrapper)
                        }
                    }
                    val list2: MutableList<RichCardsViewWrapper> =
                        ArrayList(list1)
                    // The new card takes position list2.size + 1. For example, with two remaining
                    // cards of this message it gets position 3, and after sorting it comes last.
                    val adWrapper = RichCardsViewWrapper(
                        layout,
                        layout,
                        holder.messageId,
                        list2.size + 1,
                        streamCardType.AmazonAd
                    )
                    list2.add(adWrapper)
                    mPreviewRichCardsViews.add(adWrapper)
                    if (list2.size > 1) {
                        list2.sortBy { it.position }
                    }
                    // The container is cleared and rebuilt from the sorted list, so card order
                    // always follows the position field and not the order of insertion.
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
                            // A view can stay attached to a container from an earlier bind. It is
                            // detached first because addView throws IllegalStateException for a
                            // child that already has a parent. The cast assumes that parent is a
                            // LinearLayout, and any failure here is ignored.
                            try {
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

            override fun onFailure(message: String) {}
        })
    }

    private fun populateAmazonAdView(adView: CircularRevealCardView, holder: StreamViewHolder, position: Int, webViewListener: GeneralResponseListener) {
        // Data of two characters or fewer is rejected before any network work, so short or empty
        // messages never trigger a search.
        if (holder.data == null || holder.data!!.isEmpty() || holder.data!!.length <= 2) {
            webViewListener.onFailure("")
            return
        }

        val handler = Handler(Looper.getMainLooper())
        // Unlike the other checks, a cleared adapter here gives isReceived = false.
        val isReceived = adapter.get() != null && adapter.get()!!.getItemViewType(position) != 0
        val webView = adView.findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.isScrollbarFadingEnabled = false
        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {}
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        val finalWebView1: WebView = webView
        val amazonProduct = AmazonProduct()
        // The message text replaces the literal "shoes" in the template query; replace substitutes
        // every occurrence, so the word must appear only as the query value. The text is inserted
        // without URL encoding.
        val searchUrl = holder.data?.let {"https://www.amazon.com/s?k=shoes&__mk_es_US=%C3%85M%C3%85%C5%BD%C3%95%C3%91&ref=nb_sb_noss_2"
            .replace("shoes", it, false)}
        // Jsoup.connect(...).get() does blocking network I/O, so the search runs on a plain
        // background thread rather than on the caller's thread.
        val thread = Thread {
            try {
                val doc = Jsoup.connect(searchUrl).userAgent("Mozilla/49.0").get()
                val elements = doc.select("div[data-asin]")
                for (element in elements) {
                    if (element == null || element.attr("data-asin") == null || element.attr("data-asin").isNullOrEmpty()) continue
                    amazonProduct.asin = element.attr("data-asin")
                    amazonProduct.title = element.select("span.a-text-normal").text()
                    amazonProduct.price = element.select(".a-offscreen").text()
                    amazonProduct.image = element.select("img[src\$=.jpg]").attr("src")
                    break
                }
                // Only the first element with a non-empty data-asin is used; if none is found,
                // asin stays empty and the listener fails. The failure call runs on the worker
                // thread, while success and loadData are posted to the main looper because WebView
                // and the container views must be touched on the UI thread.
                if (amazonProduct.asin.isNullOrEmpty()) webViewListener.onFailure("") else handler.post {
                    webViewListener.onSuccess("")
                    val script = StreamService.getAmazonAdsScript(amazonProduct.asin)
                    finalWebView1.loadData(script, null, null)
                }
            } catch (e: IOException) {
                webViewListener.onFailure("")
            } catch (e: NullPointerException) {
                webViewListener.onFailure("")
            }
        }
        thread.start()
    }

    private fun createAskOthersCardView(holder: StreamViewHolder, position: Int): View {
        val isReceived = adapter.get()?.getItemViewType(position) != 0
        val group = holder.itemView as ViewGroup
        val inflater = LayoutInflater.from(holder.itemView.context)
        val adView = inflater.inflate(R.layout.add_marketplace_stream_card, group, false)
        val cardLogo = adView.findViewById<AppCompatImageView>(R.id.add_logo)
        // mutate() keeps the tint from spreading to other users of the same shared drawable state.
        cardLogo.drawable.mutate().setColorFilter(
            if (isReceived) ThemeManager.getTextOnColorPrimary() else ThemeManager.getTextOnBackgroundPrimary(),
            PorterDuff.Mode.SRC_ATOP
        )
        // The logo, the title and the whole card all share the same action. A poll is created only
        // for plain-text data, and the click event is logged in every case. mFirebaseAnalytics
        // must be set before any click, or the !! throws.
        cardLogo.setOnClickListener { v: View? ->
            if (holder.mimeType == MimeType.TEXT_PLAIN && holder.data != null) {
                // This assumes the item's context is a CACompatActivity.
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
     * Groups a card view with the message it belongs to and its sort position. Exactly one of
     * richCard and afsNativeAd is set, depending on which constructor is used.
     */
    class RichCardsViewWrapper {
        val view: View
        private val richCard: RichCard?
        private val afsNativeAd: View?
        val messageId: Long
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

    enum class streamCardType {
        RichCard, GoogleAd, AmazonAd,CreatePost
    }
}
