/*
 * Drives Mei commands end to end from a real thread screen: openThread and typeInComposer put an
 * "@mei" line in the composer, the send button hands it on, and the answer rows appear in the
 * panel's history list. Each test then checks the side effect of one kind of command against its
 * store or the platform. These are the command log in the command database, the reminder alarm in
 * AlarmManager and its return after a boot broadcast, and the event rows in the installed calendar
 * provider. The off helper runs database reads on a separate thread and waits for their result.
 */
package com.zenrilor.messaging.ui.mei

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Telephony
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.awaitMain
import com.zenrilor.messaging.di.MeiCommandDbModule
import com.zenrilor.messaging.di.MeiReminderDbModule
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderReceiver
import com.zenrilor.openThread
import com.zenrilor.testutil.CalendarTestProvider
import com.zenrilor.typeInComposer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** "@mei" commands typed in a thread's composer, answered in the Mei panel. */
@RunWith(RobolectricTestRunner::class)
class MeiCommandInThreadTest {

    private fun command(screen: Activity, text: String) {
        typeInComposer(screen, "@mei $text")
        screen.findViewById<View>(R.id.sendButton).performClick()
    }

    /** The panel's [count]th row, laid out, once it is an answered card. */
    private fun card(screen: Activity, count: Int): View {
        val history = screen.findViewById<RecyclerView>(R.id.panel_history)
        // Each command yields two rows, the question and then its answer, so the first command's
        // card is row 2 and the second command's card is row 4. Laying the list out inside the
        // condition makes new rows children before they are counted. A row only counts once its
        // card_body exists, so a question row alone does not satisfy the wait.
        awaitMain(10_000) {
            history.layout(0, 0, 600, 2400)
            history.childCount == count && history.getChildAt(count - 1).findViewById<View>(R.id.card_body) != null
        }
        return history.getChildAt(count - 1)
    }

    @Test
    fun aCommandIsAnsweredInThePanelKeptInTheHistoryAndADraftGoesToTheComposer() {
        val screen = openThread("user-mei-panel", "5550301")
        command(screen, "what does she want?")
        val answer = card(screen, 2).findViewById<TextView>(R.id.card_body).text.toString()
        val panel = screen.findViewById<View>(R.id.mei_panel_root) // within the screen
        // Waits until the panel has a width and lies fully inside its parent's horizontal bounds
        // before the answer text is checked.
        awaitMain { panel.width > 0 && panel.x >= 0 && panel.x + panel.width <= (panel.parent as View).width }
        assertTrue(answer, answer.startsWith("You asked: \"what does she want?\""))
        val app = RuntimeEnvironment.getApplication()
        // The stored log is keyed by the contact hash of this number's thread id; the !! fails the
        // test if no hash is produced.
        val contact = MeiCommandGate.contactHash(app, Telephony.Threads.getOrCreateThreadId(app, "5550301"))!!
        // Reads the log on another thread through off and expects the question and then the
        // answer, in that order.
        val stored = off { MeiCommandDbModule().let { it.providesMeiCommandDao(it.providesMeiCommandDatabase(app)) }.entriesFor(contact) }
        assertEquals(listOf("what does she want?", answer), stored.map { it.text })

        // A second command adds two more rows, so its draft card is row 4.
        command(screen, "draft yes, Friday works")
        val card = card(screen, 4)
        val draft = card.findViewById<TextView>(R.id.card_body).text.toString()
        // Tapping the card's action puts the draft text into the thread's composer.
        card.findViewById<View>(R.id.card_action).performClick()
        assertEquals(draft, screen.findViewById<EditText>(R.id.messageEditText).text.toString())
    }

    @Test
    fun aReminderIsStoredItsAlarmSetAndSetAgainAtBoot() {
        val screen = openThread("user-mei-reminder", "5550302")
        // Only the action part of the request is stored as the reminder text; the timing phrase is
        // dropped.
        command(screen, "remind me to call Ana in 30 minutes")
        card(screen, 2)
        val app = RuntimeEnvironment.getApplication()
        val stored = off { MeiReminderDbModule().let { it.providesMeiReminderDao(it.providesMeiReminderDatabase(app)) }.scheduled() }.single()
        assertEquals("call Ana", stored.text)
        val alarms = app.getSystemService(AlarmManager::class.java)
        // Only alarms whose PendingIntent targets MeiReminderReceiver count, so other alarms the
        // app sets do not affect the single() checks.
        fun reminderAlarms() = shadowOf(alarms).scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == MeiReminderReceiver::class.java.name
        }
        val alarm = reminderAlarms().single()
        assertEquals(stored.remindAtMillis, alarm.triggerAtMs)

        alarms.cancel(alarm.operation) // a reboot drops the alarms
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // After the boot broadcast the reminder is set again from the store, at the same trigger
        // time as before.
        awaitMain { reminderAlarms().size == 1 }
        assertEquals(stored.remindAtMillis, reminderAlarms().single().triggerAtMs)
    }

    @Test
    fun aMeetingIsProposedWrittenToTheCalendarOnConfirmAndCanceledFromIt() {
        val screen = openThread("user-mei-calendar", "5550303")
        // Calendar permissions are granted and the provider is installed before the command, so
        // the confirm step can write to it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = CalendarTestProvider.install()
        command(screen, "schedule a call with Ana tomorrow")
        // Confirming the proposal card writes exactly one event, titled with the meeting text.
        card(screen, 2).findViewById<View>(R.id.card_action).performClick()
        awaitMain { calendar.events.size == 1 }
        assertEquals("call with Ana", calendar.events.values.single().getAsString(CalendarContract.Events.TITLE))

        // The cancel command finds that event, and confirming its card, row 4, removes it from the
        // provider.
        command(screen, "cancel the call with Ana tomorrow")
        card(screen, 4).findViewById<View>(R.id.card_action).performClick()
        awaitMain { calendar.events.isEmpty() }
    }

    /**
     * Runs block on a new thread and joins it; join makes the value written to out visible here.
     * The cast is unchecked because T may itself be nullable, so a null result has to pass
     * through.
     */
    private fun <T> off(block: () -> T): T {
        var out: T? = null
        Thread { out = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return out as T
    }
}
