/*
 * Sets up the stream screen's views from theme colors, preferences and permission state, then
 * shows database sync progress on them. The fragment and binding are held weakly, so each access
 * goes through get() and is skipped once either has been collected. init must run first: it
 * creates the DatabaseSync with this object as its ProgressUpdateListener. The onProgressUpdate
 * and onDone callbacks post work to the UI thread and route it through onProgressChanged. onDone
 * also marks the sync done in preferences and, when the stream preference is on, asks the
 * fragment's loader to load messages.
 */
package com.zenrilor.messaging.ui.stream

import android.annotation.SuppressLint
import android.os.Bundle

import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import com.zenrilor.surveyui.common.Utils.generateRichCard

import java.lang.ref.WeakReference

class ViewInitializerNonDeferred(fragment: StreamListFragment, binding: FragmentStreamNewBinding) : ProgressUpdateListener {
    /**
     * Weak references keep this helper from holding the fragment and binding alive after the
     * screen goes away.
     */
    private val fragment: WeakReference<StreamListFragment> = WeakReference(fragment)
    private val activity by lazy { fragment.activity }
    private val binding: WeakReference<FragmentStreamNewBinding> = WeakReference(binding)
    /**
     * Stays null until init runs.
     */
    var databaseSync: DatabaseSync? = null

    @SuppressLint("RestrictedApi")
    fun init(savedInstanceState: Bundle?) {
        // The recycler is set up before the empty-state views are chosen.
        fragment.get()?.streamLoader?.initRecycler()
        binding.get()?.apply {
            // Re-applies the icon tint whenever the THEME preference changes, because the direct
            // tint calls below take effect only once.
            LiveViewManager.registerView(CAPreference.THEME, this) {
                this.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
            // Checks run in priority order: first whether this is the default SMS app, then the
            // contacts, SMS and phone-state permissions, and otherwise the loading message. Each
            // permission check compares against true, so a null fragment or helper counts as a
            // missing permission.
            if (!Utils.isDefaultSmsApp(activity)) {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                emptyStateText.setText(R.string.mei_default_handler)
                emptyStateAction.setText(R.string.set_default)
                ViewUtil.showViews(emptyStateAction, emptyStateIcon, emptyStateText)
            } else if (fragment.get()?.permissionHelper?.hasPermissionsToReadContacts() != true ||
                    fragment.get()?.permissionHelper?.hasPermissionsToReadSMS() != true ||
                    fragment.get()?.permissionHelper?.hasPermissionsToReadPhoneState() != true) {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                emptyStateText.setText(R.string.read_sms_permission)
                emptyStateAction.setText(R.string.grant_permissions)
                ViewUtil.showViews(emptyStateText, emptyStateIcon, emptyStateAction)
            } else {
                emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                emptyStateText.setText(R.string.loading_feed)
                // This is the only branch that shows no action button.
                ViewUtil.showViews(emptyStateIcon, emptyStateText)
            }

            previewRoot.setBackgroundColor(ColorUtils.lighten(ThemeManager.getColor()))
            progressOptimization.setUnfilledSectionColor(ThemeManager.getTextOnColorPrimary())
            progressOptimization.setProgressColor(ThemeManager.getColor())
            // If a sync is already running, the bar jumps to 10 percent and replaces the loading
            // text before this instance starts getting updates.
            if (DatabaseSync.isRunning()) {
                progressOptimization.setProgress(10, true)
                emptyStateText.setText("Optimizing your stream experience")
            }
            // This object is passed in as the listener the sync reports to.
            databaseSync = DatabaseSync(this@ViewInitializerNonDeferred)
            databaseSync!!.setListener()

            // The bar is only shown or hidden while the stream preference is on. Otherwise its
            // visibility is left as it was.
            if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
                if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    ViewUtil.showViews(progressOptimization)

                } else {
                    ViewUtil.hideViews(progressOptimization)
                }
            }

            // Two fixed sample cards fill the preview containers that the showcase displays.
            var richCard = RichCard()
            richCard.title = "Mei: Messaging Improved"
            richCard.content = "The first mobile messaging app to come with artificial intelligence (AI) to help with personal relationships and communications."
            richCard.footer = "messaging-app.example"
            richCard.isSuccess = true
            richCard.linkThumbnail = "https://i.ytimg.com/vi/J_eF0DwI09M/maxresdefault.jpg"

            generateRichCard(activity, richCard, richCardContainer)

            richCard = RichCard()
            richCard.title = "25 Best things to do in Rome"
            richCard.content = "Jump to Where to eat in Rome: Have lunch in a trattoria! - You will get rebates on more than 40 attractions + free public transport. I have personally ..."
            richCard.footer = "rome-guide.example"
            richCard.isSuccess = true
            richCard.linkThumbnail = "https://www.fodors.com/wp-content/uploads/2018/10/HERO_UltimateRome_Hero_shutterstock789412159.jpg"

            generateRichCard(activity, richCard, richCardContainer2)

            bottomBar.setBackgroundColor(ColorUtils.darken(ThemeManager.getColor()))
            hideButton.setTextColor(ThemeManager.getTextOnColorSecondary())
            enableButton.setTextColor(ThemeManager.getTextOnColorPrimary())
            enableRadioButton.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector())
            hideRadioButton.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector())
            titleStreamPreview.textSize = 25f
            // The showcase preference decides whether the preview and the bottom bar are visible.
            if (CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE)) {
                ViewUtil.showViews(previewRootParent, bottomBar)
            } else {
                ViewUtil.hideViews(previewRootParent, bottomBar)
            }
        }
    }

    /**
     * The percent goes to setProgress unchanged, with animation. binding.get() is read again for
     * each call, so a binding collected partway through only skips the calls after that.
     */
    fun onProgressChanged(percent: Int, s: String) {
        activity?.runOnUiThread {
            binding.get()?.progressOptimization?.setProgress(percent, true)
            binding.get()?.emptyStateText?.setText(s)
            ViewUtil.showViews(binding.get()?.progressOptimization, binding.get()?.emptyStateText, binding.get()?.emptyStateIcon)
        }
    }

    override fun onProgressUpdate(progress: Int) {
        activity?.runOnUiThread {

            // Every update uses the same message, and the progress value is passed on unchanged.
            onProgressChanged(progress, "Optimizing your stream experience")
        }
    }

    override fun onDone() {
        // The flag is set before any UI work, so it is saved even when the activity is null. A
        // later init then hides the progress bar.
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true)
        activity?.runOnUiThread {
            // Completion is shown as 90 percent, not 100.
            onProgressChanged(90, "Almost Done")
        }
        // Messages are reloaded only when the stream preference is on.
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            activity?.runOnUiThread {
                fragment.get()?.streamLoader?.loadMessages()
            }
        }
    }

}
