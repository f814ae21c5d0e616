/*
 * Checks MeiHintEngine.evaluate for thread 31 against short histories built from typed messages.
 * hint returns the id of the one suggested command, or null when none applies, and mute then
 * suppresses hints for that thread.
 */
package com.zenrilor.messaging.ui.mei

import android.app.Application
import com.zenrilor.messaging.database.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeiHintEngineTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private fun msg(type: Int, text: String) = Message().apply { this.type = type; data = text }
    private fun hint(vararg history: Message) = MeiHintEngine.evaluate(app, 31, history.toList())?.command?.id

    /** One hint at most, by priority: a price question gets a quote before a question gets a draft. */
    @Test
    fun theHintFollowsThePartnersLastMessageAndIsMutedOnDismiss() {
        assertEquals("quote", hint(msg(Message.TYPE_RECEIVED, "How much is the bike?")))
        assertEquals("schedule", hint(msg(Message.TYPE_RECEIVED, "Shall we meet tomorrow")))
        assertEquals("write", hint(msg(Message.TYPE_RECEIVED, "Did you like it?")))
        // our own reply last: only a long thread gets a hint (summarize)
        assertNull(hint(msg(Message.TYPE_RECEIVED, "Did you like it?"), msg(Message.TYPE_SENT, "Yes")))
        // Forty alternating lines: even indices are received, so index 39, the last one, is sent.
        // Even with our reply last, the thread is long enough to get summarize.
        val long = List(40) { msg(if (it % 2 == 0) Message.TYPE_RECEIVED else Message.TYPE_SENT, "line $it") }
        assertEquals("summarize", hint(*long.toTypedArray()))

        // After an explicit dismiss, even a price question gets no hint in this thread.
        MeiHintEngine.mute(app, 31, explicitDismiss = true)
        assertNull(hint(msg(Message.TYPE_RECEIVED, "How much is the bike?")))
    }
}
