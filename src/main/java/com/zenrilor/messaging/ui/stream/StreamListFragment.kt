/*
 * Runs a message stream tab. onViewCreated binds the view, drops the loaders and initializers
 * built for any earlier view, and runs the non-deferred initializer right away. After 250 ms it
 * loads poll items on the app executor and starts the deferred initializer, message, ad and
 * preview-card loading. Database sync progress arrives through the ProgressUpdateListener
 * callbacks, and onDone reloads the messages. The options menu slides the tag card in and out, and
 * the state of the add-tag chip follows TagDataHandler's pending changes. Static helpers in the
 * companion fill in poll result counts and percentages.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.JobManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.CursorUtil
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.utillities.TagDataHandler
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity
import com.zenrilor.messaging.crushh.views.TagSelectorFragment2
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ContactHelper
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.jobs.MeiJobCreator
import com.zenrilor.messaging.jobs.NewMessagesCheckJob
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.poll.PollUtils
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import com.zenrilor.poll.models.RespondentsItem
import com.robertlevonyan.views.chip.Chip
import java.util.Locale

/**
 * As an MATabPageItem it takes its label from argManager and supplies createFragment, which builds
 * a sibling instance for another label.
 */
class StreamListFragment : CAFragment(R.layout.fragment_stream_new), ProgressUpdateListener, MATabPageItem {

    /**
     * Non-null only from onViewCreated until onDestroyView; reading binding outside that span
     * throws a NullPointerException from the !! operator.
     */
    private var _binding: FragmentStreamNewBinding? = null
    val binding get() = _binding!!

    override val label: Label
        get() = argManager.label

    /**
     * Created on the main looper in each onViewCreated; until then it is null, so sync progress
     * posted earlier is dropped.
     */
    private var handler: Handler? = null
    private var detailsChoiceDialog: AlertDialog? = null
    /**
     * The user's own Contact, set when the add-tag chip is tapped; updateTags does nothing while
     * it is null.
     */
    private var data: Contact? = null

    /**
     * Kept so that onDestroyView can remove the listener that startDataBaseSync registered.
     */
    private var databaseSync: DatabaseSync? = null

