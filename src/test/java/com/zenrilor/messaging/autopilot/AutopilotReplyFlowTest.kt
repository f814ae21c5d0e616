/*
 * Runs the autopilot path end to end. replyFor signs a user in and turns autopilot on for a
 * thread. It pushes a type 93 message through CFirebaseMessagingService and waits until
 * StandInServer records a reply for the contact's hash. It then pushes that reply back as type 94
 * with a mode. The tests hand the intent saved in the resulting PendingIntent, from a notification
 * action or an alarm, straight to the matching receiver and read the sent SMS back from the phone
 * store.
 */
package com.zenrilor.messaging.autopilot

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import com.google.firebase.messaging.FirebaseMessagingService
import com.zenrilor.awaitMain
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ConversationPrefsHelper
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService
import com.zenrilor.signIn
import com.zenrilor.phoneWithPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** A message from a contact on autopilot asks the server for a reply, which the user approves or which goes out later. */
@RunWith(RobolectricTestRunner::class)
class AutopilotReplyFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val number = "+15550103040"
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun push(vararg data: Pair<String, String>) {
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE)
        data.forEach { intent.putExtra(it.first, it.second) }
        // handleIntent is called on the created service directly, so the push's extras reach the
        // app's message handling on the test thread.
        Robolectric.buildService(CFirebaseMessagingService::class.java, intent).create().get().handleIntent(intent)
    }

    /** Ana writes; the server's reply comes back as a push and the user approves it from the notification. */
    private fun replyFor(message: String, mode: String): Long {
        StandInServer.start()
        phoneWithPermissions()
        signIn("user-autopilot-flow")
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true)
        val threadId = Telephony.Threads.getOrCreateThreadId(app, number)
        ConversationPrefsHelper(app, threadId).putBoolean("autopilot_enabled", true)

        val contact = AutopilotHelper.contactHashForNumber(number)!!
        val earlier = StandInServer.get("autopilot.reply.$contact").size // the store outlives each test
        push("type" to "93", "senderNumber" to number, "targetNumber" to "+15550100000", "message_body" to message)
        // Waiting for the count to exceed the earlier count keeps replies from earlier tests from
        // being taken; last() is then the newest one.
        awaitMain { StandInServer.get("autopilot.reply.$contact").size > earlier }
        push("type" to "94", "autopilot_reply" to StandInServer.get("autopilot.reply.$contact").last(),
            "autopilot_mode" to mode, "sender_number" to contact)
        return threadId
    }

    /** The reply stored in the thread as it goes out. */
    private fun sent(): String {
        var body: String? = null
        awaitMain {
            // type 1 is the inbox in the Telephony provider, so this reads only outgoing rows, and
            // moveToLast takes the last of them in provider order.
            app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("body"), "type != 1", null, null)!!
                .use { if (it.moveToLast()) body = it.getString(0) }
            body != null
        }
        return body!!
    }

    @Test
    fun anAskFirstReplyIsSentWhenTheUserApprovesIt() {
        val threadId = replyFor("Can we meet at the cafe?", "ask_first")
        val reply = "About \"Can we meet at the cafe?\": sounds good to me."
        // The notification id is the thread id plus 9400, so thread 1 gives 9401.
        val id = threadId.toInt() + 9400
        val shown = notifications.getNotification(id)
        assertEquals(reply, shown.extras.getString("android.text"))

        // The first action's saved intent is delivered straight to the approve receiver, in place
        // of tapping the action.
        AutopilotApproveReceiver().onReceive(app, shadowOf(shown.actions[0].actionIntent).savedIntent)
        assertEquals(reply, sent())
        // Approving the reply also removes its notification.
        assertNull(notifications.getNotification(id))
    }

    @Test
    fun aScheduledReplyGoesOutWhenItsAlarmFires() {
        replyFor("Thanks for the book", "scheduled")
        // nextScheduledAlarm is the earliest pending alarm, and !! fails the test if none was set;
        // its saved intent is delivered as though the alarm had fired.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        AutopilotScheduledReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        assertEquals("About \"Thanks for the book\": sounds good to me.", sent())
    }
}
