/*
 * Drives AcquireNumberActivity for a signed-in user with StandInServer running. The screen starts
 * with an empty list, and a click on its switch acquires a number. The test then compares the
 * single number StandInServer holds under the user's key with the listed row and with the
 * preferences that mark it as the number in use. Each step waits through awaitMain because the
 * loads finish after the call that starts them has returned.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.R
import com.zenrilor.awaitMain
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.CASwitch
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AcquireNumberActivityTest {

    /** Switching second numbers on acquires a number on the server, lists it and makes it the one in use. */
    @Test
    fun aNumberAcquiredOnTheScreenIsListedAndInUse() {
        StandInServer.start()
        signIn("user-numbers-screen")
        // A plain Activity is built only to serve as the context of the explicit Intent that opens
        // the screen.
        val settings = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = Robolectric.buildActivity(AcquireNumberActivity::class.java,
            Intent(settings, AcquireNumberActivity::class.java)).setup().get() // as SettingsFragment opens it
        val list = screen.findViewById<RecyclerView>(R.id.number_list)
        val switch = screen.findViewById<CASwitch>(R.id.checkbox)
        // The click below is made only after the switch is enabled, so it cannot run before the
        // screen is ready to take it.
        awaitMain { switch.isEnabled }
        assertEquals(0, list.adapter!!.itemCount)

        switch.performClick()
        // Both counts are awaited because the adapter's count changes before the RecyclerView has
        // laid out a child, and getChildAt(0) below needs that child.
        awaitMain { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        val number = StandInServer.get("twilio.numbers.user-numbers-screen").single()
        assertEquals(number, list.getChildAt(0).findViewById<TextView>(R.id.second_number).text.toString())
        assertEquals(number, CAPreferences.getString(CAPreference.MY_SECOND_PHONE_NUMBER))
        assertTrue(CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED))
    }
}
