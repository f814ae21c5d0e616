package com.zenrilor.messaging.smartcompose

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.common.InAppReview
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Central coordinator for Smart Compose. Owns:
 *   - the per-thread on/off toggle (cached in memory, invalidated on change)
 *   - the persisted suggestion cache (SharedPreferences keyed by threadId)
 *   - the dismissal guard (skip surfacing a suggestion for a dismissed anchor message id)
 *   - the trigger logic ([onConversationOpened], [onIncomingMessageWhileOpen],
 *     [onPreGeneratedDraft], [onUserSent])
 *   - cancelling the "Ask first" notification ([checkAndCancelAskFirstNotification])
 */
object SmartComposeHelper {

    /**
     * Listener interface so the open conversation can receive suggestions.
     * Listeners are registered per thread.
     */
    interface Listener {
        fun onSuggestionReady(suggestion: SmartComposeSuggestion)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Per-thread enabled cache. Call [invalidateEnabledCache] when any of
     * these change:
     *   * the HIDE_ALL_AI_FEATURES pref
     *   * the CRUSHH_STATS_ANALYTICS_FEATURES pref
     *   * the SMART_COMPOSE pref
     *   * the ConversationPrefs `smart_compose_enabled` for this thread
     */
    private val enabledCache = ConcurrentHashMap<Long, Boolean>()

    @JvmStatic
    fun isSmartComposeEnabledForThread(context: Context, threadId: Long): Boolean {
        // A cached false also returns early, so a thread turned off stays off until its entry is
        // invalidated.
        enabledCache[threadId]?.let { return it }
        val enabled = CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES).not() &&
                CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
                CAPreferences.getBoolean(CAPreference.SMART_COMPOSE) &&
                ConversationPrefsHelper(context, threadId).getBoolean(
                    "smart_compose_enabled",
                    true
                )
        // putIfAbsent keeps whichever value another thread stored first, so concurrent callers
        // agree on one answer until invalidateEnabledCache removes the entry.
        return enabledCache.putIfAbsent(threadId, enabled) ?: enabled
    }

    /** Call from every site that writes any pref that affects the cache. */
    @JvmStatic
    fun invalidateEnabledCache(threadId: Long) {
        enabledCache.remove(threadId)
    }

    private val listeners = ConcurrentHashMap<Long, Listener>()

    @JvmStatic
    fun setListener(threadId: Long, listener: Listener) {
        listeners[threadId] = listener
    }

    @JvmStatic
    fun clearListener(threadId: Long) {
        listeners.remove(threadId)
    }

    internal fun notifyListener(threadId: Long, suggestion: SmartComposeSuggestion) {
        val listener = listeners[threadId] ?: return
        // Listeners run on the main looper, because generation callbacks and pre-generated drafts
        // can arrive on any thread.
        mainHandler.post { listener.onSuggestionReady(suggestion) }
    }

    /** Tracks which anchor message ids have been dismissed per thread. */
    private val dismissedAnchor = ConcurrentHashMap<Long, Long>()

    /** Threads with a suggestion generation currently in-flight (thundering-herd guard). */
    internal val inFlight = ConcurrentHashMap<Long, Boolean>()

    /** In-memory mirror of the persisted cache so repeated reads don't hit SharedPrefs. */
    private val memoryCache = ConcurrentHashMap<Long, SmartComposeSuggestion>()

    /**
     * Read a non-expired, non-dismissed cached suggestion for a thread.
     * Returns null if nothing is cached, it's too old, or it was dismissed.
     */
    @JvmStatic
    fun getCachedSuggestion(context: Context, threadId: Long): SmartComposeSuggestion? {
        // Reading through the memory cache fills it from SharedPreferences once, so later reads
        // skip the disk. Parse failures give null and are not cached.
        val cached = memoryCache[threadId]
            ?: loadPersisted(context, threadId)?.also { memoryCache[threadId] = it }
            ?: return null
        // Drop if user has sent a message since generation (anchor doesn't match latest).
        val latest = DataSource.getMessages(context, threadId, 1).lastOrNull()
        // A suggestion is valid only while its anchor is still the newest message. Any newer
        // message, incoming or outgoing, discards it for good.
        if (latest == null || latest.id != cached.anchorMessageId) {
            invalidate(context, threadId)
            return null
        }
        // Expire after 6 hours.
        if (System.currentTimeMillis() - cached.generatedAt > 21_600_000L) {
            invalidate(context, threadId)
            return null
        }
        // A dismissed suggestion is hidden but not deleted, so it still counts as cached until the
        // anchor moves on or it expires.
        if (dismissedAnchor[threadId] == cached.anchorMessageId) return null
        return cached
    }

