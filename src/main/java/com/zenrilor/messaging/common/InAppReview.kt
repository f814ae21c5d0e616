package com.zenrilor.messaging.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import com.google.android.play.core.review.ReviewManagerFactory
import com.zenrilor.messaging.enums.CAPreference
import java.util.concurrent.TimeUnit

/**
 * In-app review at the product's "positive moments".
 *
 * Two layers, deliberately conservative:
 *
 *  1. Don't even ask until the user has hit a positive moment a few times.
 *
 *  2. The Play In-App Review API itself may decline to show the dialog at all. So the
 *     launch is best-effort: if Google declines, nothing visibly happens and we say nothing.
 *
 * Every call is wrapped so a Play Services problem can never crash or surface an error in
 * the user's core flow. The flow is launched from the Activity resolved from the caller's
 * [Context].
 */
object InAppReview {

    /** How many positive moments before we'll even ask. */
    private const val SUCCESSES_BEFORE_ASK = 3L

    /** Don't ask the same device again inside this period. */
    private val COOLDOWN_MS = TimeUnit.DAYS.toMillis(90)

    /**
     * Call after a positive moment, passing the user's Context. Safe to call often — it
     * no-ops until the conditions are right, and swallows every failure. [reason] is only
     * used for logging.
     */
    @JvmStatic
    fun onPositiveMoment(context: Context?, reason: String) {
        // Without an Activity nothing is counted, so calls from non-Activity contexts never
        // advance the success counter.
        val activity = findActivity(context)
        if (activity == null) {
            log(context, reason, "no_activity")
            return
        }
        // The counter is bumped before any gate, so every positive moment counts, even ones that
        // end in cooldown. With SUCCESSES_BEFORE_ASK = 3, the first two calls stop at too_few and
        // the third may ask.
        val successes = CAPreferences.getLong(CAPreference.IN_APP_REVIEW_SUCCESSES) + 1
        CAPreferences.setLong(CAPreference.IN_APP_REVIEW_SUCCESSES, successes)

        if (successes < SUCCESSES_BEFORE_ASK) {
            log(activity, reason, "too_few")
            return
        }
        val lastAsked = CAPreferences.getLong(CAPreference.IN_APP_REVIEW_LAST_ASKED)
        // Zero means never asked, so the first eligible moment skips the cooldown. Otherwise, with
        // a 90-day cooldown, a launch 10 days ago still blocks.
        if (lastAsked != 0L && System.currentTimeMillis() - lastAsked < COOLDOWN_MS) {
            log(activity, reason, "cooldown")
            return
        }

        // Ask Google for a review flow. Best-effort: even if the dialog is later suppressed
        // nothing is shown.
        try {
            // This only catches synchronous throws from creating the manager or starting the
            // request. Failures inside the listeners are not covered by this block.
            val manager = ReviewManagerFactory.create(activity)
            manager.requestReviewFlow().addOnCompleteListener { request ->
                if (!request.isSuccessful) {
                    Log.d("InAppReview", "requestReviewFlow no disponible ($reason): ${request.exception?.message}")
                    log(activity, reason, "unavailable")
                    return@addOnCompleteListener
                }
                // Activity gone → can't show; skip quietly.
                if (activity.isFinishing || activity.isDestroyed) {
                    log(activity, reason, "activity_gone")
                    return@addOnCompleteListener
                }
                // The last-asked time is written only when the launch completes, whether it
                // succeeded or failed. A failed request or a finishing Activity leaves it at its
                // old value, so the next positive moment can try again.
                manager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                    // We ASKED; we deliberately do NOT record a "rating" — Google doesn't
                    // tell us what the user did, and it may not have shown anything at all.
                    CAPreferences.setLong(CAPreference.IN_APP_REVIEW_LAST_ASKED, System.currentTimeMillis())
                    Log.d("InAppReview", "flujo de valoracion lanzado ($reason)")
                    log(activity, reason, "launched")
                }
            }
        } catch (e: Exception) {
            // Never let the rating flow break the calling feature.
            Log.w("InAppReview", "no se pudo pedir la valoracion ($reason)", e)
            log(activity, reason, "error")
        }
    }

    private fun log(context: Context?, moment: String, outcome: String) {
        AiAnalytics.log(context, "in_app_review", Bundle().apply {
            putString("review_moment", moment)
            putString("review_outcome", outcome)
        })
    }

    /**
     * Resolve the host Activity by walking the ContextWrapper chain and returning the
     * nearest Activity. Null if the caller had no activity at all.
     */
    private fun findActivity(context: Context?): Activity? {
        var current = context
        // The loop stops at the first Context that is not a ContextWrapper, so it ends even if the
        // chain never reaches an Activity.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
