/*
 * Drives PrivacyLayerController over the view_privacy_layer layout, once for the global rules with
 * a null contact and then for one contact, saving through a hand-built repository. Blocking
 * addresses globally saves under the user's key with an empty contact part and turns off
 * AUTOPILOT_PRIVACY_ADDRESSES. The contact view then shows the rule as blocked text with no save
 * button. Once customized, the contact's own choice is saved with use_global false and leaves the
 * global preference unchanged. It also comes back when the contact is opened again.
 */
package com.zenrilor.messaging.ui.autopilot

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrilor.R
import com.zenrilor.api.apis.AutopilotAPI
import com.zenrilor.awaitMain
import com.zenrilor.data.datasource.autopilot.AutopilotDataSource
import com.zenrilor.data.repositories.AutopilotRepositoryImpl
import com.zenrilor.domain.usecases.autopilot.GetPrivacyLayerUseCase
import com.zenrilor.domain.usecases.autopilot.SavePrivacyLayerUseCase
import com.zenrilor.manualRetrofit
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.views.CASwitch
import com.zenrilor.signIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PrivacyLayerControllerTest {

    /** The global rules saved on the privacy tab reach a contact, who follows them until customized. */
    @Test
    fun globalRulesReachAContactUntilTheContactIsCustomized() {
        signIn("user-pl")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val repository = AutopilotRepositoryImpl(AutopilotDataSource(manualRetrofit().create(AutopilotAPI::class.java)))
        // Each call inflates a fresh layout and binds a new controller and view model to it, so
        // reopening a contact starts from what was saved and not from old view state.
        fun controller(contact: String?): View {
            val root = LayoutInflater.from(activity).inflate(R.layout.view_privacy_layer, null)
            PrivacyLayerController(activity, root,
                PrivacyLayerViewModel(SavePrivacyLayerUseCase(repository), GetPrivacyLayerUseCase(repository)), contact, "Ana")
            return root
        }
        // rows: personal dates, calendar, addresses, ...
        fun addresses(root: View) = root.findViewById<LinearLayout>(R.id.privacy_rows).getChildAt(2) as ViewGroup

        val global = controller(null)
        // addresses may be shared by default; the user blocks them for everyone
        (addresses(global).getChildAt(1) as CASwitch).performClick()
        global.findViewById<View>(R.id.privacy_save_btn).performClick()
        // The global save's key ends in the user id and a dot, because its contact part is empty.
        awaitMain { StandInServer.get("autopilot.privacy.user-pl.").isNotEmpty() }
        assertFalse(CAPreferences.getBoolean(CAPreference.AUTOPILOT_PRIVACY_ADDRESSES))

        val contact = controller("contact-pl")
        awaitMain { (addresses(contact).getChildAt(1) as TextView).text == activity.getString(R.string.privacy_value_blocked) }
        assertEquals(View.GONE, contact.findViewById<View>(R.id.privacy_save_btn).visibility)

        contact.findViewById<View>(R.id.privacy_customize_btn).performClick()
        val toggle = addresses(contact).getChildAt(1) as CASwitch
        // Customizing starts the switch from the global rule, which now blocks addresses.
        assertFalse(toggle.isChecked)
        toggle.performClick()
        contact.findViewById<View>(R.id.privacy_save_btn).performClick()
        awaitMain { StandInServer.get("autopilot.privacy.user-pl.contact-pl").isNotEmpty() }
        val saved = JSONObject(StandInServer.get("autopilot.privacy.user-pl.contact-pl").last())
        assertTrue(saved.getBoolean("addresses"))
        assertFalse(saved.getBoolean("use_global"))
        // the global rule stays as it was
        assertFalse(CAPreferences.getBoolean(CAPreference.AUTOPILOT_PRIVACY_ADDRESSES))
        // opened again, the contact shows its own rules, not the global ones
        val again = controller("contact-pl")
        // The as? cast lets the wait keep polling while child 1 is not yet a CASwitch.
        awaitMain { (addresses(again).getChildAt(1) as? CASwitch)?.isChecked == true }
    }
}
