/*
 * Shows a tabbed profile screen for the user and, when opened for a thread with a known contact,
 * for that contact as well. Callers open it through startForSelf or startForThread, and onCreate
 * reads the extras those functions set. onCreate attaches a controller to each tab's content view,
 * builds an ordered list of tab chips and a map from tab key to content view, then picks the first
 * tab. selectTab uses those keys to restyle every chip and to show only the selected content view.
 */
package com.zenrilor.messaging.ui.profile

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.autopilot.AutopilotHelper
import com.zenrilor.messaging.autopilot.ProfileFactsController
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.autopilot.PrivacyLayerController
import com.zenrilor.messaging.ui.autopilot.PrivacyLayerViewModel
import com.zenrilor.messaging.ui.views.CATextView

// Hub activity hosting the "About Me", "About Contact" (when launched from a thread
// with a known contact), and "Privacy" tabs.
class ProfileHubActivity : Hilt_ProfileHubActivity() {

    /**
     * The home item closes the activity; every other item is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_hub)
        showBackButton(true)
        setTitleCentered()

        val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
        // With no hashed user id the screen has nothing to load, so it closes; the return stops
        // the rest of onCreate from running after finish().
        if (hashedUserId.isNullOrEmpty()) {
            finish()
            return
        }

        // Defaults to -1 when the extra is absent, as with startForSelf, so the contact lookup is
        // skipped.
        val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
        val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME)
        val contactHash = if (threadId > 0L)
            AutopilotHelper.contactHashForThread(this, threadId) else null
        // Both conditions must hold; for example, thread 42 with no contact hash still hides the
        // contact tab.
        val showContactTab = threadId > 0L && !contactHash.isNullOrEmpty()

        title = if (showContactTab && !contactName.isNullOrBlank()) contactName
        else getString(R.string.profile_hub_title)

        findViewById<View>(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor())

        // The keys "own" and "contact" give two separate ProfileFactsViewModel instances; without
        // keys both tabs would share one.
        val viewModelProvider = ViewModelProvider(this)

        val ownTab = findViewById<View>(R.id.hub_content_about_me)
        ProfileFactsController(
            this, ownTab,
            viewModelProvider["own", ProfileFactsViewModel::class.java],
            this, hashedUserId, ""
        )

        // Looked up even when hidden so the contents map can still set it to GONE in selectTab.
        val contactTab = findViewById<View>(R.id.hub_content_about_contact)
        if (showContactTab) {
            ProfileFactsController(
                this, contactTab,
                viewModelProvider["contact", ProfileFactsViewModel::class.java],
                this, hashedUserId, contactHash!!
            )
        }

        // Privacy tab is always present.
        PrivacyLayerController(
            this, findViewById(R.id.hub_content_privacy),
            viewModelProvider[PrivacyLayerViewModel::class.java],
            if (showContactTab) contactHash else null,
            contactName
        )

        val tabOwn = findViewById<CATextView>(R.id.hub_tab_about_me)
        val tabContact = findViewById<CATextView>(R.id.hub_tab_about_contact)
        val tabPrivacy = findViewById<CATextView>(R.id.hub_tab_privacy)
        tabContact.visibility = if (showContactTab) View.VISIBLE else View.GONE

        // A tab key is valid only if it is in this list, so "about_contact" is not a valid choice
        // when the contact tab is hidden.
        val tabs = mutableListOf<Pair<String, CATextView>>()
        tabs.add("about_me" to tabOwn)
        if (showContactTab) tabs.add("about_contact" to tabContact)
        tabs.add("privacy" to tabPrivacy)

        // Always holds all three content views, so a hidden contact view is set to GONE on every
        // selection.
        val contents = mapOf(
            "about_me" to ownTab,
            "about_contact" to contactTab,
            "privacy" to findViewById<View>(R.id.hub_content_privacy)
        )

        tabs.forEach { (tabKey, tab) -> tab.setOnClickListener { selectTab(tabs, contents, tabKey) } }

        // An absent or unlisted key falls back to the contact tab when it is shown, else to
        // about_me; for example, startForSelf with "about_contact" opens about_me.
        val initial = intent.getStringExtra(EXTRA_INITIAL_TAB)
        if (initial != null && tabs.any { it.first == initial }) {
            selectTab(tabs, contents, initial)
        } else {
            selectTab(tabs, contents, if (showContactTab) "about_contact" else "about_me")
        }
    }

    /**
     * Restyles every chip and sets every content view's visibility on each call, so no earlier
     * selection is left showing.
     */
    private fun selectTab(
        tabs: List<Pair<String, CATextView>>,
        contents: Map<String, View?>,
        selected: String
    ) {
        val primaryColor = ThemeManager.getColor()
        for ((key, tab) in tabs) {
            val isSelected = key == selected
            tab.setBackgroundResource(
                if (isSelected) R.drawable.bg_chip_selected else android.R.color.transparent
            )
            if (isSelected) {
                // mutate() keeps the tint from changing other drawables that share this resource's
                // state.
                val drawable = tab.background.mutate()
                // Any other drawable type keeps the resource's own color.
                if (drawable is GradientDrawable) {
                    drawable.setColor(primaryColor)
                }
            }
            tab.setTextColor(
                if (isSelected) ThemeManager.getTextOnColorPrimary()
                else ThemeManager.getTextOnBackgroundPrimary()
            )
        }
        contents.forEach { (key, view) ->
            view?.visibility = if (key == selected) View.VISIBLE else View.GONE
        }
    }

    companion object {
        private const val EXTRA_THREAD_ID = "extra_thread_id"
        private const val EXTRA_CONTACT_NAME = "extra_contact_name"
        private const val EXTRA_INITIAL_TAB = "extra_initial_tab" // "about_me" / "about_contact" / "privacy"

        /**
         * These annotations let Java callers call it as a static method and leave out initialTab.
         */
        @JvmStatic
        @JvmOverloads
        fun startForSelf(context: Context, initialTab: String? = null) {
            context.startActivity(Intent(context, ProfileHubActivity::class.java)
                .putExtra(EXTRA_INITIAL_TAB, initialTab))
        }

        @JvmStatic
        @JvmOverloads
        fun startForThread(
            context: Context, threadId: Long, contactName: String?,
            initialTab: String? = null
        ) {
            // Both contactName and initialTab may be null; onCreate then uses the default title
            // and the default tab.
            context.startActivity(Intent(context, ProfileHubActivity::class.java)
                .putExtra(EXTRA_THREAD_ID, threadId)
                .putExtra(EXTRA_CONTACT_NAME, contactName)
                .putExtra(EXTRA_INITIAL_TAB, initialTab))
        }
    }
}
