/*
 * Loads a thread's messages (count 40, oldest first), asks MeiHintEngine for a hint, then switches
 * to the main thread. There it either shows the hint pill or falls back to the discovery hint.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.ui.mei.MeiHintEngine
import com.zenrilor.messaging.ui.views.ComposeViewBase
import com.zenrilor.messaging.ui.views.meicommand.MeiComposerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MessageListFragment.showMeiHintAfterLoad(
    ctx: Context,
    threadId: Long,
    composeView: ComposeViewBase,
) {
    val messages = try {
        DataSource.getMessages(ctx.applicationContext, threadId, 40).sortedBy { it.timestamp }
    } catch (e: Exception) {
        // If loading fails, no hint of any kind is shown.
        return
    }

    val hint = MeiHintEngine.evaluate(ctx, threadId, messages)

    withContext(Dispatchers.Main) {
        // The fragment may have been detached during loading, so the UI is left alone.
        if (!isAdded) return@withContext
        val controller = composeView.meiCommandController ?: return@withContext
        if (hint != null) {
            // The listener is set before the pill is shown, so every hide mutes the hint. The flag
            // tells an explicit dismissal apart from other hides.
            controller.setOnHintHidden { reason ->
                MeiHintEngine.mute(
                    ctx,
                    threadId,
                    reason == MeiComposerController.HintHide.DISMISSED,
                )
            }
            controller.showHintPill(hint.command, hint.label)
        } else {
            maybeApplyMeiDiscoveryHint(ctx, threadId, composeView)
        }
    }
}
