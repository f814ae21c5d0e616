/*
 * Requests one native ad for a conversation list fragment and keeps at most one loaded ad in
 * nativeAdsFinal for the list to show. loadAds builds an AdLoader from the fragment's context.
 * When an ad arrives it destroys and replaces any earlier one and calls onAdsReady; a failed
 * request calls onAdsFailed. setCanShowAds(false) destroys the ads held, and any ad arriving after
 * that, or after the fragment is gone, is destroyed unused.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.zenrilor.R
import java.lang.ref.WeakReference

/**
 * Loads the native ad shown as the first row of a conversation list tab. The fragment is told
 * through AdsLoadedListener whether an ad came (onAdsReady) or the request failed (onAdsFailed).
 */
class ConversationAdListLoader(fragment: ConversationListFragment) {

    interface AdsLoadedListener {
        fun onAdsReady()
        fun onAdsFailed()
    }

    /** The fragment is held weakly so a pending ad request does not keep a removed tab alive. */
    private val fragment = WeakReference(fragment)
    private var listener: AdsLoadedListener? = null
    private var adLoader: AdLoader? = null
    private var canShowAds = true

    /**
     * Holds zero or one ad, because each new ad destroys and replaces the one before it.
     */
    val nativeAdsFinal = ArrayList<NativeAd>()

    fun setAdsReadyListener(listener: AdsLoadedListener?) {
        this.listener = listener
    }

    fun setCanShowAds(canShowAds: Boolean) {
        this.canShowAds = canShowAds
        if (!canShowAds) {
            nativeAdsFinal.forEach { it.destroy() }
            nativeAdsFinal.clear()
        }
    }

    fun loadAds() {
        // No request is made without a live fragment that still has a context.
        val context = fragment.get()?.context ?: return
        // Calling loadAds turns ads back on, overriding an earlier setCanShowAds(false).
        canShowAds = true
        // A request still running is not started twice.
        if (adLoader?.isLoading == true) return
        adLoader = AdLoader.Builder(context, context.getString(R.string.conversation_list_ad_unit))
            .forNativeAd { ad: NativeAd ->
                if (!canShowAds || fragment.get()?.isAdded != true) {
                    ad.destroy()
                    return@forNativeAd
                }
                nativeAdsFinal.forEach { it.destroy() }
                nativeAdsFinal.clear()
                nativeAdsFinal.add(ad)
                listener?.onAdsReady()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, "Ad failed to load: " + loadAdError.message)
                    listener?.onAdsFailed()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        adLoader?.loadAd(AdRequest.Builder().build())
    }

    companion object {
        val TAG: String = ConversationAdListLoader::class.java.simpleName
    }
}
