package com.zenrilor.messaging.ui.mei

import android.util.LruCache

/**
 * Process-memory store for transient per-thread panel state. Process recreation
 * resets it to CLOSED.
 */
object MeiPanelSessionState {

    enum class State { EXPANDED, MINIMIZED, CLOSED }

    // LruCache bounds memory across many threads.
    private val states = LruCache<Long, State>(32)

    /**
     * Unknown or evicted threads default to CLOSED.
     */
    fun get(threadId: Long): State = states.get(threadId) ?: State.CLOSED

    fun set(threadId: Long, state: State) {
        states.put(threadId, state)
    }
}
