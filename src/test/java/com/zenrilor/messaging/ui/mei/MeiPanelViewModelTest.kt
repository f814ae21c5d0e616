/*
 * Exercises MeiPanelViewModel directly, with no view: panel builds it on the configured command
 * endpoint, context builds the request for a contact, and the tests poll vm.history until the
 * expected entry appears. One test checks a command's round trip and what StandInServer recorded.
 * The other follows a reminder through its alarm, its rescheduling as after a reboot, and its
 * cancellation. The DAOs and the scheduler are fields, so the test, the view model and
 * rescheduleAll all work on the same stores.
 */
package com.zenrilor.messaging.ui.mei

import android.app.AlarmManager
import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.zenrilor.awaitMain
import com.zenrilor.data.Configuration
import com.zenrilor.data.datasource.meicommand.MeiCommandDataSource
import com.zenrilor.data.repositories.MeiCommandRepositoryImpl
import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage
import com.zenrilor.domain.usecases.meicommand.SendMeiCommandUseCase
import com.zenrilor.messaging.di.MeiCommandDbModule
import com.zenrilor.messaging.di.MeiReminderDbModule
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MeiPanelViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val reminders = MeiReminderDbModule().let { it.providesMeiReminderDao(it.providesMeiReminderDatabase(app)) }
    private val scheduler = MeiReminderScheduler(app, reminders)
    private val dao = MeiCommandDbModule().let { it.providesMeiCommandDao(it.providesMeiCommandDatabase(app)) }

    private fun panel(): MeiPanelViewModel {
        StandInServer.start()
        val source = MeiCommandDataSource(Configuration.url("https://botsettings.example/mei/command"), "key", { "" })
        return MeiPanelViewModel(SendMeiCommandUseCase(MeiCommandRepositoryImpl(source)), dao, scheduler, app)
    }

    /**
     * Thread 7 and a provider with one user message, which the answer is expected to quote; no
     * calendar is given.
     */
    private fun context(contact: String) = MeiPanelViewModel.RequestContext(
        userHash = "user-mei", contactHash = contact, contactName = "Ana", userLocalTime = null, threadId = 7,
        messagesProvider = { listOf(MASmartComposeMessage(role = "user", content = "Dinner at eight?")) },
        calendarProvider = { null },
    )

    @Test
    fun aCommandReachesTheServerAndItsAnswerShowsInTheHistory() {
        val vm = panel()
        // bind uses the same contact hash as the request, so the history holds this contact's
        // entries.
        vm.bind("contact-think")
        vm.send("what does she want?", context("contact-think"))
        awaitMain { vm.history.value.any { it.role == "mei" && it.status == "ok" } }

        // The first two entries are the question and then the answer.
        val (question, answer) = vm.history.value
        assertEquals("what does she want?", question.text)
        assertEquals("think", answer.family)
        assertTrue(answer.text, answer.text.contains("Dinner at eight?"))
        // StandInServer keeps the commands it received under a per-contact key, and exactly this
        // one text arrived.
        assertEquals(listOf("what does she want?"), StandInServer.get("mei.command.contact-think"))
    }

    @Test
    fun aReminderIsStoredScheduledAndScheduledAgainAfterReboot() {
        val vm = panel()
        vm.bind("contact-remind")
        vm.send("remind me to call Ana in 30 minutes", context("contact-remind"))
        awaitMain { vm.history.value.any { it.family == "reminder" } }

        // The last entry is the reminder card: its text is the action, and its JSON payload
        // carries the status and remindAtMillis.
        val card = vm.history.value.last()
        assertEquals("call Ana", card.text)
        val payload = JSONObject(card.payloadJson!!)
        assertEquals("scheduled", payload.getString("status"))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // taking the alarm leaves the alarm manager empty, as after a reboot
        val at = alarms.nextScheduledAlarm!!.triggerAtMs
        // The alarm is set for exactly the stored reminder time.
        assertEquals(payload.getLong("remindAtMillis"), at)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        off { scheduler.rescheduleAll() } // as BootReceiver does, off the main thread
        // rescheduleAll rebuilds the alarm from the reminder store at the same time.
        assertEquals(at, alarms.nextScheduledAlarm!!.triggerAtMs)

        vm.cancelReminder(card.id)
        // Canceling rewrites the card's payload status and removes the reminder from the scheduled
        // list.
        awaitMain { JSONObject(vm.history.value.last().payloadJson!!).getString("status") == "canceled" }
        assertTrue(off { reminders.scheduled() }.isEmpty())
    }

    /**
     * Runs block on a new thread and waits with join, which makes its result visible to the
     * caller.
     */
    private fun <T> off(block: () -> T): T {
        var out: T? = null
        Thread { out = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return out as T
    }
}