    @JvmStatic
    fun invalidate(context: Context, threadId: Long) {
        memoryCache.remove(threadId)
        cachePrefs(context).edit {
            remove(keyFor(threadId))
        }
    }

    /**
     * User dismissed the ghost: remember the anchor so the same suggestion
     * isn't surfaced again. Three dismissals in a row suppress generation
     * for this thread for three days.
     */
    @JvmStatic
    fun markDismissed(context: Context, threadId: Long) {
        // With no cached suggestion there is no anchor, so the dismissal is neither logged nor
        // counted.
        val anchorId = (memoryCache[threadId] ?: loadPersisted(context, threadId))?.anchorMessageId
        if (anchorId != null) {
            dismissedAnchor[threadId] = anchorId
            AiAnalytics.log(
                context,
                "smart_compose_dismissed",
                Bundle().apply { putString("surface", "ghost") }
            )
            // merge starts the count at 1 and adds 1 after that. It is only reset by a consume, or
            // by fatigue expiring in isFatigueSuppressed.
            val dismissals = consecutiveDismissals.merge(threadId, 1, Int::plus)!!
            if (dismissals >= 3) {
                // 259,200,000 ms is 3 days. Each further dismissal while the count is already at 3
                // or more pushes the deadline out again.
                fatigueSuppressedUntil[threadId] =
                    System.currentTimeMillis() + 259_200_000L
            }
        }
    }

    /** User sent the suggestion. */
    @JvmStatic
    fun consumeSuggestion(context: Context, threadId: Long, text: String) {
        // The source is read before invalidate below removes the suggestion. With nothing cached,
        // analytics gets "unknown".
        val source = (memoryCache[threadId] ?: loadPersisted(context, threadId))?.source
        AiAnalytics.log(
            context,
            "smart_compose_accepted",
            Bundle().apply {
                putString("surface", "ghost")
                putString("source", source?.name?.lowercase() ?: "unknown")
            }
        )
        InAppReview.onPositiveMoment(context, "smart_compose_ghost")
        if (text.isNotBlank()) {
            // The text is stored trimmed so that checkAndCancelAskFirstNotification can compare it
            // against trimmed sent text.
            lastConsumed[threadId] = Pair(text.trim(), System.currentTimeMillis())
        }
        invalidate(context, threadId)
        // An accepted suggestion ends any dismissal streak and lifts the suppression.
        clearFatigue(threadId)
    }

    /** Track last consumed suggestion text per thread for notification cancellation. */
    private val lastConsumed = ConcurrentHashMap<Long, Pair<String, Long>>()

    /**
     * Compare the sent text against the last consumed suggestion.
     * If they match (and it was consumed recently), cancel the pending
     * Ask-First notification.
     */
    @JvmStatic
    fun checkAndCancelAskFirstNotification(context: Context, threadId: Long, sentText: String) {
        val (consumedText, consumedAt) = lastConsumed[threadId] ?: return
        // Removed before the checks, so each consumed suggestion gets at most one comparison,
        // whether or not it matches.
        lastConsumed.remove(threadId)
        // Only cancel if consumed within the last 10 minutes
        if (System.currentTimeMillis() - consumedAt > 600_000) return
        if (sentText.trim() == consumedText) {
            // The id must match the one used when the Ask-first notification was posted. The
            // modulo keeps large thread ids inside Int range before the 9400 offset, e.g. threadId
            // 12 gives 9412.
            val notificationId = (threadId % Int.MAX_VALUE).toInt() + 9400
            val nm = NotificationManagerCompat.from(context)
            nm.cancel(notificationId)
        }
    }

    internal fun cacheSuggestion(
        context: Context,
        threadId: Long,
        suggestion: SmartComposeSuggestion
    ) {
        memoryCache[threadId] = suggestion
        // Written through to SharedPreferences so a suggestion survives process death. Reads are
        // served from memoryCache first.
        cachePrefs(context).edit {
            putString(keyFor(threadId), toJson(suggestion))
        }
    }

    private fun loadPersisted(context: Context, threadId: Long): SmartComposeSuggestion? {
        val raw = cachePrefs(context).getString(keyFor(threadId), null) ?: return null
        return fromJson(raw)
    }

    private fun cachePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("smart_compose_cache", Context.MODE_PRIVATE)

    private fun keyFor(threadId: Long): String =
        "suggestion_$threadId"

    private fun toJson(s: SmartComposeSuggestion): String = JSONObject().apply {
        put("text", s.text)
        put("anchorMessageId", s.anchorMessageId)
        put("anchorTimestamp", s.anchorTimestamp)
        put("source", s.source.name)
        put("generatedAt", s.generatedAt)
        put("contactHash", s.contactHash)
    }.toString()

