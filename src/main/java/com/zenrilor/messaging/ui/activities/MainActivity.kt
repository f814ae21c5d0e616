/*
 * onCreate registers this activity as the app's main activity and reuses or creates the
 * SlidingTabsFragment. It then sends a first launch to WelcomeActivity or asks for the default SMS
 * role, and starts the token check and a full contact sync. The role request comes back through
 * onActivityResult, which starts DatabaseSync once the app holds the role and rebuilds the tabs
 * for this screen's own request. resumeUploadNow, reached from the launch intent and from
 * onNewIntent, continues the history upload or asks for the role first. onDestroy unregisters the
 * activity only if it is still the registered one.
 */
package com.zenrilor.messaging.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.databinding.ShowcaseArcMenuBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.utils.MeiInAppUpdater
import com.zenrilor.messaging.crushh.views.TagSelectorFragment2
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.DeleteTokenService
import com.zenrilor.messaging.interfaces.PersonalityAnimationStop
import com.zenrilor.messaging.service.FirebaseTokenUpdateCheckService
import com.zenrilor.messaging.service.SyncContactsService
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.welcome.WelcomeActivity
import com.zenrilor.messaging.utils.Utils

/**
 * The main screen: the label, stream and poll tabs of SlidingTabsFragment under the shared toolbar.
 * A first launch goes through the welcome pages; without the default SMS role the app asks for it
 * (AskDefaultActivity) unless the user skipped that.
 */
class MainActivity : CACompatActivity(), PersonalityAnimationStop, TagSelectorFragment2.OnFragmentInteractionListener {

    /**
     * Public to read and private to write; it is replaced whenever the tabs are rebuilt, so
     * callers should read it fresh rather than keep it.
     */
    var slidingTabsFragment: SlidingTabsFragment? = null
        private set

    private var inAppUpdater: MeiInAppUpdater? = null

