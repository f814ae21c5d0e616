/*
 * Loads a banner ad and a set of native ads for a stream list fragment, targeting the native ads
 * with the tags shown for a contact or for the account's own number. loadAds runs on a new thread:
 * it fills the tag chip view, passes those tags to loadNativeAds, then posts to the UI thread to
 * swap a new banner AdView into the ad container. loadNativeAds builds an AdLoader whose callbacks
 * collect ads into nativeAds. Once the loader stops loading, they call insertAds to spread those
 * ads through nativeAdsFinal, a list padded with nulls to the loaded message count. The fragment
 * and binding are held weakly, and onDestroy drops the view references.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.R
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.models.Tag
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.crushh.views.ChipTagsView
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.conversationlist.ConversationAdListLoader
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.utils.PhoneUtils
import com.zenrilor.messaging.utils.ViewUtil
import java.lang.ref.WeakReference

/**
 * The constructor parameters share names with properties. In the property initializers, including
 * the lazy blocks, the name refers to the raw StreamListFragment and binding arguments, not the
 * WeakReference fields.
 */
class AdListLoader(
    fragment: StreamListFragment,
    binding: FragmentStreamNewBinding
) {

    companion object {
        val TAG = AdListLoader::class.java.simpleName
    }

    /**
     * Set to null at the start of every loadNativeAds call and replaced only when a context and ad
     * unit id exist. The native ad callbacks read its isLoading flag to decide when to place ads.
     */
    var adLoader: AdLoader? = null
        private set
    /**
     * Holds ads at their list positions with null for every plain message slot. Only insertAds
     * rebuilds it, and other code reads it through this public property.
     */
    val nativeAdsFinal = ArrayList<NativeAd?>()
    /**
     * Resolved from the fragment argument on first access and then kept, even if the fragment
     * later detaches.
     */
    private val activity by lazy { fragment.activity }
    private val fragment: WeakReference<StreamListFragment> = WeakReference(fragment)
    /**
     * Nullable so onDestroy can drop it. After that, every binding?.get() call in pending UI work
     * does nothing.
     */
    private var binding: WeakReference<FragmentStreamNewBinding>? = WeakReference(binding)
    private var adView: AdView? = null
    var tagsView: ChipTagsView? = binding.chipLayout
        private set

    /**
     * Raw ads received from the current AdLoader, cleared at the start of each loadNativeAds call.
     */
    private var nativeAds: ArrayList<NativeAd> =
        ArrayList()
    private var adListener: AdListener? = null
    /**
     * requireActivity throws if the fragment is not attached when an ad event first logs
     * analytics.
     */
    internal val mFirebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(fragment.requireActivity())
    }

    fun loadAds() {
        // When ads are unsupported or the user is premium, the container is hidden and no tags,
        // banner or native ads are loaded.
        if (!SlidingTabsFragment.supportsAds() || SlidingTabsFragment.isPremium()) {
            activity?.runOnUiThread(Runnable { binding?.get()?.adContainer?.visibility = View.GONE })
            return
        }

        Thread(Runnable {
            if (activity != null) {
                try {
                    // The contact branch needs a non-group conversation inside MessageListActivity
                    // whose phone numbers are not the user's own.
                    if (fragment.get()?.argManager != null &&
                        !fragment.get()?.argManager!!.isGroup &&
                        !PhoneUtils.isME(fragment.get()?.argManager?.phoneNumbers, activity) &&
                        activity is MessageListActivity
                    ) {

                        // The tags set here come from the immediate lookup. When TagDataHandler
                        // invokes the listener, it sets the tags again from a second lookup that
                        // passes a null listener.
                        tagsView?.setTags(
                            TagDataHandler.getTagsForContact(
                                activity as CACompatActivity,
                                fragment.get()?.argManager?.phoneNumbers,
                                TagDataHandler.TagDataListener {
                                    tagsView?.setTags(
                                        TagDataHandler.getTagsForContact(
                                            activity as CACompatActivity,
                                            fragment.get()?.argManager?.phoneNumbers,
                                            null,
                                            false
                                        )
                                    )
                                },
                                false
                            )
                        )
                    } else if (activity is MainActivity) {
                        // In MainActivity the tags belong to the account number stored in
                        // preferences, not to a conversation.
                        val myNumber =
                            CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT)
                        tagsView?.setTags(
                            TagDataHandler.getTagsForContact(
                                activity as CACompatActivity,
                                myNumber,
                                TagDataHandler.TagDataListener {
                                    tagsView?.setTags(
                                        TagDataHandler.getTagsForContact(
                                            activity as CACompatActivity,
                                            myNumber,
                                            null,
                                            false
                                        )
                                    )
                                },
                                false
                            )
                        )
                    } else {
                        // The chip view is only hidden here. Any tags it already holds are still
                        // used for native ad targeting below.
                        ViewUtil.hideViews(tagsView)
                    }
                    // Native ads are requested only if the chip view and its tags are non-null, so
                    // nothing loads after onDestroy cleared tagsView.
                    tagsView?.tags?.let { loadNativeAds(it) }
                } catch (e: Exception) {
                    // A failure in tag lookup or native ad setup is printed and swallowed, so the
                    // banner below still loads.
                    e.printStackTrace()
                }


                activity?.runOnUiThread(Runnable {
                    // Clearing the container first means a repeat call, such as the one from
                    // onAdClosed, replaces the banner instead of stacking a second one.
                    binding?.get()?.adContainer?.removeAllViews()
                    // Without a fragment context the AdView stays null, and the setup calls on it
                    // below are skipped by the safe calls.
                    adView = fragment.get()?.context?.let { AdView(it) }
                    adView?.setAdSize(AdSize.BANNER)

                    adView?.adUnitId =
                        fragment.get()?.activity?.getString(R.string.stream_banner_ad_unit)
                            ?: ""

                    val adRequest = AdRequest.Builder()
                        .build()

                    // Start loading the ad in the background.
                    adView?.loadAd(adRequest)
                    // Every analytics event logged by this banner listener is tagged with the
                    // screen name stream_banner_ad, which separates them from the stream_list_ad
                    // events of the native loader.
                    adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            Log.d(TAG, "onAdLoaded")
                            // Code to be executed when an ad finishes loading.
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Log.d(TAG, "onAdFailedToLoad")

                            // Code to be executed when an ad request fails.
                        }

                        override fun onAdImpression() {
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString(
                                "screen",
                                "stream_banner_ad"
                            )
                            mFirebaseAnalytics.logEvent("on_ad_impression", bundle)
                            Log.d(TAG, "onAdImpression")

                            super.onAdImpression()
                        }

                        override fun onAdOpened() {
                            Log.d(TAG, "onAdOpened")

                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString(
                                "screen",
                                "stream_banner_ad"
                            )
                            mFirebaseAnalytics.logEvent("on_ad_opened", bundle)
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                        }

                        override fun onAdClicked() {
                            Log.d(TAG, "onAdClicked")
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            bundle.putString(
                                "screen",
                                "stream_banner_ad"
                            )
                            mFirebaseAnalytics.logEvent("on_ad_clicked", bundle)
                            // Code to be executed when the user clicks on an ad.
                        }

                        override fun onAdClosed() {
                            Log.d(TAG, "onAdClosed")
                            // Closing the banner reruns the whole loadAds flow, which refreshes
                            // the tags and native ads as well as the banner.
                            loadAds();
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                        }
                    }
                    adView?.adListener = adListener

                    // Replace ad container with new ad view.
                    val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Pins the banner to the top of the RelativeLayout container at full width.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    binding?.get()?.adContainer?.addView(adView, params)
                })
            }

        }

        ).start();
    }


    /**
     * Builds a fresh AdLoader for the stream cards ad unit and sends it two requests built from
     * the given tags.
     */
    private fun loadNativeAds(tagList: List<Tag>) {
        val context = fragment.get()?.context
        val adUnitId =
            if (context != null) fragment.get()?.getString(R.string.stream_cards_ad_unit) else null
        // Resetting both fields before building means callbacks from this loader only ever see ads
        // from the current request.
        nativeAds.clear()
        adLoader = null
        if (context != null && adUnitId != null) {
            adLoader = AdLoader.Builder(
                context,
                adUnitId)
                .forNativeAd { ad : NativeAd ->
                    nativeAds.add(ad)
                    // Ads are placed only after the loader reports it has finished, so insertAds
                    // runs on a complete batch rather than once per ad.
                    if (adLoader != null)
                        if (!adLoader!!.isLoading) {
                            insertAds()
                        }
                }
                .withAdListener(object : AdListener() {
                    // A failure also triggers placement once loading ends, so ads that arrived
                    // before the failure are still inserted. insertAds returns at once if none
                    // arrived.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Handle the failure by logging, altering the UI, and so on.
                        if (adLoader?.isLoading != null)
                            if (!adLoader!!.isLoading) {
                                insertAds()
                            }
                        Log.e(TAG, "Ad Failed to Load: " + loadAdError.cause)
                    }

                    // On close this logs the on_ad_left_application event with the stream_list_ad
                    // screen name.
                    override fun onAdClosed() {
                        Log.d(ConversationAdListLoader.TAG, "onAdLeftApplication")
                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString(
                            "screen",
                            "stream_list_ad"
                        )
                        mFirebaseAnalytics.logEvent("on_ad_left_application", bundle)
                        super.onAdClosed()
                    }

                    override fun onAdClicked() {
                        Log.d(TAG, "onAdClicked")

                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString(
                            "screen",
                            "stream_list_ad"
                        )
                        mFirebaseAnalytics.logEvent("on_ad_clicked", bundle)
                        super.onAdClicked()
                    }

                    override fun onAdImpression() {
                        val bundle = Bundle()
                        bundle.putInt("value", 1)
                        bundle.putString(
                            "screen",
                            "stream_list_ad"
                        )
                        mFirebaseAnalytics.logEvent("on_ad_impression", bundle)
                        super.onAdImpression()
                    }
                })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
        }

        // Build targeting from the tags
        val builderGam = AdManagerAdRequest.Builder()

        val builderAds = AdRequest.Builder()

        val lowerCaseTagKeys = ArrayList<String>()

        // A tag without backendKeyVals adds its lowercased title as a keyword and to the interest
        // list. A tag with a pair adds custom targeting of first to second, plus second as a
        // keyword. For example, tags "Music" and ("age","25-34") give interest=["music"],
        // age=25-34 and keywords music and 25-34.
        for (

        tag in tagList) {
            //get tag values

            if (tag.backendKeyVals == null) {
                lowerCaseTagKeys.add(tag.displayTitle.lowercase())
                builderAds.addKeyword(tag.displayTitle.lowercase())
                continue
            }

            tag.backendKeyVals?.let {
                builderGam.addCustomTargeting(it.first, it.second)
                builderAds.addKeyword(it.second)
            }
        }

        // The interest key is added only when at least one tag lacked backendKeyVals.
        if (lowerCaseTagKeys.isNotEmpty()) {
            builderGam.addCustomTargeting("interest", lowerCaseTagKeys)
        }

        val adRequestBygam = builderGam.build()
        val adRequestByAds = builderAds.build()

        // Two requests go out on the same loader: a single Ad Manager request with custom
        // targeting, then a keyword request asking for one ad per ten loaded messages. For
        // example, 45 messages gives 4 ads; without a stream loader, 1 / 10 gives 0.
        adLoader?.loadAd(adRequestBygam);
        adLoader?.loadAds(
            adRequestByAds,
            (fragment.get()?.streamLoader?.messageLoadedCount ?: 1) / 10
        )

    }

    /**
     * Runs only once the loader reports it is no longer loading. It rebuilds nativeAdsFinal
     * from scratch, so each call replaces any earlier entries with one full set of slots.
     */
    private fun insertAds() {
        // With no ads the previous nativeAdsFinal is left unchanged.
        if (nativeAds.isEmpty()) {
            return
        }
        nativeAdsFinal.clear()

        // For example, with 45 messages and 4 ads, the offset is 45 / 4 + 1 = 12. The list starts
        // as 45 nulls, and the ads land at 0, 12, 24 and 36 in a 49-entry list. Because the offset
        // is the integer quotient plus one, each insert index stays within the current list size.
        val offset =
            (fragment.get()?.streamLoader?.messageLoadedCount ?: 1) / nativeAds.size + 1
        var index = 0
        // The padding falls back to 0 when there is no stream loader, while the offset above falls
        // back to 1. In that case the ads are simply inserted one after another from index 0.
        for (i in 0 until (fragment.get()?.streamLoader?.messageLoadedCount ?: 0)) {
            nativeAdsFinal.add(null)
        }
        for (ad in nativeAds) {
            nativeAdsFinal.add(index, ad)
            index += offset
        }
    }

    /**
     * Only view-related references are dropped. adLoader, nativeAds and nativeAdsFinal stay as
     * they are.
     */
    fun onDestroy() {
        adListener = null
        adView = null
        tagsView = null
        binding = null
    }
}
