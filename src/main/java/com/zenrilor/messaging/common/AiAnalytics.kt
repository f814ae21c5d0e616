package com.zenrilor.messaging.common

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Mei-AI funnel analytics over Firebase Analytics.
 *
 * Events sent from the AI gate:
 *   ai_gate_blocked / ai_gate_action {source: <entry>, reason}
 *
 * Failures are logged and never thrown.
 */
object AiAnalytics {

    @JvmStatic
    fun log(context: Context?, event: String, params: Bundle = Bundle()) {
        // The application context is used so that a short-lived Activity is never held; a null
        // context makes this a no-op.
        val ctx = context?.applicationContext ?: return
        // Failures are logged, never rethrown, so callers need no error handling.
        try {
            FirebaseAnalytics.getInstance(ctx).logEvent(event, params)
        } catch (e: Exception) {
            // analytics must never crash the app
            Log.w("AiAnalytics", "logEvent $event failed: ${e.message}")
        }
    }

    @JvmStatic
    fun setUserProp(context: Context?, name: String, value: String) {
        val ctx = context?.applicationContext ?: return
        // A null context skips the call silently; any failure is only logged.
        try {
            FirebaseAnalytics.getInstance(ctx).setUserProperty(name, value)
        } catch (e: Exception) {
            Log.w("AiAnalytics", "setUserProperty $name failed: ${e.message}")
        }
    }
}
