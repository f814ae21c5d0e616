package com.zenrilor.messaging.ui.mei

import android.content.Context
import com.zenrilor.messaging.autopilot.AutopilotHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference

object MeiCommandGate {

  /**
   * True when Mei is available for this thread.
   */
  fun isAvailable(context: Context, threadId: Long?): Boolean =
    blockReason(context, threadId) == "ok"

  /**
   * Why Mei is blocked for this thread, or "ok". Global switches are checked before
   * per-thread reasons; when the contact is unresolvable Mei fails closed.
   */
  fun blockReason(context: Context, threadId: Long?): String = when {
    // Checks run in order: a global hide wins over the master toggle, and both win over per-thread
    // reasons.
    CAPreferences.getBoolean(CAPreference.HIDE_ALL_AI_FEATURES) -> "hide_all_ai"
    !CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) -> "ai_master_off"
    threadId == null || threadId <= 0 -> "no_thread"
    // A thread is only "ok" once it resolves to a single contact hash; groups and unknown threads
    // stay blocked.
    contactHash(context, threadId) != null -> "ok"
    else -> "group_or_unresolved"
  }

  /** The contact hash the thread resolves to, or null if unresolvable. */
  fun contactHash(context: Context, threadId: Long): String? =
    AutopilotHelper.contactHashForThread(context, threadId)
}
