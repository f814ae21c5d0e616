package com.zenrilor.messaging.autopilot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zenrilor.messaging.common.AiAnalytics

/**
 * Fires when a scheduled autopilot reply is due: sends the reply to the thread, logs it, and then
 * writes the scheduled event for that thread in the background.
 */
class AutopilotScheduledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the marker for a missing extra; together with the check below, a zero or negative
        // id or an empty reply is ignored and nothing is logged or sent.
        val threadId = intent.getLongExtra("thread_id", -1L)
        val replyText = intent.getStringExtra("reply_text")
        if (threadId <= 0 || replyText.isNullOrEmpty()) return
        Log.d("AutopilotHelper", "scheduled alarm fired, sending reply to thread=$threadId")
        // The analytics event is logged before sendReply, so it is recorded even if the send later
        // fails.
        AiAnalytics.log(context, "autopilot_reply_sent", Bundle().apply { putLong("auto", 1L) })
        AutopilotHelper.sendReply(context, threadId, replyText, true)

        // Write the pipeline-advanced event in the background so the pipeline advances on the
        // scheduled-fire path too.
        //
        // The scheduled firing isn't inside a goAsync scope, so run on a plain background thread.
        val appCtx = context.applicationContext
        // Without goAsync the system may consider the broadcast finished once onReceive returns,
        // so this thread has no guarantee of completing.
        Thread {
            AutopilotHelper.maybeWriteScheduledEvent(appCtx, threadId)
        }.start()
    }

    companion object
}
