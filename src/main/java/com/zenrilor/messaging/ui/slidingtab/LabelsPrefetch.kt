package com.zenrilor.messaging.ui.slidingtab

import android.content.Context
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches the labels list on a short-lived background thread so it can be handed to the next opener.
 * One-shot: consume() hands the labels to the first caller and clears them.
 */
object LabelsPrefetch {
    private val inFlight = AtomicBoolean(false)
    @Volatile
    private var labels: Array<Label>? = null
    @Volatile
    private var fetchedAt: Long = 0L

    fun start(context: Context) {
        // Only one fetch runs at a time; a call made while one is in flight returns at once.
        if (!inFlight.compareAndSet(false, true)) return
        // The application context keeps the thread from holding on to an activity.
        val appContext = context.applicationContext
        Thread({
            try {
                labels = ContactsDatabase(appContext).getLabelIDs()
                fetchedAt = System.currentTimeMillis()
            } catch (e: Exception) {
                // ignored; consume() then returns null and the caller fetches by itself
            } finally {
                // Cleared in finally so a failed fetch does not block later starts.
                inFlight.set(false)
            }
        }, "LabelsPrefetch").start()
    }

    /**
     * Returns the prefetched labels and clears them, or null if prefetch never ran / failed / is still
     * in flight / the data is older than LABELS_STALE_MILLIS.
     */
    fun consume(): Array<Label>? {
        // Read once into a local so the check and the return use the same array even if a fetch
        // writes meanwhile. Labels are cleared even when stale, so each result is handed out at
        // most once.
        val cached = labels
        val valid = cached != null && System.currentTimeMillis() - fetchedAt <= LABELS_STALE_MILLIS
        labels = null
        return if (valid) cached else null
    }

    /**
     * Labels older than this, for example fetched 20 seconds before consume, are dropped.
     */
    private const val LABELS_STALE_MILLIS = 15_000L
}