    // The loaders and initializers capture the binding of the current view when first read after
    // onViewCreated, which drops those of an earlier view.
    private var _streamLoader: StreamListLoader? = null
    private var _nonDeferredInitializer: ViewInitializerNonDeferred? = null
    private var _deferredInitializer: ViewInitializerDeferred? = null
    private var _adsLoader: AdListLoader? = null
    /**
     * Each getter builds its object from the current binding on first read and then caches it, so
     * the first read must come after the binding is set.
     */
    val streamLoader: StreamListLoader
        get() = _streamLoader ?: StreamListLoader(this, binding).also { _streamLoader = it }
    val nonDeferredInitializer: ViewInitializerNonDeferred
        get() = _nonDeferredInitializer ?: ViewInitializerNonDeferred(this, binding).also { _nonDeferredInitializer = it }
    val deferredInitializer: ViewInitializerDeferred
        get() = _deferredInitializer ?: ViewInitializerDeferred(this, binding).also { _deferredInitializer = it }
    val adsLoader: AdListLoader
        get() = _adsLoader ?: AdListLoader(this, binding).also { _adsLoader = it }
    /**
     * Lazy, so it outlives view recreation and keeps its arguments across views.
     */
    val argManager by lazy { StreamInstanceManager(this) }
    val permissionHelper by lazy { Permissions(fragmentActivity) }
    val createCardLoader by lazy { CreateCardLoader(this) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentStreamNewBinding.bind(view)
        // the earlier view's list and its cursor go with it
        CursorUtil.closeSilent(_streamLoader?.adapter?.messages)
        // Clearing the caches makes the next getter read build fresh objects against the new
        // binding.
        _streamLoader = null
        _nonDeferredInitializer = null
        _deferredInitializer = null
        _adsLoader = null
        handler = Handler(Looper.getMainLooper())

        // Runs synchronously, with the saved state, before any of the delayed work below.
        nonDeferredInitializer.init(savedInstanceState)
        val fragment = this

        // The isAdded check skips all the work if the fragment was removed during the 250 ms wait.
        // The executor task and the four loader calls after it run independently, so message
        // loading does not wait for poll items.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!fragment.isAdded) return@postDelayed
            MessagingApp.application.mExecutor.execute {
                // If logged in while PollUtils is running, the stored poll items are used only
                // when the current list is null or empty; otherwise a fetch runs and stored items
                // are read on success, while a failure leaves the list unchanged. If logged out,
                // the list becomes empty.
                if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                    if (PollUtils.isRunning) {
                        val pollItemsArrayList: Collection<PollItem>? = fragment.streamLoader.pollItemsArrayList
                        if (pollItemsArrayList == null || pollItemsArrayList.isEmpty()) {
                            fragment.streamLoader.pollItemsArrayList = PollsDBHelper.getInstance(fragment.activity).lastPollsItemArrayList
                        }
                    } else {
                        PollUtils.fetchPollList(fragment.requireContext(), object : OptPollingResponseListener {
                            override fun onSuccess(response: String) {
                                fragment.streamLoader.pollItemsArrayList = PollsDBHelper.getInstance(fragment.activity).lastPollsItemArrayList
                            }

                            override fun onFailure(response: String) {
                            }
                        })
                    }
                } else {
                    fragment.streamLoader.pollItemsArrayList = ArrayList()
                }
            }
            fragment.deferredInitializer.init()
            fragment.streamLoader.loadMessages()
            fragment.adsLoader.loadAds()
            fragment.createCardLoader.loadPreviewCard()
        }, 250)

        setHasOptionsMenu(true)
    }

    /**
     * Captures the activity the first time it is read and keeps that reference from then on.
     */
    private val fragmentActivity: FragmentActivity? by lazy { activity }

    fun onActionClick() = ConversationListFragment.askDefaultSms(this)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only a MainActivity host gets the feed menu; any other host falls through to the
        // default.
        val main = mContext as? MainActivity ?: return super.onCreateOptionsMenu(menu, inflater)
        inflateToolbar(menu, inflater, main)
    }

    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        inflater.inflate(R.menu.feed_menu, menu)
        // Locale.ROOT keeps the upper-casing free of locale-specific rules such as Turkish dotted
        // i.
        context.title = context.getString(R.string.feed_activity_title).uppercase(Locale.ROOT)
        val item = menu.findItem(R.id.menu_tag)
        try {
            // A GONE card gives the expand-more icon and "show tags"; any other visibility gives
            // expand-less and "hide tags". If the binding is already gone the !! throws, and the
            // catch falls back to the collapsed state.
            item.setIcon(if (binding.cardView.visibility == View.GONE) R.drawable.ic_expand_more_black_24dp else R.drawable.ic_expand_less_black_24dp)
            item.setTitle(if (binding.cardView.visibility == View.GONE) R.string.show_tags else R.string.hide_tags)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            item.setIcon(R.drawable.ic_expand_more_black_24dp)
            item.setTitle(R.string.show_tags)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onStart() {
        super.onStart()

        val fragment: StreamListFragment = this

        // After 3 s, the job is scheduled only if the database is synced and an activity was
        // captured. On IllegalStateException the MeiJobCreator is registered with JobManager and
        // scheduling is retried once; a second failure propagates.
        Handler(Looper.getMainLooper()).postDelayed({
            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED) && fragmentActivity != null) {

                try {
                    NewMessagesCheckJob.scheduleNewMessageCheckJob()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    JobManager.create(fragment.requireContext()).addJobCreator(MeiJobCreator())
                    NewMessagesCheckJob.scheduleNewMessageCheckJob()
                }
            }
        }, 3000)
    }

    override fun onStop() {
        streamLoader.adapter?.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves five argManager values under StreamInstanceManager's keys.
        outState.putString(StreamInstanceManager.ARG_TITLE, argManager.title)
        outState.putString(StreamInstanceManager.ARG_PHONE_NUMBERS, argManager.phoneNumbers)
        outState.putBoolean(StreamInstanceManager.ARG_IS_GROUP, argManager.isGroup)
        outState.putLong(StreamInstanceManager.ARG_CONVERSATION_ID, argManager.conversationId)
        outState.putBoolean(StreamInstanceManager.ARG_LIMIT_MESSAGES, argManager.limitMessages)
    }

    override fun onDetach() {
        super.onDetach()
        // Closes the adapter's message cursor when the fragment leaves its activity.
        CursorUtil.closeSilent(streamLoader.adapter?.messages)
    }

    /**
     * Returns false so that the caller goes on with its normal back handling after the dialog
     * closes.
     */
    fun onBackPressed(): Boolean {
        dismissDetailsChoiceDialog()
        return false
    }

    /**
     * The chip state is recomputed from the pending lists both before and after
     * TagDataHandler.finish runs for the contact's parsed number.
     */
    fun updateTags() {
        data?.let {
            Log.d(TAG, "updateTags: pendingchanges size" + TagDataHandler.getPendingChanges().size)
            toggleAddTagButton()
            TagDataHandler.finish(ContactHelper.parseNumber(it))
            toggleAddTagButton()
        }
    }

    /**
     * The adapter is cast to a non-null type, so this is only valid while tagsView has an adapter;
     * both callers check for that first.
     */
    private fun resetAdapterState() {
        // Nullify the adapter and reset it to the same one in order to force a refresh
        val adapter = adsLoader.tagsView?.adapter as RecyclerView.Adapter<*>
        adsLoader.tagsView?.adapter = null
        adsLoader.tagsView?.adapter = adapter
    }

    private fun toggleAddTagButton() {
        // Enabled only when both the pending tag changes and the pending timestamp changes are
        // null or empty. For example, one pending change disables the chip and makes every tag
        // non-closable, so tags can't be removed while edits are outstanding.
        if ((TagDataHandler.getPendingChanges() == null || TagDataHandler.getPendingChanges().isEmpty()) && (TagDataHandler.getPendingTimestampChanges() == null || TagDataHandler.getPendingTimestampChanges().isEmpty())) {
            val addTagButton = requireActivity().findViewById<Chip>(R.id.add_tag)
            addTagButton.isEnabled = true
            addTagButton.invalidate()
            for (tag in adsLoader.tagsView?.tags ?: emptyList()) {
                tag.closable = true
            }
            if (adsLoader.tagsView?.adapter != null) {
                adsLoader.tagsView?.adapter?.notifyDataSetChanged()

                // Nullify the adapter and reset it to the same one in order to force a refresh
                resetAdapterState()
                adsLoader.tagsView?.invalidate()
            }
            Log.d(TAG, "updateTags: add tag button enabled!")
        } else {
            val addTagButton = requireActivity().findViewById<Chip>(R.id.add_tag)
            addTagButton.isEnabled = false
            addTagButton.invalidate()
            Log.d(TAG, "updateTags: add tag button disabled!")
            for (tag in adsLoader.tagsView?.tags ?: emptyList()) {
                tag.closable = false
            }
            if (adsLoader.tagsView?.adapter != null) {
                adsLoader.tagsView?.adapter?.notifyDataSetChanged()
                // Nullify the adapter and reset it to the same one in order to force a refresh
                resetAdapterState()
                adsLoader.tagsView?.invalidate()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                // The callback added on an Up press runs updateTags() once on the onBackPressed()
                // below, removes itself and passes the back press on, so the screen goes back.
                mContext?.onBackPressedDispatcher?.addCallback(object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        updateTags()
                        remove()
                        mContext?.onBackPressedDispatcher?.onBackPressed()
                    }
                })
                // The callback added last runs first on the dispatcher, so this press reaches it
                // before the activity's own handling.
                mContext?.onBackPressed()
                return true
            }

            R.id.menu_tag -> {
                // The help and add-tag listeners are attached only when the slide-in animation
                // ends. Each expand sets them again, which replaces the earlier listeners.
                if (binding.cardView.visibility == View.GONE) {

                    AnimatorUtils.slideToBottom(binding.cardView, View.VISIBLE, object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            mContext?.invalidateOptionsMenu()
                            requireActivity().findViewById<ImageButton>(R.id.tags_help)?.setOnClickListener {
                                ContactDetailsActivity.showTagsHelp(mContext)
                            }

                            requireActivity().findViewById<Chip>(R.id.add_tag).setOnClickListener {
                                // Looks up the contact for the user's own number, stored in the
                                // preferences, and keeps it in data so that updateTags can act on
                                // it after the dialog is dismissed.
                                data = Contact.get(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT), false, false)
                                val fragment = TagSelectorFragment2.newInstance(data)
                                fragment.mOnDismissListener = DialogInterface.OnDismissListener {
                                    updateTags()
                                }
                                fragment.show(parentFragmentManager, "DialogFragment")
                            }
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                } else {
                    AnimatorUtils.slideToTop(binding.cardView, View.GONE, object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            // Rebuilding the menu lets inflateToolbar pick the icon and title
                            // again from the new card visibility.
                            mContext?.invalidateOptionsMenu()
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun dismissDetailsChoiceDialog() {
        // The reference is cleared after dismissing, so a second back press does nothing.
        if (detailsChoiceDialog != null && detailsChoiceDialog!!.isShowing) {
            detailsChoiceDialog!!.dismiss()
            detailsChoiceDialog = null
        }
    }

    fun onPageSelected() {
        // While the pre-showcase flag is set, the highlight flag is cleared and the FAB of the
        // sliding tabs is hidden whenever the page is selected.
        if (CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE)) {
            CAPreferences.setBoolean(CAPreference.SHOW_STREAM_SHOWCASE_HIGHLIGHT, false)
            if (activity is MainActivity) {
                val slidingTabsFragment = (activity as MainActivity).slidingTabsFragment
                slidingTabsFragment?.bindingFab?.fab?.visibility = View.GONE
            }
        }
        // The keyboard is hidden only while the fragment is attached.
        if (isAdded) KeyboardUtils.hide(fragmentActivity)
    }

    fun startDataBaseSync() {
        // Does nothing while the messaging stream preference is off.
        if (!CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            return
        }
        if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
            Log.d(TAG, "Running the sync")
            // This fragment is handed to DatabaseSync, which reports back through onProgressUpdate
            // and onDone; the reference is kept so that the listener can be removed later.
            databaseSync = DatabaseSync(this)
            databaseSync!!.setListener()
            DatabaseSync.startDatabaseSync(requireContext())
        } else {
            // When the database is already synced, messages are loaded unless the shared flag says
            // a load is already in progress.
            if (!isLoadingMessages)
                streamLoader.loadMessages()
        }
    }

    fun setTitle() {
        mContext?.title = argManager.title
    }

    override fun onProgressUpdate(progress: Int) {
        // Posting to handler updates the initializer on the main looper, whatever thread reports
        // the progress.
        handler?.post { nonDeferredInitializer.onProgressChanged(progress, "Optimizing your stream experience") }
    }

    override fun onDone() {
        // The synced flag is set first, so a later startDataBaseSync reloads messages instead of
        // starting another sync.
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true)
        handler?.post { nonDeferredInitializer.onProgressChanged(90, "Almost done") }
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
            activity?.runOnUiThread { streamLoader.loadMessages() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loaders are torn down before the binding is cleared, because their getters need a
        // non-null binding if they run again here.
        adsLoader.onDestroy()
        databaseSync?.removeListener()
        databaseSync = null

        nonDeferredInitializer.databaseSync?.removeListener()
        nonDeferredInitializer.databaseSync = null
        _binding = null
    }

    /**
     * Builds a new stream fragment for the same conversation, using the given label or this page's
     * own; the !! throws if StreamListManager returns null.
     */
    override val createFragment: (Label) -> Fragment
        get() = { label: Label? ->
            StreamListManager().newInstance(argManager.conversation,
                    label ?: argManager.label)!!
        }

    companion object {

        private val TAG: String = StreamListFragment::class.java.simpleName
        var enabledFromPreview = false
        /**
         * Kept in the companion, so one flag is shared by every instance of this fragment.
         */
        private var isLoadingMessages = false

        fun setLoadingMessages(isLoadingMessages: Boolean) {
            Companion.isLoadingMessages = isLoadingMessages
        }

        @JvmStatic
        fun setComplementaryData(mContext: Context, questionsItem: QuestionsItem, pollResult: PollResult, respondentsArrayList: ArrayList<*>, richCard: RichCard) {
            if (pollResult.getResultType().equals("detailed", ignoreCase = true)) {
                pollResult.numberOfRespondents = respondentsArrayList.size
                richCard.setContent(mContext.getString(R.string.number_of_respondents, "" + pollResult.numberOfRespondents))
            } else {
                pollResult.numberOfRespondents = questionsItem.questionNumberRespondents.toInt()
                richCard.setContent(mContext.getString(R.string.number_of_respondents, "" + pollResult.numberOfRespondents))
            }
        }

        @JvmStatic
        fun setCountAndPercent(pollResult: PollResult, respondentsArrayList: ArrayList<*>, questionsItem: QuestionsItem) {
            if (pollResult.getResultType().equals("detailed", ignoreCase = true)) {
                // For a detailed result, each choice counts its own respondents against all
                // respondents; for example, 3 of 12 gives 25.0.
                for (i in questionsItem.choices.indices) {
                    questionsItem.choices[i].choiceCount = questionsItem.choices[i].respondents.size
                    questionsItem.choices[i].choicePercent = questionsItem.choices[i].respondents.size * 100.toFloat() / respondentsArrayList.size
                    // 0 / 0 yields NaN
                    if (questionsItem.choices[i].choicePercent.isNaN())
                        questionsItem.choices[i].choicePercent = 0f
                }
            } else {
                // Otherwise the choice sums are totalled first; for example, sums 2 and 6 give a
                // total of 8, so the percents are 25.0 and 75.0.
                var sum = 0
                for (i in questionsItem.choices.indices) {
                    sum += questionsItem.choices[i].sum
                }
                for (i in questionsItem.choices.indices) {
                    // The count of each choice is its own sum, which already holds the tally for
                    // that choice.
                    questionsItem.choices[i].choiceCount = questionsItem.choices[i].sum
                    questionsItem.choices[i].choicePercent = questionsItem.choices[i].sum * 100.toFloat() / sum
                    // 0 / 0 yields NaN
                    if (questionsItem.choices[i].choicePercent.isNaN())
                        questionsItem.choices[i].choicePercent = 0f


                }
            }
        }
    }
}