    /**
     * Any malformed or missing required field makes the whole entry unreadable and returns null,
     * instead of throwing to callers.
     */
    private fun fromJson(json: String): SmartComposeSuggestion? = try {
        val obj = JSONObject(json)
        SmartComposeSuggestion(
            text = obj.getString("text"),
            anchorMessageId = obj.getLong("anchorMessageId"),
            anchorTimestamp = obj.getLong("anchorTimestamp"),
            source = try {
                // An absent or unknown source name falls back to REACTIVE, so older or foreign
                // entries still load.
                SmartComposeSource.valueOf(obj.optString("source", "REACTIVE"))
            } catch (_: IllegalArgumentException) {
                SmartComposeSource.REACTIVE
            },
            generatedAt = obj.getLong("generatedAt"),
            contactHash = obj.optString("contactHash", "")
        )
    } catch (e: Exception) {
        Log.w("SmartComposeHelper", "fromJson failed: ${e.message}")
        null
    }

    // ── Thundering-herd prevention ──────────────────────────────────────
    // Per-thread debounce handle (cancels on rapid-fire incomings).
    private val debounceRunnables = ConcurrentHashMap<Long, Runnable>()
    // Per-thread fallback handle (Autopilot cold-start guard).
    private val fallbackRunnables = ConcurrentHashMap<Long, Runnable>()

    private fun cancelDebounce(threadId: Long) {
        debounceRunnables.remove(threadId)?.let { mainHandler.removeCallbacks(it) }
    }