    /** The arc-menu showcase over the tabs (showcase_arc_menu), added the first time it is used. */
    val showCaseBinding: ShowcaseArcMenuBinding by lazy {
        val container = findViewById<ViewGroup>(R.id.main_fragment_container)
        // The layout is inflated against the container to get its layout params, but it is added
        // by hand because attachToRoot is false.
        ShowcaseArcMenuBinding.bind(layoutInflater.inflate(R.layout.showcase_arc_menu, container, false)
            .also { container.addView(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MessagingApp.application.mainActivity = this
        inAppUpdater = MeiInAppUpdater(this)
        setContentView(R.layout.activity_main)
        setTitle(R.string.app_name)
        showTokenBalance(true, false)

        // After a recreation the fragment manager has already restored the fragment under TAG, so
        // it is looked up before a new one is made; commitNow attaches the new one at once, so the
        // calls below can use it.
        slidingTabsFragment = supportFragmentManager.findFragmentByTag(SlidingTabsFragment.TAG) as SlidingTabsFragment?
        if (slidingTabsFragment == null) {
            val fragment = SlidingTabsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_fragment_container, fragment, SlidingTabsFragment.TAG)
                .commitNow()
            slidingTabsFragment = fragment
        }

        // The welcome pages take precedence: a first launch does not ask for the role here.
        if (!CAPreferences.getBoolean(CAPreference.WELCOME_SEEN)) {
            startActivity(Intent(this, WelcomeActivity::class.java))
        } else if (!CAPreferences.getBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT)) {
            askDefaultSMS()
        }
        if (intent.getBooleanExtra(EXTRA_RESUME_UPLOAD, false)) resumeUploadNow()
        // a follow-on conversation was requested: its tab opens
        if (intent.getBooleanExtra("show_poll_discussions", false)) slidingTabsFragment?.showBox(Label.BOX_POLL_DISCUSSIONS)
        // a messaging token the server refused is replaced by a fresh one; else a changed one is sent
        startService(Intent(this, if (CAPreferences.getBoolean(CAPreference.TOKEN_SYNC_FAILED))
            DeleteTokenService::class.java else FirebaseTokenUpdateCheckService::class.java))
        // the contact sync of each launch (ContactSync.app_launched): the first full sync part by part, then re-sends
        SyncContactsService.enqueueWork(this, Intent(this, SyncContactsService::class.java).putExtra("EXTRA_FULL_CONTACT_SYNC", true))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_RESUME_UPLOAD, false)) resumeUploadNow()
    }

    override fun onResume() {
        super.onResume()
        updateTokenBalance()
        inAppUpdater?.onResume()
    }

    /**
     * Asks for the default SMS role, once per screen, unless the app holds it or the request is on
     * screen (the start asks only when the user did not choose to skip it; a "Set as default" tap asks).
     */
    fun askDefaultSMS() {
        // isRunning keeps a second AskDefaultActivity from opening while one is already shown.
        if (Utils.isDefaultSmsApp(this) || AskDefaultActivity.isRunning) return
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, AskDefaultActivity::class.java), REQUEST_DEFAULT_SMS)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // a yes to either request for the SMS role (AskDefaultActivity's, or the 2354 of the All or Stream
        // tab's "Set as default" that super hands to its fragment): the phone's threads are copied and sorted into the lists
        if (resultCode == RESULT_OK && Utils.isDefaultSmsApp(this)) DatabaseSync.startDatabaseSync(this)
        // Only this screen's own request (2353) rebuilds the tabs, while the tab's 2354 request
        // still starts the sync above.
        if (requestCode == REQUEST_DEFAULT_SMS && resultCode == RESULT_OK) {
            slidingTabsFragment?.updateTabs()
        }
    }

    /** Builds the tabs again from scratch (after the stream was switched on or off). */
    fun reloadViewFragment() {
        // A transaction on a finishing or destroyed activity is skipped; commitAllowingStateLoss
        // lets a rebuild after onSaveInstanceState go through, though that change is then absent
        // from the saved state.
        if (isFinishing || isDestroyed) return
        val fragment = SlidingTabsFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_fragment_container, fragment, SlidingTabsFragment.TAG)
            .commitAllowingStateLoss()
        slidingTabsFragment = fragment
    }

    /** The personality reading ended: the tabs show its labels. */
    override fun onPersonalityFinished() {
        // runOnUiThread lets these callbacks be called from any thread.
        runOnUiThread { slidingTabsFragment?.updateTabs() }
    }

    /** The credit balance changed (a code redeemed, credits bought or spent). */
    override fun updateTransactionBalance(reason: String) {
        runOnUiThread { updateTokenBalance() }
    }

    /**
     * Continues the upload of the message history: it needs the default SMS role and READ_SMS,
     * so without them the role is asked for first.
     */
    fun resumeUploadNow() {
        if (!Utils.isDefaultSmsApp(this) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) {
            // Clearing the skip flag also makes the next launch ask for the role again.
            CAPreferences.setBoolean(CAPreference.SKIPPED_DEFAULT_SMS_REQUIREMENT, false)
            askDefaultSMS()
            return
        }
        DatabaseSync.startDatabaseSync(this)
    }

    fun getInAppUpdater(): MeiInAppUpdater? = inAppUpdater

    override fun onDestroy() {
        inAppUpdater?.destroy()
        // The identity check keeps this destroy from clearing a newer MainActivity that registered
        // since.
        if (MessagingApp.application.mainActivity === this) MessagingApp.application.mainActivity = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_RESUME_UPLOAD = "resume_upload"
        /**
         * Tells this activity's role request apart from the tab's 2354 one in onActivityResult.
         */
        private const val REQUEST_DEFAULT_SMS = 2353

        /** Whether the history upload runs now; false if that can't be told. */
        @JvmStatic
        fun isUploadInProgressSafe(): Boolean = try {
            DatabaseSync.isRunning()
        } catch (e: Throwable) {
            false
        }

        /** The contacts app's "new contact" screen with the number filled in. */
        @JvmStatic
        fun createAddContactIntent(number: String?): Intent =
            Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number)
    }
}
