/*
 * Exercises SmartComposeHelper's suggestion cycle for one thread. A generator calls a draft
 * endpoint served by StandInServer, incoming messages are inserted through DataSource, and a
 * listener collects every suggestion shown. The helper is driven through open, three dismissals,
 * open, accept and open. StandInServer's request log shows whether the paused open asked for a
 * draft.
 */
package com.zenrilor.messaging.smartcompose

import android.app.Application
import com.zenrilor.awaitMain
import com.zenrilor.data.Configuration
import com.zenrilor.data.datasource.smartcompose.SmartComposeDataSource
import com.zenrilor.data.repositories.SmartComposeRepositoryImpl
import com.zenrilor.domain.usecases.smartcompose.GetSmartComposeDraftUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SmartComposeHelperTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Ghost text: suggested on opening, hidden when dismissed, paused after three dismissals until one is accepted. */
    @Test
    fun ghostTextIsSuggestedDismissedPausedAndResumedByAnAcceptedOne() {
        signIn("user-sc")
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true)
        StandInServer.start()
        val generator = SmartComposeGenerator(app, GetSmartComposeDraftUseCase(SmartComposeRepositoryImpl(
            SmartComposeDataSource(Configuration.url("https://botsettings.example/mei/draft"), "key", { "" }))))
        // The same thread id is used for the inserts, the listener and every helper call.
        val thread = 7301L
        // Inserts a received text message into the thread, as the generator reads it.
        fun incoming(text: String) = DataSource.insertMessage(app, Message().apply {
            type = Message.TYPE_RECEIVED; data = text; timestamp = System.currentTimeMillis(); mimeType = "text/plain"
        }, thread)
        val shown = mutableListOf<SmartComposeSuggestion>()
        SmartComposeHelper.setListener(thread, object : SmartComposeHelper.Listener {
            override fun onSuggestionReady(suggestion: SmartComposeSuggestion) { shown += suggestion }
        })

        incoming("Can you send me the address?")
        SmartComposeHelper.onConversationOpened(app, thread, "contact-sc", generator)
        awaitMain { shown.size == 1 }
        // The assertion message is the suggestion itself, so a failure shows what was offered.
        assertTrue(shown[0].text, shown[0].text.contains("Can you send me the address?"))

        repeat(3) { SmartComposeHelper.markDismissed(app, thread) }
        assertNull(SmartComposeHelper.getCachedSuggestion(app, thread))
        incoming("Hello?")
        SmartComposeHelper.onConversationOpened(app, thread, "contact-sc", generator)
        // The sleep gives any draft request from this open time to go out, and awaitMain with a
        // constant true only drains the main queue once.
        Thread.sleep(300)
        awaitMain { true }
        // One logged request under the contact means only the first open asked for a draft.
        assertEquals(1, StandInServer.get("mei.draft.contact-sc").size)

        SmartComposeHelper.consumeSuggestion(app, thread, "On my way")
        SmartComposeHelper.onConversationOpened(app, thread, "contact-sc", generator)
        awaitMain { shown.size == 2 }
        // The resumed suggestion is built from the latest incoming message.
        assertTrue(shown[1].text, shown[1].text.contains("Hello?"))
        // The listener is registered on SmartComposeHelper itself rather than an instance, so it
        // stays registered past this test unless cleared.
        SmartComposeHelper.clearListener(thread)
    }
}
