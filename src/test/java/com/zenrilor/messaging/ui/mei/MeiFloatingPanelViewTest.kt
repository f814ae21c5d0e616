/*
 * Builds the Mei panel outside any thread screen and drives it by hand. A view model is wired from
 * a command data source through a repository and a use case, together with the command DAO and a
 * reminder scheduler. The inflated MeiFloatingPanelView is bound to an Actions object that
 * forwards each panel event to that view model. A MainScope coroutine copies every history value
 * into the panel, so the order of steps is: bind the actions, start collecting, bind the view
 * model to a contact, then expand. The test fills the input from a topic guide, sends it, waits
 * for the answered card and takes its draft, then minimizes and closes the panel.
 */
package com.zenrilor.messaging.ui.mei

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.awaitMain
import com.zenrilor.signIn
import com.zenrilor.data.Configuration
import com.zenrilor.data.datasource.meicommand.MeiCommandDataSource
import com.zenrilor.data.repositories.MeiCommandRepositoryImpl
import com.zenrilor.domain.models.smartcompose.MASmartComposeMessage
import com.zenrilor.domain.usecases.meicommand.SendMeiCommandUseCase
import com.zenrilor.messaging.di.MeiCommandDbModule
import com.zenrilor.messaging.di.MeiReminderDbModule
import com.zenrilor.messaging.ui.mei.reminder.MeiReminderScheduler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MeiFloatingPanelViewTest {

    /** A command typed in the panel goes through the view model to the stand-in; its draft shows as a card. */
    @Test
    fun aDraftAskedInThePanelShowsAsACardThatGoesToTheChat() {
        StandInServer.start()
        signIn("user-p")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = activity.application
        // The data source, repository and use case are built directly; the DAO and the scheduler
        // use the activity's application.
        val vm = MeiPanelViewModel(
            SendMeiCommandUseCase(MeiCommandRepositoryImpl(
                MeiCommandDataSource(Configuration.url("https://botsettings.example/mei/command"), "key", { "" }))),
            MeiCommandDbModule().let { it.providesMeiCommandDao(it.providesMeiCommandDatabase(app)) },
            MeiReminderScheduler(app, MeiReminderDbModule().let { it.providesMeiReminderDao(it.providesMeiReminderDatabase(app)) }),
            app,
        )
        // Arguments in order: user hash, contact hash, contact name, no local time, thread id 11,
        // a provider returning one user message, and a calendar provider returning null. The
        // message provider is what the answer quotes.
        val request = MeiPanelViewModel.RequestContext("user-p", "contact-panel", "Ana", null, 11,
            { listOf(MASmartComposeMessage(role = "user", content = "Are you free on Friday?")) }, { null })
        val shell = FrameLayout(activity)
        activity.setContentView(shell)
        // Inflated with the shell as parent but not attached, so it gets layout params from the
        // FrameLayout, and then added explicitly.
        val panel = LayoutInflater.from(activity).inflate(R.layout.mei_floating_panel, shell, false) as MeiFloatingPanelView
        shell.addView(panel)
        val used = mutableListOf<String>()
        // Each panel callback forwards to the view model with the same request. Drafts taken from
        // a card are recorded in used, and a tapped topic refills the input with its guide.
        panel.bind(object : MeiFloatingPanelView.Actions {
            override fun onSendFromPanel(text: String) = vm.send(text, request)
            override fun onUseDraft(entryId: Long, draft: String) { used += draft }
            override fun onStateChanged(state: MeiPanelSessionState.State) {}
            override fun onFamilyTapped(guide: String) = panel.prefillInput(guide, true)
            override fun onRetry(entryId: Long) = vm.retry(entryId, request)
            override fun onCancelReminder(entryId: Long) = vm.cancelReminder(entryId)
            override fun onConfirmCalendar(entryId: Long) = vm.confirmCalendarCreate(entryId)
            override fun onViewCalendarEvent(startIso: String) {}
            override fun onConfirmCalendarManage(entryId: Long) = vm.confirmCalendarManage(entryId)
        })
        val scope = MainScope()
        // Every history emission is pushed into the panel; the collection keeps running until
        // scope.cancel at the end.
        scope.launch { vm.history.collect { panel.setHistory(it) } }
        // Binds the view model to the same contact hash the request carries, so the history shown
        // belongs to this contact.
        vm.bind("contact-panel")
        panel.expand()

        // a topic fills the input with its guide; the send button hands the text on
        panel.findViewById<View>(R.id.empty_family_draft).performClick()
        val input = panel.findViewById<EditText>(R.id.panel_input)
        assertEquals(activity.getString(R.string.mei_cmd_write_guide), input.text.toString())
        input.append("yes, Friday works")
        panel.findViewById<View>(R.id.panel_send).performClick()
        // Sending clears the input at once, before any answer arrives.
        assertEquals("", input.text.toString())

        val history = panel.findViewById<RecyclerView>(R.id.panel_history)
        // the list diffs off the main thread: wait for the answered card itself, not only two rows
        awaitMain { history.childCount == 2 && history.getChildAt(1).findViewById<View>(R.id.card_body) != null && history.isLaidOut }
        // A fixed 600 by 1200 pass sizes and places the rows before the card's text is read.
        history.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        history.layout(0, 0, 600, 1200)
        val card = history.getChildAt(1)
        // The answer quotes the provider's last message and repeats the typed request in
        // parentheses.
        val draft = "About \"Are you free on Friday?\": sounds good to me. (a reply that says yes, Friday works)"
        assertEquals(draft, card.findViewById<TextView>(R.id.card_body).text.toString())
        // Once a history is present the empty-state topic list is hidden, and the send button is
        // enabled again after the answer.
        assertEquals(View.GONE, panel.findViewById<View>(R.id.panel_empty_scroll).visibility)
        assertTrue(panel.findViewById<View>(R.id.panel_send).isEnabled)
        // The card's action hands its draft to onUseDraft exactly once.
        card.findViewById<View>(R.id.card_action).performClick()
        assertEquals(listOf(draft), used)

        panel.minimize()
        // Minimizing changes the panel's state; closing it afterwards hides it.
        assertEquals(MeiPanelSessionState.State.MINIMIZED, panel.state)
        panel.close()
        assertFalse(panel.isShown)
        // Cancels the collecting coroutine so it does not outlive the test.
        scope.cancel()
    }
}