    private fun cancelFallback(threadId: Long) {
        fallbackRunnables.remove(threadId)?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * Called when a conversation opens. If a non-dismissed cached suggestion
     * exists, surface it. Otherwise, if the last message is incoming and
     * thread is enabled, fire generation immediately (reactive source).
     */
    @JvmStatic
    fun onConversationOpened(
        context: Context,
        threadId: Long,
        contactHash: String,
        generator: SmartComposeGenerator
    ) {
        if (!isSmartComposeEnabledForThread(context, threadId)) return

        // A valid cached suggestion is shown instead of generating a new one, which spends no
        // generator call.
        getCachedSuggestion(context, threadId)?.let {
            notifyListener(threadId, it)
            return
        }

        // Only trigger if the last message is incoming and recent (< 48h).
        val lastMessage = DataSource.getMessages(context, threadId, 1).lastOrNull()
        // 172,800,000 ms is 48 h. No generation runs for outgoing last messages or for stale
        // threads.
        if (lastMessage == null || lastMessage.isOutgoingMessage ||
            System.currentTimeMillis() - lastMessage.timestamp > 172_800_000L
        ) return
        // A dismissed anchor gets no new suggestion while it is still the newest message.
        if (dismissedAnchor[threadId] == lastMessage.id) return

        fireGeneration(context, threadId, contactHash, SmartComposeSource.REACTIVE, generator)
    }

    /**
     * Incoming message while conversation is on screen. Debounce a burst
     * of messages so the ghost that finally surfaces targets the last
     * message in the conversational turn — not whichever arrived first.
     */
    @JvmStatic
    fun onIncomingMessageWhileOpen(
        context: Context,
        threadId: Long,
        contactHash: String,
        generator: SmartComposeGenerator
    ) {
        if (!isSmartComposeEnabledForThread(context, threadId)) return
        // Each new incoming message restarts the 4 s window, so only the last message in a burst
        // triggers work.
        cancelDebounce(threadId)
        val runnable = Runnable { onBurstSettled(context, threadId, contactHash, generator) }
        debounceRunnables[threadId] = runnable
        mainHandler.postDelayed(runnable, 4000L)
    }

    private fun onBurstSettled(
        context: Context,
        threadId: Long,
        contactHash: String,
        generator: SmartComposeGenerator
    ) {
        debounceRunnables.remove(threadId)
        val lastMessage = DataSource.getMessages(context, threadId, 1).lastOrNull() ?: return
        // If the user replied during the debounce, there is nothing to answer.
        if (lastMessage.isOutgoingMessage) return

        // Autopilot: give a pre-generated draft a head start before
        // falling back to reactive generation.
        val autopilot = CAPreferences.getBoolean(
            CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES
        ) && ConversationPrefsHelper(context, threadId)
            .getBoolean("autopilot_enabled", false)
        if (autopilot) {
            // Only one fallback per thread is pending. A later burst replaces the earlier timer.
            cancelFallback(threadId)
            val fallback = Runnable {
                fallbackRunnables.remove(threadId)
                // Re-check: only fire if the last message is still incoming.
                val msg = DataSource.getMessages(context, threadId, 1).lastOrNull()
                // The check runs again after 25 s, because the user may have replied in the
                // meantime.
                if (msg != null && !msg.isOutgoingMessage) {
                    Log.d(
                        "SmartComposeHelper",
                        "Autopilot fallback fired for thread=$threadId (no pre-gen arrived in 25000ms)"
                    )
                    fireGeneration(context, threadId, contactHash, SmartComposeSource.REACTIVE, generator)
                }
            }
            fallbackRunnables[threadId] = fallback
            mainHandler.postDelayed(fallback, 25000L)
            return
        }
        fireGeneration(context, threadId, contactHash, SmartComposeSource.REACTIVE, generator)
    }

    /**
     * Entry point for a pre-generated draft. Cancels any pending debounce or
     * fallback, stores the suggestion in [memoryCache] + persisted store and
     * notifies the listener for [threadId], if any.
     *
     * No-op if [reply] is blank or the last message is not incoming.
     */
    @JvmStatic
    fun onPreGeneratedDraft(
        context: Context,
        threadId: Long,
        contactHash: String,
        reply: String
    ) {
        // Cancelled before the enabled check, so a pre-generated draft always stops a pending
        // reactive generation, even when it is then dropped.
        cancelFallback(threadId)
        cancelDebounce(threadId)
        if (!isSmartComposeEnabledForThread(context, threadId)) return
        if (reply.isBlank()) return

        val lastMessage = DataSource.getMessages(context, threadId, 1).lastOrNull() ?: return
        if (lastMessage.isOutgoingMessage) return

        // The draft is anchored to the current newest message, so getCachedSuggestion discards it
        // as soon as that message is no longer last.
        val suggestion = SmartComposeSuggestion(
            text = reply.trim(),
            anchorMessageId = lastMessage.id,
            anchorTimestamp = lastMessage.timestamp,
            source = SmartComposeSource.PRE_GEN,
            generatedAt = System.currentTimeMillis(),
            contactHash = contactHash
        )
        cacheSuggestion(context, threadId, suggestion)
        notifyListener(threadId, suggestion)
    }

    @JvmStatic
    fun onUserSent(context: Context, threadId: Long) {
        cancelDebounce(threadId)
        cancelFallback(threadId)
        // The sent message changes the latest anchor, and the cached suggestion is removed eagerly
        // here as well.
        invalidate(context, threadId)
    }

    /** Dismissal count per thread since last successful send. */
    private val consecutiveDismissals = ConcurrentHashMap<Long, Int>()
    private val fatigueSuppressedUntil = ConcurrentHashMap<Long, Long>()

    private fun isFatigueSuppressed(threadId: Long): Boolean {
        val suppressedUntil = fatigueSuppressedUntil[threadId] ?: return false
        // Once the suppression expires, the dismissal count is reset too, so a single new
        // dismissal does not re-trigger it.
        if (System.currentTimeMillis() >= suppressedUntil) {
            fatigueSuppressedUntil.remove(threadId)
            consecutiveDismissals.remove(threadId)
            return false
        }
        return true
    }

    private fun clearFatigue(threadId: Long) {
        consecutiveDismissals.remove(threadId)
        fatigueSuppressedUntil.remove(threadId)
    }

    /**
     * Proactive generation must not write to people the user hasn't started
     * a thread with. True when the number is in contacts OR the user has
     * sent ≥1 message in this thread. Group threads, threads without a number
     * and any lookup failure are allowed.
     */
    private fun proactiveAllowedForContact(context: Context, threadId: Long): Boolean = try {
        val conv = DataSource.getConversation(context, threadId)
        val num = conv?.phoneNumbers
        when {
            // Permissive cases return true before any contact lookup runs.
            conv == null || conv.isGroup || num.isNullOrEmpty() -> true
            !DataSource.isContact(num, context).isNullOrEmpty() -> true
            else -> DataSource.hasOutgoingMessage(context, threadId)
        }
    } catch (e: Exception) {
        // Any exception during lookup allows generation.
        true  // fail-open: don't silently suppress on a transient lookup error
    }

    private fun fireGeneration(
        context: Context,
        threadId: Long,
        contactHash: String,
        source: SmartComposeSource,
        generator: SmartComposeGenerator
    ) {
        // Keep AI-drafted replies out of non-contact threads the user hasn't engaged.
        if (!proactiveAllowedForContact(context, threadId)) return
        if (isFatigueSuppressed(threadId)) return
        // Only one generation per thread at a time. Later triggers are dropped, not queued, until
        // the callback clears the flag.
        if (inFlight.putIfAbsent(threadId, true) != null) return
        generator.generate(
            threadId = threadId,
            contactHash = contactHash,
            source = source
        ) { suggestion ->
            inFlight.remove(threadId)
            if (suggestion != null) {
                cacheSuggestion(context, threadId, suggestion)
                notifyListener(threadId, suggestion)
            }
        }
    }
}
