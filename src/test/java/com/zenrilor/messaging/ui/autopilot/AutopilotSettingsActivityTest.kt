/*
 * Tests AutopilotSettingsActivity opened for one thread through the extra_thread_id extra. Skill
 * switches refuse to turn on while autopilot is off, and a save writes the choices to that
 * thread's ConversationPrefsHelper before the screen finishes. The second test stores a question
 * and answer through the screen's view model and checks that the FAQ sheet lists it after a
 * refresh. It also checks that the sheet's specialty field is saved for the thread and shown on
 * the screen. The views helper flattens a view tree so that texts and fields can be found without
 * ids.
 */
package com.zenrilor.messaging.ui.autopilot

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrilor.awaitMain
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AutopilotSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every screen opened here uses this thread id, and the prefs are read back under the same id.
     */
    private val threadId = 42L

    private fun open(): AutopilotSettingsActivity = Robolectric.buildActivity(
        AutopilotSettingsActivity::class.java,
        Intent(app, AutopilotSettingsActivity::class.java).putExtra("extra_thread_id", threadId),
    ).setup().get()

    /**
     * Collects the text of every TextView under v, in the depth-first order that views returns.
     */
    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun skillsTurnOnOnlyWhileAutopilotIsOnAndSaveKeepsThemForTheThread() {
        signIn("user-autopilot-screen")
        val screen = open()
        screen.skillSwitchFaq.performClick() // refused while autopilot is off
        assertFalse(screen.skillSwitchFaq.isChecked)
        // The status card stays hidden while no skill is on.
        assertEquals(View.GONE, screen.statusCard.visibility)

        screen.enabledSwitch.performClick()
        screen.skillSwitchFaq.performClick()
        assertEquals(View.VISIBLE, screen.statusCard.visibility)
        screen.saveButton.performClick()

        val prefs = ConversationPrefsHelper(app, threadId)
        assertTrue(prefs.getBoolean("autopilot_enabled", false))
        assertEquals("faq", prefs.getString("autopilot_caps", ""))
        assertEquals("answer_faqs", prefs.getString("autopilot_goal", ""))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theFaqSheetListsTheAnswersStoredOnTheServerAndSavesTheSpecialty() {
        signIn("user-autopilot-faq")
        StandInServer.start()
        val screen = open()
        screen.enabledSwitch.performClick()
        screen.skillRowFaq.performClick()
        awaitMain { screen.supportFragmentManager.findFragmentByTag("autopilot_sheet")?.view != null }
        val sheet = screen.supportFragmentManager.findFragmentByTag("autopilot_sheet") as AutopilotSheetFragment

        var saved: Boolean? = null
        // Asking the screen's own store reuses the view model kept for this activity and class
        // instead of building a new one.
        androidx.lifecycle.ViewModelProvider(screen)[AutopilotSettingsViewModel::class.java]
            .saveFaqQa("Are you open on Sunday?", "No, Monday to Saturday.", null) { saved = it }
        awaitMain { saved != null }
        sheet.refreshFaqKnowledge()
        awaitMain { texts(sheet.requireView()).any { it.startsWith("Are you open on Sunday?") } }

        views(sheet.requireView()).filterIsInstance<android.widget.EditText>().first().setText("Bike repairs")
        views(sheet.requireView()).filterIsInstance<TextView>()
            .first { it.text.toString() == app.getString(com.zenrilor.R.string.autopilot_save) }.performClick()
        assertEquals("Bike repairs", ConversationPrefsHelper(app, threadId).getString("autopilot_faq_specialty", ""))
        assertEquals("Bike repairs", screen.skillSummaryFaq.text.toString())
    }

    /**
     * Lists v first, then the subtree of each child in child order when v is a ViewGroup; a leaf
     * yields only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
