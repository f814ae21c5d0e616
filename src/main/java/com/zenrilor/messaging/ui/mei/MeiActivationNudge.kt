package com.zenrilor.messaging.ui.mei

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.AiAnalytics
import com.zenrilor.messaging.common.AiGate
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.ComposeViewBase
import java.util.concurrent.TimeUnit

/**
 * The Mei activation nudge: one pill in the compose view, shown only while the AI
 * master toggle is what blocks Mei. Tapping the pill opens the activation flow.
 *
 * Lifecycle: one-tap dismiss (×) and ignore both mute the nudge — a long mute after
 * dismiss, a shorter re-show window after ignore.
 */
object MeiActivationNudge {

  /**
   * After showing, the pill stays muted for 3 days; dismissing mutes it for 30 days.
   */
  private val SHOWN_MUTE_MS = TimeUnit.DAYS.toMillis(3)
  private val DISMISSED_MUTE_MS = TimeUnit.DAYS.toMillis(30)

  /**
   * Renders the pill for an eligible, non-muted thread. Returns true if shown.
   */
  @JvmStatic
  fun maybeShow(activity: Activity?, composeView: ComposeViewBase, threadId: Long): Boolean {
    // A finishing or destroyed activity must not receive views or dialogs.
    if (activity == null || activity.isFinishing || activity.isDestroyed) return false
    // Only shown when the AI master toggle is the reason Mei is blocked.
    if (MeiCommandGate.blockReason(activity, threadId) != "ai_master_off") return false
    // The stored mute time is compared with the wall clock, so changing the device clock changes
    // when the pill returns.
    if (System.currentTimeMillis() < CAPreferences.getLong(CAPreference.MEI_NUDGE_MUTE_UNTIL)) return false

    // The first call inflates the stub; later calls find the already inflated pill by its own id,
    // since the stub is gone by then.
    val pill = (composeView.findViewById<ViewStub>(R.id.mei_hint_pill_stub)?.inflate()
        ?: composeView.findViewById<View>(R.id.mei_hint_pill)) ?: return false
    style(pill, activity, threadId)
    pill.visibility = View.VISIBLE
    // Showing mutes the nudge at once, so a pill the user ignores comes back only after the
    // shorter window.
    mute(SHOWN_MUTE_MS)
    log(activity, "mei_nudge_shown")
    return true
  }

  private fun style(pill: View, activity: Activity, threadId: Long) {
    val density = activity.resources.displayMetrics.density
    val accent = ThemeManager.getColor()
    pill.background = GradientDrawable().apply {
      // Sizes are in dp and scaled by density.
      cornerRadius = 22f * density
      setColor(ThemeManager.getNeutralBubbleColor())
      setStroke((1f * density).toInt(), accent)
    }
    pill.findViewById<ImageView>(R.id.hint_sparkle)?.setColorFilter(accent)

    pill.findViewById<TextView>(R.id.hint_text)?.let {
      it.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
      it.text = activity.getString(R.string.mei_activation_nudge)
    }

    pill.findViewById<ImageView>(R.id.hint_dismiss)?.let {
      it.setColorFilter(ThemeManager.getTextOnBackgroundSecondary())
      it.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // Alpha 26 of 255 gives a faint circle behind the dismiss icon.
        setColor(ColorUtils.setAlphaComponent(ThemeManager.getTextOnBackgroundSecondary(), 26))
      }
      it.setOnClickListener {
        log(activity, "mei_nudge_dismissed")
        // The 30-day mute replaces the 3-day mute set when shown.
        mute(DISMISSED_MUTE_MS)
        pill.visibility = View.GONE
      }
    }

    pill.setOnClickListener {
      log(activity, "mei_nudge_tapped")
      AiGate.require(activity, AiGate.Entry.THREAD_NUDGE)
    }
  }

  /**
   * Stores an absolute deadline, so a later call always overrides an earlier one, even one that
   * ends later.
   */
  private fun mute(forMs: Long) {
    CAPreferences.setLong(CAPreference.MEI_NUDGE_MUTE_UNTIL, System.currentTimeMillis() + forMs)
  }

  private fun log(activity: Activity, event: String) {
    val params = Bundle().apply { putString("surface", "thread_pill") }
    AiAnalytics.log(activity, event, params)
  }
}
