package com.zenrilor.messaging.submanagement

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.telephony.PhoneNumberUtils
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.android.mms.service_alt.SubscriptionIdChecker
import com.klinker.android.send_message.Utils
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.utils.DualSimUtils
import com.zenrilor.messaging.enums.CAPreference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Simple utils class to help deal with SMS subscription IDs without having to poll the system
 * directly each time.
 */
object SubscriptionUtils {

    /**
     * One daemon thread serialises all refreshes, so two refreshes never write the cached fields
     * at the same time, and it does not keep the process alive.
     */
    private val cacheExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SubscriptionCacheRefresh").apply { isDaemon = true }
    }
    private val cacheRefreshing = AtomicBoolean(false)
    @Volatile
    private var cachedSubscriptions: List<SubscriptionInfo>? = null
    @Volatile
    private var cacheTimestampMs: Long = 0L
    @Volatile
    private var cachedDefaultSmsSubId: Int = -1
    private const val CACHE_TTL_MS = 30_000L

    @JvmStatic
    fun primeCache(context: Context) {
        val appContext = context.applicationContext
        // The application context is captured so the queued task holds no Activity.
        cacheExecutor.execute { refreshCache(appContext) }
    }

    @SuppressLint("NewApi")
    private fun refreshCache(context: Context): List<SubscriptionInfo> {
        // Set when the system lookup failed; the previous cache is then kept untouched
        var fallbackNeeded = true
        val subscriptions = try {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                fallbackNeeded = false
                emptyList()
            } else {
                val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                val activeList = subscriptionManager.activeSubscriptionInfoList
                fallbackNeeded = activeList == null
                activeList ?: emptyList()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            emptyList()
        }

        // A null list or a thrown lookup returns the old cache without touching the timestamp, so
        // the next call tries again. Missing permission is not a failure: it stores an empty list
        // as fresh.
        if (fallbackNeeded) {
            return cachedSubscriptions ?: subscriptions
        }

        val defaultSmsSubId = try {
            if (Build.VERSION.SDK_INT < 24) {
                @Suppress("DEPRECATION")
                Utils.getDefaultSubscriptionId()
            } else {
                SubscriptionManager.getDefaultSmsSubscriptionId()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // If the default lookup throws, the last known default id is kept instead of being
            // overwritten.
            cachedDefaultSmsSubId
        }
        cachedDefaultSmsSubId = defaultSmsSubId
        cachedSubscriptions = subscriptions
        // elapsedRealtime is monotonic, so wall-clock changes do not expire or extend the TTL.
        cacheTimestampMs = SystemClock.elapsedRealtime()

        return subscriptions
    }

    private fun activeSubscriptions(context: Context): List<SubscriptionInfo> {
        val now = SystemClock.elapsedRealtime()
        val cached = cachedSubscriptions
        // Fresh cache wins on any thread. Within 30 s of the last successful refresh no system
        // call is made, e.g. stored at 10_000 ms and read at 39_999 ms.
        if (cached != null && now - cacheTimestampMs < CACHE_TTL_MS) {
            return cached
        }
        // On the main thread the binder lookup is never run inline. At most one background refresh
        // is queued, and the caller gets the stale list or an empty one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // compareAndSet keeps repeated main-thread calls from piling up refresh tasks while
            // one is pending.
            if (cacheRefreshing.compareAndSet(false, true)) {
                val applicationContext = context.applicationContext
                cacheExecutor.execute {
                    try {
                        refreshCache(applicationContext)
                    } finally {
                        // Cleared in finally so a throwing refresh cannot block every later
                        // background refresh.
                        cacheRefreshing.set(false)
                    }
                }
            }
            return cached ?: emptyList()
        }
        // Off the main thread the refresh runs synchronously on the caller's thread, so the result
        // is current.
        return refreshCache(context)
    }

    /**
     * Check if there is more than one active SIM subscription on the phone.
     */
    @JvmStatic
    fun hasOtherSubscriptions(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        return activeSubscriptions(context).size > 1
    }

    /**
     * Whether or not there is a virtual subscription defined to use for the virtual sim
     */
    @JvmStatic
    fun hasVirtualSubscription(): Boolean {
        // True unless the stored second number matches this literal under PhoneNumberUtils
        // comparison rules.
        return !PhoneNumberUtils.compare(
            "+0000000000",
            CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER)
        )
    }

    @JvmStatic
    fun isVirtualSubscriptionActive(mConversationPrefs: ConversationPrefsHelper?, context: Context): Boolean {
        // -2 marks the virtual subscription. A null prefs helper yields false.
        return mConversationPrefs?.getInt("pref_key_sub_id", getDefaultSmsSubscription(context)) == -2
    }

    /**
     * Get the subscription ID to use when sending SMS messages. This is the cached default
     * system SMS subscription ID.
     */
    @JvmStatic
    fun getDefaultSmsSubscription(context: Context): Int {
        // if there is only one subscription, just return -1. The getId methods check for
        // there to be more than one subscription at the point where it is called.
        return if (hasOtherSubscriptions(context)) {
            val defaultId = cachedDefaultSmsSubId
            defaultId
        } else -1
    }

    /**
     * Get subscription slot id
     *
     * Note:
     *   General slot Id is 0 and 1 (index base), but we are index base 1, that's why we add 1
     *   If the subscription can't be resolved, slot 1 is returned
     *
     * If it's virtual subscription, we will return -2
     */
    @JvmStatic
    fun getSlotForSubId(subId: Int): Int {
        if (subId == -1) {
            return 1
        }
        if (subId == -2) { // Virtual subscription
            return -2
        }

        val context = MessagingApp.application.applicationContext

        val subscriptions = activeSubscriptions(context)
        // With zero or one active subscription every id maps to slot 1.
        if (subscriptions.size <= 1) {
            // single sim phone, just return sim 1 (1 index base)
            return 1
        }
        val sub = subscriptions.firstOrNull { it.subscriptionId == subId }
        if (sub == null || sub.subscriptionId == -1 || sub.simSlotIndex == -1) {
            return 1
        }
        // simSlotIndex is 0-based, so slot index 1 becomes 2.
        return sub.simSlotIndex + 1
    }

    /**
     * Takes a SIM slot index in the form of 0 or 1 and returns the sub id of that SIM.
     */
    fun getSubIdForSlot(slot: Int, defaultSubscriptionId: Int): Long {
        // -1 means no slot was chosen, so the caller's default is returned unchanged.
        if (slot == -1) {
            return defaultSubscriptionId.toLong()
        }

        val context = MessagingApp.application.applicationContext
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return defaultSubscriptionId.toLong()
        }

        // slot is matched against the 0-based simSlotIndex. No match falls back to the default id.
        val sub = activeSubscriptions(context).firstOrNull { it.simSlotIndex == slot }
        return sub?.subscriptionId?.toLong() ?: defaultSubscriptionId.toLong()
    }

    /**
     * Returns the phone number of the given subscription, or its 1-based slot number if no
     * number is known
     */
    @SuppressLint("NewApi", "MissingPermission")
    fun getNumberFromSimID(subscriptionId: Int): String? {
        val applicationcontext = MessagingApp.application.applicationContext
        if (!SubscriptionIdChecker.getInstance(applicationcontext).canUseSubscriptionId()) {
            return null
        }
        val activeSubscriptionInfoList: MutableList<SubscriptionInfo> = java.util.ArrayList()
        try {
            activeSubscriptionInfoList.clear()
            activeSubscriptionInfoList.addAll(
                activeSubscriptions(applicationcontext).sortedBy { it.simSlotIndex }
            )

            // When DualSimUtils reports at most one SIM, the list is emptied, so the result is
            // null for every id.
            if (DualSimUtils.getAvailableSims().size <= 1) {
                activeSubscriptionInfoList.clear()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            activeSubscriptionInfoList.clear()
        }
        val sub: SubscriptionInfo? =
            activeSubscriptionInfoList.firstOrNull { it.subscriptionId == subscriptionId }
        // A blank number is replaced by the 1-based slot, e.g. slot index 0 gives "1".
        return sub?.let { if (it.number.isNullOrEmpty()) "" + (it.simSlotIndex + 1) else it.number }
    }

    fun getActiveSubscriptionInfo(activeSubId: Int?): SubscriptionInfo? {
        val context = MessagingApp.application.applicationContext
        val subscriptions = activeSubscriptions(context)
        // A null id never matches, so the result is null.
        return subscriptions.firstOrNull { activeSubId != null && activeSubId == it.subscriptionId }
    }

    fun changeActiveSubscriptionInfo(activeSubId: Int?): SubscriptionInfo? {
        val context = MessagingApp.application.applicationContext
        val subscriptions = activeSubscriptions(context)
        // Returns the first subscription whose id differs from activeSubId. For a null id that is
        // simply the first active subscription.
        return subscriptions.firstOrNull { !(activeSubId != null && activeSubId == it.subscriptionId) }
    }
}
