/*
 * Opens a real thread screen and drives its AI features through views, the main looper and
 * StandInServer logs. It covers a Mei draft card and its rewrite, ghost text accepted or dismissed
 * by swipes, a Mei alert answered to the server, an autopilot config queued while signed out and
 * sent later, and a second number obtained and used for sending. Messages are stored through
 * DataSource into the fragment's conversation, and state changes are awaited rather than assumed.
 * Each test checks the server side by reading what StandInServer recorded under a key built from
 * the user id, contact or number.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.MessagingApp
import com.zenrilor.awaitMain
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.smartcompose.SmartComposeHelper
import com.zenrilor.messaging.ui.autopilot.AutopilotSettingsActivity
import com.zenrilor.openThread
import com.zenrilor.signIn
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.time.Duration

/** The AI features in an opened thread: drafts and rewrites, ghost text, Mei alert cards, autopilot config sync, second numbers. */
@RunWith(RobolectricTestRunner::class)
class ThreadAiFeaturesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The cast holds only while the activity hosts a MessageListFragment, and every helper below
     * reaches the conversation through it.
     */
    private fun fragmentOf(screen: MessageListActivity) = screen.fragment as MessageListFragment

    /** A message from the contact stored in the thread on screen. */
    private fun receive(screen: MessageListActivity, text: String) = DataSource.insertMessage(app, Message().apply {
        // Stamped with the current time, so each stored message is the newest in the thread.
        type = Message.TYPE_RECEIVED; data = text; timestamp = System.currentTimeMillis(); mimeType = "text/plain"
    }, fragmentOf(screen).conversationId)

    /** The Mei button asks the server for a draft of the reply, shown as a card; "use" puts it into the composer; a long press rewrites what is typed. */
    @Test
    fun aDraftGoesIntoTheComposerAndARewriteReplacesItsText() {
        val screen = openThread("user-draft-thread", "+15550170001")
        receive(screen, "Dinner at eight?")
        val rows = screen.findViewById<RecyclerView>(R.id.conversation)
        val input = screen.findViewById<EditText>(R.id.messageEditText)
        // Only rows the RecyclerView has laid out as children are searched, so the card is found
        // only once it is attached; null means there is no card yet.
        fun card() = (0 until rows.childCount).map { rows.getChildViewHolder(rows.getChildAt(it)) }
            .filterIsInstance<SmartReplyMessageListViewHolder>().firstOrNull()?.itemView
        fun cardText() = card()?.findViewById<TextView>(R.id.smart_reply_text)?.text?.toString()

        screen.findViewById<View>(R.id.rewrite_draft).performClick()
        awaitMain { cardText() != null }
        val draft = cardText()!!
        // The draft must quote the contact's last message, which shows it was built from this
        // thread.
        assertTrue(draft, draft.contains("Dinner at eight?"))
        card()!!.findViewById<View>(R.id.smart_reply_use).performClick()
        assertEquals(draft, input.text.toString())
        awaitMain { !MessageListFragment.isLoadingMessages } // the use reloads the thread without the card

        // The long press sends the composer text, now the first draft, for a rewrite, and the new
        // card must contain that text behind the rewrite prompt.
        screen.findViewById<View>(R.id.rewrite_draft).performLongClick()
        awaitMain { cardText()?.contains("Rewrite and improve this message: $draft") == true }
        val rewritten = cardText()!!
        card()!!.findViewById<View>(R.id.smart_reply_use).performClick()
        // Using the second card replaces the composer text rather than adding to it.
        assertEquals(rewritten, input.text.toString())
    }

    /** A message coming into the open thread brings ghost text from the server; a swipe left dismisses it, a swipe right puts it into the composer. */
    @Test
    fun ghostTextIsDismissedBySwipingLeftAndAcceptedBySwipingRight() {
        val screen = openThread("user-compose-thread", "+15550170002")
        val thread = fragmentOf(screen).conversationId
        SmartComposeHelper.invalidateEnabledCache(thread) // the AI features were switched on after an earlier screen read them
        val ghost = screen.findViewById<TextView>(R.id.smart_compose_ghost)
        val input = screen.findViewById<EditText>(R.id.messageEditText)
        fun incoming(text: String) {
            receive(screen, text)
            EventBus.getDefault().postSticky(UpdateMessageListEvent(thread, text, 0)) // as the receiving side tells the open thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // a burst of messages settles
            // Each call also waits until the ghost shows text containing the message just
            // received, so the next step works on that suggestion.
            awaitMain { ghost.visibility == View.VISIBLE && ghost.text.contains(text) }
        }
        fun swipe(dx: Float) {
            val t = SystemClock.uptimeMillis()
            // A swipe is three events 10 ms apart on one row: down at x 200, a move halfway, and
            // up at 200 plus dx. With dx of -150 that is 200, 125 and 50, a swipe to the left.
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_UP to dx).forEachIndexed { i, (action, x) ->
                ghost.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, 200f + x, 10f, 0))
            }
            // Lets the work posted after the gesture run before the view is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }

        incoming("Are you free on Friday?")
        swipe(-150f)
        // Swiping left dismisses: the ghost hides and the composer stays empty.
        assertEquals(View.GONE, ghost.visibility)
        assertEquals("", input.text.toString())
        assertNull(SmartComposeHelper.getCachedSuggestion(app, thread)) // not offered again

        incoming("Or Saturday?")
        // Read and trimmed before the swipe, because accepting hides the ghost; the composer must
        // then hold exactly this trimmed text.
        val suggestion = ghost.text.toString().trim()
        swipe(150f)
        assertEquals(View.GONE, ghost.visibility)
        assertEquals(suggestion, input.text.toString())
    }

    /** The thread's Mei alert shows as a card over the messages; the answer tapped goes to the server and the card goes. */
    @Test
    fun theThreadsMeiAlertIsAnsweredToTheServer() {
        val number = "+15550170003"
        signIn("user-alerts-thread")
        CAPreferences.setBoolean(CAPreference.MEI_DATA_LOGGED_IN, true)
        CAPreferences.setBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE, true)
        // The alert's contact_number is the number in national form for the device's country, and
        // the alert is stored before the thread is opened.
        val contact = CrushhUtils.formatNumberToNational(number, MessagingApp.getApplication().deviceCountryCode)
        UploadUtil.insertMeiMessagesInDB(app, "", JSONArray().put(JSONObject().put("mei_message_id", 170003)
            .put("mei_message_text", "Ana writes first most days. Do you like that?").put("status", "display_now")
            .put("contact_number", contact).put("response_options", "YES_NO"))) // as the alerts come from the server
        val screen = openThread("user-alerts-thread", number)
        // The alert text must show before its answer buttons are looked for.
        awaitMain { screen.findViewById<TextView>(R.id.tv_alert)?.text?.toString() == "Ana writes first most days. Do you like that?" }
        val options = screen.findViewById<ViewGroup>(R.id.response_option_layout)
        // a card with room: the text and the answers inside it
        awaitMain { screen.findViewById<View>(R.id.rootBackground).height > 0 && options.height > 0 }
        (0 until options.childCount).map { options.getChildAt(it) as TextView }
            .single { it.text.toString() == app.getString(R.string.yes) }.performClick()

        awaitMain { StandInServer.get("mei.alert.responses").any { it.contains("mei_message_id=170003") } }
        val answer = StandInServer.get("mei.alert.responses").last { it.contains("mei_message_id=170003") }
        // The recorded form must carry the message id, a true boolean answer, response_status=2
        // and the signed-in user id.
        assertTrue(answer, answer.contains("response_boolean=True") && answer.contains("response_status=2") && answer.contains("user_id=user-alerts-thread"))
        awaitMain { screen.findViewById<View>(R.id.alert_layout).visibility == View.GONE }
    }

    /** An autopilot config saved from the thread while signed out waits in the queue and reaches the server once the thread opens signed in. */
    @Test
    fun anAutopilotConfigTheServerMissedIsSentWhenTheThreadOpensAgain() {
        val number = "+15550170004"
        val first = openThread("", number) // no user id and key yet
        first.findViewById<View>(R.id.autopilot_button).performClick()
        // The settings screen is built from the intent the autopilot button started, so it runs
        // with the extras the thread passed.
        val settings = Robolectric.buildActivity(AutopilotSettingsActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        settings.enabledSwitch.performClick()
        settings.saveButton.performClick()
        // The pending queue is a SharedPreferences file with one entry per contact. After the save
        // it must hold exactly one entry, whose key is the contact used below.
        val queue = app.getSharedPreferences("autopilot_pending_config", Context.MODE_PRIVATE)
        awaitMain { queue.all.size == 1 }
        val contact = queue.all.keys.single()

        // Opening the same number again while signed in drains the queue. The server must then
        // hold exactly one config under the user id and that contact key, with enabled set to
        // true.
        openThread("user-autopilot-thread", number)
        awaitMain { queue.all.isEmpty() }
        val sent = StandInServer.get("autopilot.config.user-autopilot-thread.$contact").single()
        assertTrue(sent, sent.contains("\"enabled\":true"))
    }

    /** In a thread, the SIM button gets the user a second number from the server and switches to it; the next message goes out through it. */
    @Test
    fun aSecondNumberGotInTheThreadSendsItsMessages() {
        val screen = openThread("user-numbers-thread", "+15550170006")
        // The dialog shown before the click is kept so the wait ends only for a new dialog that is
        // showing.
        val before = ShadowDialog.getLatestDialog()
        screen.findViewById<View>(R.id.sub_view).performClick()
        awaitMain { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        // Flattens the view tree depth first, the view itself first, so the button can be found by
        // its text anywhere in the dialog.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text.toString().equals("Enable", ignoreCase = true) && it.hasOnClickListeners() }.performClick()
        val type = screen.findViewById<View>(R.id.message_container).findViewById<TextView>(R.id.message_type)
        // Waits up to 15000 ms, because the label changes only after the server hands out a number
        // and the thread switches to it.
        awaitMain(15_000) { type.text.toString() == app.getString(R.string.message_type_second_number) }
        // Exactly one number must have been issued for this user, and it must be the one saved as
        // MY_SECOND_PHONE_NUMBER.
        val second = StandInServer.get("twilio.numbers.user-numbers-thread").single()
        assertEquals(second, CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER))

        screen.findViewById<EditText>(R.id.messageEditText).setText("Sent from my other number")
        screen.findViewById<View>(R.id.sendButton).performClick()
        awaitMain { StandInServer.get("twilio.sent.$second").isNotEmpty() }
        // The server records each send as recipient and text joined by a bar, under the key for
        // the second number, so one entry shows the message went out through it.
        assertEquals("+15550170006|Sent from my other number", StandInServer.get("twilio.sent.$second").single())
    }
}
