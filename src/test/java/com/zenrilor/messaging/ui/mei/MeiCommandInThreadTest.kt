package com.zenrilor.messaging.ui.mei

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.awaitMain
import com.zenrilor.messaging.autopilot.AutopilotHelper
import com.zenrilor.messaging.di.MeiCommandDbModule
import com.zenrilor.openThread
import com.zenrilor.typeInComposer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** C3: "@mei" commands typed in a thread's composer, answered in the Mei panel. */
@RunWith(RobolectricTestRunner::class)
class MeiCommandInThreadTest {

    private fun command(screen: Activity, text: String) {
        typeInComposer(screen, "@mei $text")
        screen.findViewById<View>(R.id.sendButton).performClick()
    }

    /** The panel's [count]th row, laid out, once it is an answered card. */
    private fun card(screen: Activity, count: Int): View {
        val history = screen.findViewById<RecyclerView>(R.id.panel_history)
        awaitMain(10_000) {
            history.layout(0, 0, 600, 2400)
            history.childCount == count && history.getChildAt(count - 1).findViewById<View>(R.id.card_body) != null
        }
        return history.getChildAt(count - 1)
    }

    @Test
    fun aCommandIsAnsweredInThePanelKeptInTheHistoryAndADraftGoesToTheComposer() {
        val screen = openThread("user-c3t", "5550301")
        command(screen, "what does she want?")
        val answer = card(screen, 2).findViewById<TextView>(R.id.card_body).text.toString()
        assertTrue(answer, answer.startsWith("You asked: \"what does she want?\""))
        val contact = AutopilotHelper.contactHashForNumber("5550301")!!
        val app = RuntimeEnvironment.getApplication()
        val stored = off { MeiCommandDbModule().let { it.providesMeiCommandDao(it.providesMeiCommandDatabase(app)) }.entriesFor(contact) }
        assertEquals(listOf("what does she want?", answer), stored.map { it.text })

        command(screen, "draft yes, Friday works")
        val card = card(screen, 4)
        val draft = card.findViewById<TextView>(R.id.card_body).text.toString()
        card.findViewById<View>(R.id.card_action).performClick()
        assertEquals(draft, screen.findViewById<EditText>(R.id.messageEditText).text.toString())
    }

    private fun <T> off(block: () -> T): T {
        var out: T? = null
        Thread { out = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return out as T
    }
}
