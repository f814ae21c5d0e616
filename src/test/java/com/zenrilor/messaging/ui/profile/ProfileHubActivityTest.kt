/*
 * Launches ProfileHubActivity for the signed-in user with privacy as the first tab shown, switches
 * to the about-me tab, adds a fact through that tab's input and waits for the list to show it.
 */
package com.zenrilor.messaging.ui.profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrilor.R
import com.zenrilor.awaitMain
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProfileHubActivityTest {
    /** Opened from the settings on its privacy tab; a fact added about me comes back from the server. */
    @Test
    fun aFactAddedAboutMeIsShownAsTheServerKeepsIt() {
        StandInServer.start()
        signIn("user-facts-hub")
        // A bare Activity serves as the caller. Its shadow keeps the intent that startForSelf
        // starts, and the hub is then built from that intent.
        val settings = Robolectric.buildActivity(Activity::class.java).setup().get()
        ProfileHubActivity.startForSelf(settings, "privacy") // as SettingsFragment opens it
        val hub = Robolectric.buildActivity(ProfileHubActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.hub_content_privacy).visibility)
        // Opened for the user's own profile, the hub hides the about-contact tab.
        assertEquals(View.GONE, hub.findViewById<View>(R.id.hub_tab_about_contact).visibility)

        hub.findViewById<View>(R.id.hub_tab_about_me).performClick()
        val tab = hub.findViewById<View>(R.id.hub_content_about_me)
        assertEquals(View.VISIBLE, tab.visibility)
        tab.findViewById<EditText>(R.id.facts_input).setText("I am vegetarian")
        tab.findViewById<View>(R.id.facts_add).performClick()
        val list = tab.findViewById<LinearLayout>(R.id.facts_list)
        awaitMain { list.childCount == 1 }
        // Each row of facts_list is a LinearLayout whose first child is the TextView holding the
        // fact's text.
        assertEquals("I am vegetarian", ((list.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString())
        assertEquals(View.GONE, tab.findViewById<View>(R.id.facts_empty).visibility)
    }
}
