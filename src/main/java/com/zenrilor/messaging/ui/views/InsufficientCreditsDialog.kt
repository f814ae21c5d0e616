/*
 * Offers a rewarded video ad as a way to get credits when the user has too few, inside a dialog
 * that also links to the credit purchase screen. showInsufficientDialog starts a load if no ad is
 * held or loading, then builds the dialog. When ads are supported, its watch button calls showAd;
 * if no ad is ready yet it sets showWhenLoaded, and the load callback shows the ad once it
 * arrives. On reward, showAd may adjust credits on the server and logs analytics. Dismissal clears
 * the ad, notifies the listener, refreshes the balance and preloads the next ad.
 */
package com.zenrilor.messaging.ui.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.dialog.MADialog
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.personality.WebService
import java.io.UnsupportedEncodingException

class InsufficientCreditsDialog(private val activity: Activity) {

    /**
     * Holds at most one loaded ad, and null means none is ready. It is cleared after the ad is
     * dismissed or fails to show, so the same ad is never shown twice.
     */
    private var mRewardedAd: RewardedAd? = null
    /**
     * Only showInsufficientDialog checks this flag; loadAd itself checks only whether an ad is
     * already held.
     */
    private var mIsLoading = false
    val TAG = InsufficientCreditsDialog::class.java.simpleName
    /**
     * Set when the user asks for the ad before it has loaded, so that onAdLoaded shows it right
     * away.
     */
    var showWhenLoaded = false
    fun loadAd(){
        if (adsAvailable()) {
            if (mRewardedAd == null) {
                mIsLoading = true
                val adRequest = AdRequest.Builder().build()
                RewardedAd.load(activity, activity.getString(R.string.rewarded_video_ad_unit),
                    adRequest, object : RewardedAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            Log.d(TAG, adError.message)
                            mIsLoading = false
                            mRewardedAd = null
                            // Clearing the flag on failure keeps a later successful load from
                            // opening an ad the user is no longer waiting for.
                            showWhenLoaded = false
                        }

                        override fun onAdLoaded(rewardedAd: RewardedAd) {
                            Log.d(TAG, "Ad was loaded.")
                            mRewardedAd = rewardedAd
                            mIsLoading = false
                            if (showWhenLoaded) showAd()
                            Log.d(TAG, "onRewardedAdLoaded")
                        }
                    })
            }
        }
    }

    fun showAd(): Boolean {
        if (mRewardedAd != null) {
            val activityContext = activity
            // The callback is installed before show() so that dismiss, failure and open events
            // reach this object.
            mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    // Make sure to set your reference to null so you don't show it a second time.
                    Log.d(TAG, "Ad was dismissed.")
                    mRewardedAd = null
                    showWhenLoaded = false
                    // Reports success on any dismissal with an empty message, whether or not the
                    // reward callback ran.
                    listener?.onSuccess("")
                    try {
                        CFirebaseMessagingService.updateCreditBalance()

                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    // Preloads the next ad so a later request can show without waiting.
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    // Make sure to set your reference to null so you don't show it a second time.
                    Log.d(TAG, "Ad failed to show.")
                    // Clears the ad only; showWhenLoaded and the listener are left as they are,
                    // and no new load starts here.
                    mRewardedAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "onAdShowedFullScreenContent")
                    val bundle = Bundle()
                    bundle.putInt("value", 1)
                    bundle.putString("screen", "poll_creation_audience")
                    FirebaseAnalytics.getInstance(activityContext).logEvent("on_rewarded_ad_opened", bundle)
                }
            }

            // Because && binds tighter than ||, the server credit adjustment runs when
            // MEI_DATA_LOGGED_IN is set and either MESSAGING_STREAM or
            // CRUSHH_STATS_ANALYTICS_FEATURES is set.
            mRewardedAd?.show(
                activityContext as Activity
            ) { rewardItem ->
                if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM) && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                    // The reward amount is sent as a Double, and on success the local balance is
                    // refreshed. Failures are ignored.
                    WebService.adjustCredits(rewardItem.amount.toDouble(), object : OptPollingResponseListener {
                        override fun onSuccess(message: String) {
                            try {
                                CFirebaseMessagingService.updateCreditBalance()
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            }
                        }

                        override fun onFailure(error: String) {
                        }
                    })
                }
                // Analytics are logged whether or not the server adjustment ran.
                val bundle = Bundle()
                bundle.putInt("value", 1)
                bundle.putString("screen", "poll_creation_audience")
                FirebaseAnalytics.getInstance(activityContext).logEvent("on_user_earned_reward", bundle)
                Log.d("TAG", "User earned the reward.")
            }
            // True means the show call was made, not that the reward was earned.
            return true
        } else {
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
            listener?.onFailure("The rewarded ad wasn't loaded yet.")
        }
        return false
    }

    fun showInsufficientDialog(){
        // Starts loading early so an ad may be ready by the time the user taps the watch button.
        if (mRewardedAd == null && !mIsLoading) loadAd()
        val dialog = MADialog()
        // Requires the activity to be a CACompatActivity; any other Activity makes this cast throw
        // ClassCastException.
        dialog.setContext(activity as CACompatActivity)
        dialog.setTitle(R.string.not_enough_credits)
        dialog.setCancelable(true)
        dialog.setThemedIcon(false)
        dialog.setIcon(R.drawable.ic_coin_01)
        dialog.setButtonsWithBackground(true)
        dialog.setEnabledPositive(true)
        dialog.setDialogThemed(true)
        addEarnOrBuyButtons(dialog)
        dialog.show()
    }

    private fun addEarnOrBuyButtons(consentDialog: MADialog) {
        if (adsAvailable()) {
            consentDialog.setMessage(
                Html.fromHtml(
                    activity.getString(R.string.watch_video_earn_20_credits)
                )
            )
            consentDialog.setPositiveButton(R.string.watch_video) {
                // If nothing is loaded, showAd has already sent onFailure to the listener, and the
                // ad opens later from onAdLoaded. If the pending load fails, the flag is cleared
                // and nothing opens.
                if (!showAd()) showWhenLoaded = true
            }
            consentDialog.setNeutralButton(R.string.buy_credits) {
                // Both branches open the same purchase screen; only the button slot and message
                // differ.
                activity.startActivity(Intent(activity, CreditBalanceActivity::class.java))
            }
        }else{
            consentDialog.setMessage(
                activity.getString(R.string.not_enough_credits_buy_more)
            )
            consentDialog.setPositiveButton(R.string.buy_credits) {
                activity.startActivity(Intent(activity, CreditBalanceActivity::class.java))
            }
        }
    }

    /**
     * Holds a single listener; addListener replaces any previous one.
     */
    private var listener: GeneralResponseListener? = null

    /**
     * Checked both when loading and when building the dialog, so the watch option and the ad
     * loading follow the same switch.
     */
    private fun adsAvailable(): Boolean {
        return SlidingTabsFragment.supportsAds()
    }

    fun addListener(generalResponseListener: GeneralResponseListener) {
        this.listener = generalResponseListener
    }
}
