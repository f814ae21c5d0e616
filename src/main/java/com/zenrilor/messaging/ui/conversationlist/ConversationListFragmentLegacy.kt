/*
 * Shows one tab of the conversation list: a single folder, a single label, all conversations, the
 * unread set or blocked threads, read through a cursor loader from the SMS conversations provider.
 * Arguments from newInstance pick the folder or label in onCreate, and initLoaderManager restarts
 * loader 0. onCreateLoader builds the SQL filter from the blocked and follow preferences plus a
 * cached thread-id list, and onLoadFinished gives the cursor to the adapter or shows an empty
 * state. While threads are being sorted into folders, a main-thread Handler loop and an animator
 * drive a progress bar inside that empty state. Selection callbacks from the adapter feed the
 * multi-select toolbar and its bulk block, pin, read, label and delete actions.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.role.RoleManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Telephony
import android.util.AttributeSet
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView

import butterknife.OnClick

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.MessagingApp
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.PinnedConversationHelper
import com.zenrilor.messaging.common.PollFollowConversationHelper
import com.zenrilor.messaging.common.SafeCursorLoader
import com.zenrilor.messaging.crushh.events.ThreadsReclassifiedEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.Conversation
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.transaction.SmsHelper
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.base.RecyclerCursorAdapter
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.dialog.conversationdetails.ConversationDetailsDialog
import com.zenrilor.messaging.ui.labels.LabelsFragment
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.views.CATextView
import com.zenrilor.messaging.ui.views.FolderTabLayout2
import com.zenrilor.messaging.ui.views.LinearLayoutManagerWrapper
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.utils.ArrayUtils
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the adapter's click and multi-select listener, as the loader callbacks for loader id 0,
 * and as an Observer of the future-blocked-conversation observable, whose update() reloads the
 * list.
 */
class ConversationListFragmentLegacy : CAFragment(), MATabPageItem,
        LoaderManager.LoaderCallbacks<Cursor>, RecyclerCursorAdapter.ItemClickListener<Conversation>,
        RecyclerCursorAdapter.MultiSelectListener, Observer {

    // Classification progress UI – shown inside empty state when folders are being assigned
    private var list: String? = null

    /**
     * Set only after the ViewStub is inflated by ensureClassifyProgress, and reset to null in
     * onCreateView, so every use goes through a null-safe call.
     */
    var mClassifyProgressBar: ProgressBar? = null
    var mClassifyProgressText: CATextView? = null
    /**
     * Non-null only while a fake 0–100% animation is live. The updater creates a new animator only
     * when this is null.
     */
    var mProgressAnimator: ObjectAnimator? = null
    /**
     * Main-looper handler, so the updater may touch views. Its callbacks are removed in
     * onDestroyView and before each fresh post in onLoadFinished.
     */
    private val mProgressHandler = android.os.Handler(Looper.getMainLooper())
    /**
     * Polls the app-wide classification flags and redraws the progress UI. It handles three cases:
     * classifying with a known total starts a single animator; classification stopped shows a
     * "saving" spinner until the database is synced, polling every 500 ms; classifying with a
     * total of zero shows a loading spinner, polling every 300 ms. A negative total while
     * classifying matches no branch, so nothing is posted.
     */
    private val mProgressUpdater: Runnable = object : Runnable {
        override fun run() {
            if (MessagingApp.isClassifyingThreads && MessagingApp.classifyTotal > 0) {
                // When an animator already exists this branch does nothing and does not repost, so
                // the animator's end listener takes over the next check.
                if (mProgressAnimator == null) {
                    mClassifyProgressBar?.setIndeterminate(false)
                    mClassifyProgressBar?.setProgress(0)
                    // The percentage is driven by time, not by the real classified count: 0→100
                    // over 2.5 s, slowing down near the end.
                    mProgressAnimator = ObjectAnimator.ofInt(mClassifyProgressBar,
                            "progress", 0, 100).apply {
                        duration = 2500L
                        interpolator = DecelerateInterpolator()
                        addUpdateListener { animation ->
                            val pct = animation.animatedValue as Int
                            mClassifyProgressText?.setText("$pct%")
                            // The hint changes with progress. For example pct 30 shows the early
                            // hint, pct 50 the mid hint, and pct 80 the "almost" hint.
                            val msgRes = when {
                                pct < 40 -> R.string.hint_classify_early
                                pct < 75 -> R.string.hint_classify_mid
                                else -> R.string.hint_classify_almost
                            }
                            mEmptyStateText?.setText(msgRes)
                        }
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // At 100%, hide the bar only if the database has already been
                                // marked synced. Otherwise fall back to the indeterminate saving
                                // state and check again in 500 ms.
                                if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                    mClassifyProgressBar?.setVisibility(View.GONE)
                                    mClassifyProgressText?.setVisibility(View.GONE)
                                } else {
                                    // Animation done but classification hasn't saved yet — switch to indeterminate
                                    mClassifyProgressBar?.setIndeterminate(true)
                                    mClassifyProgressText?.setText("")
                                    mEmptyStateText?.setText(R.string.hint_sync_saving)
                                    mProgressHandler.postDelayed(mProgressUpdater, 500)
                                }
                            }
                        })
                        start()
                    }
                }
            } else if (!MessagingApp.isClassifyingThreads) {
                // Classification not running — stop animation if still going
                mProgressAnimator?.cancel()
                mProgressAnimator = null

                if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                    // Classification finished but DB not yet saved — indeterminate with saving message
                    mClassifyProgressBar?.setIndeterminate(true)
                    mClassifyProgressText?.setText("")
                    mEmptyStateText?.setText(R.string.hint_sync_saving)
                    // Keeps polling until the database-synced preference flips, then the else
                    // branch hides the bar.
                    mProgressHandler.postDelayed(this, 500)
                } else {
                    mClassifyProgressBar?.setVisibility(View.GONE)
                    mClassifyProgressText?.setVisibility(View.GONE)
                }
            }
            else if (MessagingApp.classifyTotal == 0) {
                // isClassifyingThreads && classifyTotal == 0 — indeterminate spinner with loading message
                mClassifyProgressBar?.setIndeterminate(true)
                mClassifyProgressText?.setText("")
                mEmptyStateText?.setText(R.string.hint_classify_loading)
                mProgressHandler.postDelayed(this, 300)
            }
        }
    }

    /**
     * Inflates the progress ViewStub at most once per view. After inflate() the stub leaves the
     * hierarchy, so findViewById would return null the next time; the null check on the bar
     * prevents that second lookup.
     */
    private fun ensureClassifyProgress() {
        if (mClassifyProgressBar == null) {
            val root = view
            val stub = root?.findViewById<ViewStub>(R.id.classify_progress_area)
            var inflated = stub?.inflate()
            if (inflated != null) {
                inflated.setVisibility(View.VISIBLE)
                mClassifyProgressBar = inflated.findViewById(R.id.classify_progress_bar)
                mClassifyProgressText = inflated.findViewById(R.id.classify_progress_text)
            }
        }
    }

    /**
     * The three empty-state views are shared by the "not default app", "missing permission",
     * "organizing folders" and "no messages" states.
     */
    private var mEmptyStateIcon: ImageView? = null

    var mEmptyStateText: CATextView? = null
        private set

    private var mEmptyStateAction: CATextView? = null
    /**
     * Fixed id string; nothing in this file reads it.
     */
    private val SHOWCASE_ID = "conversation_list_fragment"
    private var mLayoutManager: LinearLayoutManagerWrapper? = null
    private var mPrefs: SharedPreferences? = null
    var inboxRecyclerView: RecyclerView? = null
        private set
    private var inboxAdapterLegacy: ConversationListAdapterLegacy? = null
    private var mConversationDetailsDialog: ConversationDetailsDialog? = null
    /**
     * Starts false, so setShowingBlocked(false) in onCreate is a no-op and only
     * setShowingBlocked(true) triggers a loader restart there.
     */
    private var mShowBlocked = false
    /**
     * Scroll position restored in onLoadFinished when non-zero, then cleared.
     */
    private var mPosition = 0
    private var permissions: Permissions? = null
    private var isBox: Boolean = false
    /**
     * curFolder and curLabel are mutually exclusive filters, with -1 meaning none. setFolderView
     * and setLabelView each clear the other.
     */
    private var curFolder: Long = -1
    private var curLabel: Long = -1
    private var labelId: Long = -1
    private var boxId: Long = -1
    /**
     * The Label this tab represents. newInstance sets it directly and onCreate overwrites it from
     * the arguments bundle.
     */
    override var label: Label = Label(-1)
    /**
     * Becomes true at the end of onCreateView. The theme listener uses it so it never tints an
     * icon that has not been looked up yet.
     */
    private var mViewHasLoaded = false
    /**
     * Order matters here: the folder or label filters must be set before the background list query
     * below captures curLabel and curFolder. The loader is started only after the adapter exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments

        if (bundle != null) {
            this.isBox = bundle.getBoolean("is_box", false)
            labelId = bundle.getLong("label_id", -1)
            boxId = bundle.getLong("box_id", -1)
            // The "label" argument is required: if it is absent from the bundle, the !! throws.
            label = bundle.getParcelable<Label>("label")!!

        } else {
            // Used only when there are no arguments; onSaveInstanceState in this class adds
            // nothing to the bundle.
            if (savedInstanceState != null) {
                this.isBox = savedInstanceState.getBoolean("is_box", false)
                labelId = savedInstanceState.getLong("label_id", -1)
                boxId = savedInstanceState.getLong("box_id", -1)
                label = savedInstanceState.getParcelable<Label>("label")!!
            }
        }
        // Records the most recently created instance for the companion's getInstance().
        conversationListFragment = WeakReference<CAFragment>(this)
        if (isBox) {
            // The blocked box lists blocked threads with no folder or label filter. The all-tab
            // box clears both filters. Any other box id is used as a folder id, for example boxId
            // 7 gives curFolder 7 and curLabel -1.
            if (boxId == FolderTabLayout2.BLOCKED_FOLDER_BOX) {
                setShowingBlocked(true)
                setFolderView(-1)
                setLabelView(-1)
            } else if (boxId == FolderTabLayout2.ALL_TAB_FOLDER_BOX) {
                setShowingBlocked(false)
                setFolderView(-1)
                setLabelView(-1)

            } else {
                this.setFolderView(boxId)
                setShowingBlocked(false)
            }
        } else {
            this.setLabelView(labelId)
            setShowingBlocked(false)
        }
        // Preferences for the blocked, pinned and follow helpers. onCreateLoader reloads them if
        // they are null, because a loader restart can come before this line.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        inboxAdapterLegacy = ConversationListAdapterLegacy(mContext)
        inboxAdapterLegacy?.setItemClickListener(this)
        inboxAdapterLegacy?.setMultiSelectListener(this)
        // Stable ids make the adapter depend on getItemId, which matters since the cursor is
        // replaced on every reload.
        inboxAdapterLegacy?.setHasStableIds(true)
        setHasOptionsMenu(true)
        mConversationDetailsDialog = ConversationDetailsDialog(mContext,
                childFragmentManager)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Precomputes the thread-id filter off the main thread. If the loader runs first,
        // onCreateLoader computes it synchronously instead, and a later result here just replaces
        // the cache.
        MessagingApp.application.mExecutor.execute {
            val dbHelper = mContext?.let { ContactsDatabase(it) }
            list = dbHelper?.getFilteredThreadList(arrayOf(curLabel), curFolder)
        }
        // Recolors the empty-state icon whenever the theme preference changes, but only once the
        // view has been built.
        LiveViewManager.registerView(CAPreference.THEME, this) { _ ->
            if (mViewHasLoaded) {
                mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
        }

        permissions = Permissions(activity)
        // The list is loaded only when all three permissions are granted. The 250 ms delay posts
        // the first loader start after onCreate returns. The blocked-conversation observer is also
        // registered only in this case.
        if (permissions!!.hasPermissionsToReadContacts() && permissions!!.hasPermissionsToReadSMS() && permissions!!.hasPermissionsToReadPhoneState()) {
            Handler(Looper.getMainLooper()).postDelayed(
                    {
                        initLoaderManager()

                    },
                    250)

            BlockedConversationHelper.FutureBlockedConversationObservable.getInstance().addObserver(this)
        }
    }

    /**
     * Used by the tab host to build a fresh page. A null label falls back to this fragment's own
     * label.
     */
    override val createFragment: (Label?) -> Fragment
        get() = { label1 -> newInstance(label1 ?: label) }

    fun onPageSelected() {

    }

    /**
     * Changes the title and reloads only on a real change. For example calling it with true twice
     * restarts the loader only once.
     */
    fun setShowingBlocked(showBlocked: Boolean) {
        if (this.mShowBlocked != showBlocked) {
            this.mShowBlocked = showBlocked

            mContext?.setTitle(if (showBlocked) R.string.title_blocked else R.string.Inbox)
            this.initLoaderManager()
        }
    }

    /**
     * Only stores the filter; callers must restart the loader to apply it. Setting the current
     * value again leaves curLabel untouched.
     */
    fun setFolderView(folder: Long) {
        if (curFolder != folder) {
            curFolder = folder
            curLabel = -1
        }
    }

    /**
     * Mirror of setFolderView. For example curFolder=5 then setLabelView(3) gives curLabel=3 and
     * curFolder=-1.
     */
    fun setLabelView(label: Long) {
        if (curLabel != label) {
            curLabel = label
            curFolder = -1
        }

    }

    /**
     * Builds the list UI and resets the progress-view references, since a new layout has a fresh,
     * uninflated ViewStub.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_inbox2, container, false)
        mEmptyStateIcon = view?.findViewById(R.id.empty_state_icon)
        mEmptyStateText = view?.findViewById(R.id.empty_state_text)
        mEmptyStateAction = view?.findViewById(R.id.empty_state_action)
        mClassifyProgressBar = null
        mClassifyProgressText = null
        inboxRecyclerView = view?.findViewById<RecyclerView>(R.id.inboxRecyclerView)
        permissions = Permissions(activity)
        mEmptyStateAction?.setOnClickListener { onActionClick() }
        mLayoutManager = LinearLayoutManagerWrapper(mContext)
        inboxRecyclerView?.layoutManager = mLayoutManager
        inboxRecyclerView?.adapter = inboxAdapterLegacy
        // Each full data change refreshes the MainActivity tab state. The first-content callback
        // waits for the next pre-draw so it fires after the rows are laid out.
        inboxAdapterLegacy?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                this@ConversationListFragmentLegacy.inboxRecyclerView?.let {
                    it.doOnPreDraw {
                        if (this@ConversationListFragmentLegacy.mContext is MainActivity) {
                            (this@ConversationListFragmentLegacy.mContext as MainActivity).slidingTabsFragment?.onFirstContentReady()
                        }
                    }
                }
                // A NullPointerException from the tab fragment is logged and reported instead of
                // crashing the data refresh.
                try {
                    if(this@ConversationListFragmentLegacy.mContext  is MainActivity) {
                        (this@ConversationListFragmentLegacy.mContext as MainActivity).slidingTabsFragment?.updateUnreadCount()
                        (this@ConversationListFragmentLegacy.mContext as MainActivity).slidingTabsFragment?.updateTabMuted()
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })

        // No item animator, so cursor swaps redraw rows without change animations.
        inboxRecyclerView?.itemAnimator = null;
        mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        mContext?.setProfileImage(null, true, true)
        mViewHasLoaded = true
        return view
    }


    /**
     * Sets the initial empty state before any data arrives. Not being the default SMS app shows a
     * message and a "set default" action; missing permissions show a message only; otherwise
     * everything stays hidden until onLoadFinished decides.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        permissions = Permissions(activity)
        if (!Utils.isDefaultSmsApp(mContext)) {
            mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            mEmptyStateText?.setText(R.string.mei_default_handler)
            ViewUtil.showViews(mEmptyStateAction, mEmptyStateIcon, mEmptyStateText)
            mEmptyStateAction?.setText(R.string.set_default)
        } else {
            if (!permissions!!.hasPermissionsToReadContacts() || !permissions!!.hasPermissionsToReadSMS() || !permissions!!.hasPermissionsToReadPhoneState()) {
                mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                mEmptyStateText?.setText(R.string.read_sms_permission)
                ViewUtil.showViews(mEmptyStateText, mEmptyStateIcon)
            } else {
                mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                ViewUtil.hideViews(mEmptyStateIcon, mEmptyStateText, mEmptyStateAction)
            }
        }
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)

    }

    /**
     * With no background Uri (null or Uri.EMPTY), the root gets a plain theme color. Otherwise the
     * image is loaded asynchronously onto the RecyclerView.
     */
    override fun bindBackground() {
        if (view == null) return
        val backgroundUri = ThemeManager.getBackgroundUri()
        if (backgroundUri == null || backgroundUri === Uri.EMPTY) {
            requireView().background = null
            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
            return
        }
        // Skips Glide's disk cache and forces a software bitmap configuration for the loaded
        // image.
        val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE) // Disable generic disk cache
                .disallowHardwareConfig()
        Glide.with(requireContext())
                .asBitmap() // Load as Bitmap
                .load(backgroundUri)
                .apply(options)
                .into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                        // The load finishes later, so the callbacks bail out once the UI is gone
                        // rather than touching a detached view.
                        if (!isUiAlive) return
                        val drawable = BitmapDrawable(getResources(), resource)
                        // Alpha 65 of 255 is about 25%, so the image stays faint behind the rows.
                        drawable.setAlpha(65) // About 25% opacity (0-255 range)
                        if (inboxRecyclerView != null) inboxRecyclerView!!.background = drawable
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        if (!isUiAlive) return
                        view?.background = null
                        view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
    }

    /**
     * Called by MainActivity to build the toolbar. In multi-select mode it shows the selection
     * menu, with titles and icons chosen by the majority state of the selected threads; otherwise
     * it shows the normal inbox menu.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        if (inboxAdapterLegacy != null && inboxAdapterLegacy!!.isInMultiSelectMode) {
            inflater.inflate(R.menu.conversations_selection, menu)
            val numSelected = inboxAdapterLegacy?.selectedItems?.size()
            val title = context.getString(R.string.title_conversations_selected,
                    numSelected.toString())
            context.title = title
            // Labeling works on one thread only, so the item is shown just for exactly one
            // selected conversation.
            menu.findItem(R.id.menu_label).isVisible = inboxAdapterLegacy?.selectedItems?.size() == 1
            menu.findItem(R.id.menu_block).isVisible = mPrefs != null && mPrefs!!.getBoolean("pref_key_blocked_enabled", false)
            // unreadWeight >= 0 means at least as many unread as read threads are selected, so the
            // action is "mark read". For example 1 unread and 1 read give 0, which means mark
            // read.
            menu.findItem(R.id.menu_mark_read).setIcon(if ((this.unreadWeight >= 0)) R.drawable.ic_mark_read else R.drawable.ic_mark_unread)
            menu.findItem(R.id.menu_mark_read).setTitle(if ((this.unreadWeight >= 0)) R.string.menu_mark_read else R.string.menu_mark_unread)
            menu.findItem(R.id.menu_block).setTitle(if (this.blockedWeight > 0) R.string.menu_unblock_conversations else R.string.menu_block_conversations)
            menu.findItem(R.id.menu_block).setIcon(if (this.blockedWeight > 0) R.drawable.ic_lock_open_black_24dp else R.drawable.ic_lock_outline_black_24dp)
            menu.findItem(R.id.menu_pin_conversation).setTitle(if (this.pinnedWeight > 0) R.string.menu_unpin_conversations else R.string.menu_pin_conversations)
            menu.findItem(R.id.menu_delete_failed).setVisible(doSomeHaveErrors())
        } else {
            inflater.inflate(R.menu.conversations, menu)
            context.setTitle(R.string.Inbox)
            menu.findItem(R.id.menu_show_mei_messages).isVisible = false
            menu.findItem(R.id.menu_my_personality).isVisible = false
            // Credits and redeem items need a logged-in user plus either the stats-analytics
            // feature with a completed full upload, or the messaging stream.
            val showusage = (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                    && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) ||
                    (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                            && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
            menu.findItem(R.id.menu_my_credits).isVisible = showusage
            menu.findItem(R.id.menu_redeem_code).isVisible = showusage

        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Counts +1 for each blocked and -1 for each unblocked selected thread. A positive result
     * means unblock all, zero or less means block all. For example 2 blocked and 1 not gives 1, so
     * all three get unblocked.
     */
    private val blockedWeight: Int
        get() {
            var weight = 0
            val conversations = Utils.getValuesFromSparseArray(inboxAdapterLegacy?.selectedItems)
            for (conversation in conversations) {
                weight += if (BlockedConversationHelper.isConversationBlocked(mPrefs, conversation.threadId)) {
                    1
                } else {
                    -1
                }
            }
            return weight
        }
    /**
     * Same majority rule for pins: 1 pinned and 2 unpinned give -1, so all three get pinned. A tie
     * also pins.
     */
    private val pinnedWeight: Int
        get() {
            var weight = 0
            val conversations = Utils.getValuesFromSparseArray(inboxAdapterLegacy?.selectedItems)
            for (conversation in conversations) {
                weight += if (PinnedConversationHelper.isConversationPinned(mPrefs, conversation.threadId)) {
                    1
                } else {
                    -1
                }
            }
            return weight
        }

    /**
     * Drives the visibility of "delete failed": true if any selected conversation has an error.
     */
    private fun doSomeHaveErrors(): Boolean {
        val conversations = Utils.getValuesFromSparseArray(inboxAdapterLegacy?.selectedItems)
        return conversations.any { it.hasError() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_block -> {
                // The keys of the selection sparse array. toggleSelection in this class keys each
                // entry by thread id.
                val blockRecipientIds = Utils.getKeySetForMessage(inboxAdapterLegacy?.selectedItems)
                // The weight is read once before the loop, so the whole selection goes in one
                // direction.
                val unblock = (this.blockedWeight > 0)
                for (recipientId in blockRecipientIds) {
                    if (unblock) {
                        BlockingFunnel.unblock(requireContext(), recipientId, null)
                    } else {
                        BlockingFunnel.block(requireContext(), recipientId, null,
                                BlockingFunnel.Source.MANUAL_LIST)
                    }
                }
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                // The block list is part of the cursor selection, so the loader must be rebuilt to
                // drop or show the affected threads.
                initLoaderManager()
                return true
            }
            R.id.menu_delete -> {
                val context = requireActivity() as CACompatActivity
                val deleteRecipientIds = Utils.getKeySetForMessage(inboxAdapterLegacy?.selectedItems)
                DialogHelper.showDeleteConversationsDialog(context,
                        deleteRecipientIds)
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                return true
            }
            R.id.menu_delete_failed -> {
                val context = mContext as MainActivity
                val deleteFailedThreadIds = Utils.getKeySetForMessage(inboxAdapterLegacy?.selectedItems)
                DialogHelper.showDeleteFailedMessagesDialog(context,
                        deleteFailedThreadIds)
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                return true
            }
            R.id.menu_done -> {
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                return true
            }
            // Uses the first selected conversation. inflateToolbar only shows this item when
            // exactly one is selected.
            R.id.menu_label -> {
                val checkedItems = inboxAdapterLegacy?.selectedItems
                if (checkedItems != null && checkedItems.size() > 0) {
                    val conv = (checkedItems.valueAt(0)) as Conversation
                    spawnLabelManager(conv)
                    inboxAdapterLegacy?.disableMultiSelectMode(true)
                }
            }
            // Every selected thread gets the same action, read or unread, chosen by the unread
            // majority; a tie marks read.
            R.id.menu_mark_read -> {
                val ids = Utils.getKeySetForMessage(inboxAdapterLegacy?.selectedItems)
                for (id in ids) {
                    if ((this.unreadWeight >= 0)) {
                        ConversationLegacy(mContext,
                                id!!).markRead()
                    } else {
                        ConversationLegacy(mContext,
                                id!!).markUnread()
                    }
                }
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                return true
            }
            R.id.menu_my_credits -> {
                startActivity(Intent(mContext, CreditBalanceActivity::class.java))
                return true
            }
            R.id.menu_pin_conversation -> {
                val conversations = Utils.getValuesFromSparseArray(inboxAdapterLegacy?.selectedItems)
                // The weight is read once before any change, and all pin changes run in order on
                // one thread, which restarts the loader when they are done.
                val unpin = (this.pinnedWeight > 0)
                val pinIds = conversations.map { it.threadId }
                // Preference writes run off the main thread in order, then the loader is
                // restarted. initLoaderManager hops to the UI thread itself, so calling it here is
                // allowed.
                Thread {
                    for (pinId in pinIds) {
                        if (unpin) {
                            PinnedConversationHelper.unpinConversation(mPrefs, pinId)
                        } else {
                            PinnedConversationHelper.pinConversation(mPrefs, pinId)
                        }
                    }
                    initLoaderManager()
                }.start()
                inboxAdapterLegacy?.disableMultiSelectMode(true)
                // Restarts at once as well, so the list refreshes now and again after the
                // background writes finish.
                initLoaderManager()
                return true
            }
            R.id.menu_settings -> {
                startActivity(Intent(activity, SettingsActivity::class.java))
                return true
            }
            R.id.menu_show_mei_messages -> {
                val intentMEIMsg = Intent(mContext, MeiMessagesActivity::class.java)
                intentMEIMsg.putExtra("contact_id", CrushhUtils.getLoggedInUser(mContext).id)
                startActivity(intentMEIMsg)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * +1 for each selected conversation with unread messages and -1 for each without. See the
     * mark-read handler for how the sign is used.
     */
    private val unreadWeight: Int
        get() {
            var weight = 0
            val conversations = Utils.getValuesFromSparseArray(inboxAdapterLegacy?.selectedItems)
            for (conversation in conversations) {
                weight += if (conversation.hasUnreadMessages()) {
                    1
                } else {
                    -1
                }
            }
            return weight
        }

    /**
     * Stops the polling loop and the animator so neither touches views of the destroyed layout.
     * The handler field itself outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mProgressHandler.removeCallbacks(mProgressUpdater)
        mProgressAnimator?.cancel()
        mProgressAnimator = null
    }

    /**
     * Registration is guarded because registering the same subscriber twice fails. It is paired
     * with the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val isClassifying = MessagingApp.isClassifyingThreads
        val hasCachedList = list != null
        // A list cached during classification may hold old folder assignments. Once classification
        // is over, drop it and reload so onCreateLoader recomputes it.
        if (!isClassifying && hasCachedList) {
            Log.d("MEI_CLASSIFY", "onResume() - classification done, resetting stale list cache for folder=${curFolder}")
            list = null
            initLoaderManager()
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky, so an event posted while the fragment was paused is delivered as soon as onResume
     * registers it. It is then removed so it is handled only once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onThreadsReclassified(event: ThreadsReclassifiedEvent) {
        val isClassifying = MessagingApp.isClassifyingThreads
        Log.d("MEI_CLASSIFY", "ThreadsReclassifiedEvent received - folder=${curFolder} label=${curLabel} boxId=${boxId} isClassifying=${isClassifying} — resetting list cache")
        // Clearing the cache makes onCreateLoader query the folder or label thread ids again.
        list = null  // force fresh DB query on next loader creation
        Log.d("MEI_CLASSIFY", "ThreadsReclassifiedEvent — calling initLoaderManager")
        this.initLoaderManager()
        EventBus.getDefault().removeStickyEvent(event)
        Log.d("MEI_CLASSIFY", "ThreadsReclassifiedEvent — initLoaderManager() called, isClassifying=${MessagingApp.isClassifyingThreads}")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Safe to call from any thread, because the restart is posted to the UI thread. Nothing
     * happens when the app is not the default SMS app, when mContext is null, or when the fragment
     * is not added. It restarts loader 0 rather than reusing it, so a new selection is built each
     * time.
     */
    fun initLoaderManager() {
        if (mContext != null) {
            // not the default SMS app
            if (!Utils.isDefaultSmsApp(mContext)) {
                return
            }
        }
        mContext?.runOnUiThread {
            if (isAdded) {
                Log.d("MEI_CLASSIFY", "initLoaderManager() - isClassifying=${MessagingApp.isClassifyingThreads}")
                LoaderManager.getInstance(this).restartLoader(0,
                        null,
                        this)
            }
        }
    }

    /**
     * 2354 is the request code used by onActionClick for the default-SMS prompt. The activity
     * reloads its fragment whatever the result was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2354) {
            (mContext as MainActivity).reloadViewFragment()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Detaches the observer registered in onCreate and unhooks contact listeners from the visible
     * row holders. Any exception during that cleanup is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()).deleteObserver(this)
        if (inboxRecyclerView != null) {
            try {
                var i = 0
                val len = inboxRecyclerView?.childCount!!
                while (i < len) {
                    val view = inboxRecyclerView!!.getChildAt(i)
                    var holder: RecyclerView.ViewHolder? = null
                    if (view != null) {
                        holder = inboxRecyclerView?.getChildViewHolder(view)
                    }
                    if (holder != null && holder is ConversationListViewHolderLegacy) {
                        Contact.removeListener(holder)
                    }
                    i++
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds the query for loader 0. Both branches start from the blocked-conversation filter and
     * append the follow-conversation filter. Their selection arguments are the blocked array
     * followed by the follow array, in that order. Results are sorted by date, newest first.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        Log.d("MEI_CLASSIFY", "onCreateLoader() called - curFolder=${curFolder}, list=${list}")
        // The unread tab filters by read state instead of by a thread-id list.
        if (curFolder == FolderTabLayout2.UNREAD_TAB_FOLDER_BOX) {
            if (mPrefs == null) {
                mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            }
            var selection: String? = null
            if (mPrefs != null) {
                selection = BlockedConversationHelper.getCursorSelection(mPrefs,
                        mShowBlocked)
            }
            // Limits the unread tab to threads whose read column is 0.
            selection = "$selection AND read = 0"
            selection = selection + PollFollowConversationHelper.getCursorSelection(mPrefs,
                    false)
            val activity = mContext
            // Each loader creation refreshes the unread count and muted state on the activity's
            // tabs.
            if(activity  is MainActivity) {
                if (activity.slidingTabsFragment != null) {
                    activity.slidingTabsFragment?.updateUnreadCount()
                    activity.slidingTabsFragment?.updateTabMuted()
                }

            }

            return SafeCursorLoader(requireContext(),
                    SmsHelper.CONVERSATIONS_CONTENT_PROVIDER,
                    Conversation.ALL_THREADS_PROJECTION,
                    selection,
                    ArrayUtils.concat(String::class.java, BlockedConversationHelper.getBlockedConversationArray(mPrefs), PollFollowConversationHelper.getFollowConversationsArray(
                            mPrefs)),
                    "date DESC")
        } else {
            if (mPrefs == null) {
                mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            }
            var selection: String? = null
            if (mPrefs != null) {
                selection = BlockedConversationHelper.getCursorSelection(mPrefs,
                        mShowBlocked)
            }

            if (list != null) {
                Log.d("MEI_CLASSIFY", "onCreateLoader() - using cached list: ${list}")
                // Restricts to the cached threads, for example "... AND _id IN (4,9,12)".
                selection = "$selection AND _id IN (${list})"
            } else {
                Log.d("MEI_CLASSIFY", "onCreateLoader() - list is null, recalculating with curLabel=${curLabel}, curFolder=${curFolder}")
                // This runs on the calling thread (the UI thread via initLoaderManager). The
                // result is cached for later restarts.
                val dbHelper = ContactsDatabase(requireContext())
                list = dbHelper.getFilteredThreadList(arrayOf(curLabel), curFolder)
                Log.d("MEI_CLASSIFY", "onCreateLoader() - getFilteredThreadList returned: ${list}")
                if (list != null) {
                    selection = "$selection AND _id IN (${list})"
                } else {
                    // A null list adds no id restriction, so the tab shows every thread allowed by
                    // the blocked and follow filters.
                    Log.d("MEI_CLASSIFY", "onCreateLoader() - getFilteredThreadList returned NULL!")
                }
            }

            selection = selection + PollFollowConversationHelper.getCursorSelection(mPrefs, false)
            val activity = mContext
            if(activity  is MainActivity) {
            if (activity.slidingTabsFragment != null) {
                activity.slidingTabsFragment?.updateUnreadCount()
                activity.slidingTabsFragment?.updateTabMuted()
            }
            }

            return SafeCursorLoader(requireContext(),
                    SmsHelper.CONVERSATIONS_CONTENT_PROVIDER,
                    Conversation.ALL_THREADS_PROJECTION,
                    selection,
                    ArrayUtils.concat(String::class.java, BlockedConversationHelper.getBlockedConversationArray(mPrefs), PollFollowConversationHelper.getFollowConversationsArray(
                            mPrefs)),
                    "date DESC")
        }
    }


    /**
     * Decides between showing rows and the empty state. While classification runs on a folder tab,
     * the adapter gets a null cursor so stale folder contents are not shown. Label and all tabs
     * (curFolder == -1) always show their data.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == 0) {
            val isFilteredTab = curFolder != -1L
            Log.d("MEI_CLASSIFY", "onLoadFinished - data=${data?.count} rows, isClassifying=${MessagingApp.isClassifyingThreads}, isFilteredTab=${isFilteredTab} curFolder=${curFolder}")
            val showOrganizing = MessagingApp.isClassifyingThreads && isFilteredTab
            if (inboxAdapterLegacy != null) {
                inboxAdapterLegacy!!.changeCursor(if (showOrganizing) null else data)
                if (!showOrganizing) {
                    // Clamps the saved scroll position to the last row. For example mPosition 10
                    // with 4 rows scrolls to index 3.
                    if (mPosition != 0) {
                        inboxRecyclerView?.scrollToPosition(Math.min(mPosition,
                                if (data != null) data.count - 1 else 0))
                        mPosition = 0
                    }
                }
            }
            // Rows exist and nothing is being organized, so hide every empty-state and progress
            // view.
            if (!showOrganizing && data != null && data.count > 0) {
                Log.d("MEI_CLASSIFY", "onLoadFinished - HAS DATA (${data.count} rows), hiding empty state")
                ViewUtil.hideViews(mEmptyStateIcon, mEmptyStateText, mEmptyStateAction)
                mClassifyProgressBar?.visibility = View.GONE
                mClassifyProgressText?.visibility = View.GONE
            } else {
                Log.d("MEI_CLASSIFY", "onLoadFinished - showing empty state. showOrganizing=${showOrganizing} isClassifying=${MessagingApp.isClassifyingThreads}")
                mEmptyStateIcon?.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                // Empty because classification is running: show the loading hint and the inflated
                // progress UI.
                if (MessagingApp.isClassifyingThreads) {
                    Log.d("MEI_CLASSIFY", "onLoadFinished - showing 'organizing folders' message")
                    mEmptyStateText?.setText(R.string.hint_classify_loading)
                    ensureClassifyProgress()
                    mClassifyProgressBar?.setVisibility(View.VISIBLE)
                    mClassifyProgressText?.setVisibility(View.VISIBLE)

                    // Kick off progress animation if not already running
                    mProgressHandler.removeCallbacks(mProgressUpdater)
                    mProgressHandler.post(mProgressUpdater)
                } else {
                    Log.d("MEI_CLASSIFY", "onLoadFinished - showing 'no messages' message")
                    mEmptyStateText?.setText(R.string.hint_no_messages)
                    mClassifyProgressBar?.visibility = View.GONE
                    mClassifyProgressText?.visibility = View.GONE
                    mProgressHandler.removeCallbacks(mProgressUpdater)
                }
                mEmptyStateIcon?.visibility = View.VISIBLE
                mEmptyStateText?.visibility = View.VISIBLE
                ViewUtil.showViews(mEmptyStateIcon, mEmptyStateText)
                // Reattaches the layout manager and adapter whenever the empty state is shown.
                inboxRecyclerView?.layoutManager = mLayoutManager
                inboxRecyclerView?.adapter = inboxAdapterLegacy
            }
        }
    }

    /**
     * Releases the adapter's cursor when loader 0 is reset, so the closed cursor is never read.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (inboxAdapterLegacy != null && loader.id == 0) {
            inboxAdapterLegacy?.changeCursor(null)
        }
    }

    /**
     * In multi-select mode a tap toggles the thread. Otherwise it opens the thread, treating it as
     * a group when it has more than one recipient. Null recipients count as one, so they are not a
     * group.
     */
    override fun onItemClick(item: Conversation?, view: View?) {
        if (inboxAdapterLegacy != null && inboxAdapterLegacy!!.isInMultiSelectMode) {
            if (item != null) {
                inboxAdapterLegacy?.toggleSelection(item.threadId, item)
            }
        } else {

            val threadId = item?.threadId
            val recipients = item?.recipients
            val isGroup = (recipients?.size ?: 1) > 1
            if (mContext != null && threadId != null) {
                MessageListActivity.launchLegacy(mContext, threadId, -1,
                        null,
                        true,
                        null,
                        false,
                        isGroup,
                        -1L,
                        "")
            }
        }
    }

    /**
     * Replaces any open "labels" dialog with a new one on the child fragment manager and adds it
     * to the back stack. Passing null opens it with thread id -1. Any label change refreshes the
     * activity's tabs.
     */
    fun spawnLabelManager(item: Conversation?) {

        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("labels")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        // Create and show the dialog.
        val newFragment: LabelsFragment
        if (item != null)
            newFragment = LabelsFragment.newInstance(item.threadId)
        else
            newFragment = LabelsFragment.newInstance(-1)
        newFragment.show(ft, "labels")
        newFragment.setListener(object : LabelsFragment.OnFragmentInteractionListener {
            override fun onFragmentInteraction(labelId: Long?) {
                (mContext as MainActivity).slidingTabsFragment?.updateTabs()

            }

            override fun onFragmentDismiss() {
                Log.d(TAG,"Dialog dismissed")
            }
        })
    }

    /**
     * Outside multi-select mode a long press starts a drag carrying the thread id as plain text.
     * The drag listener sits on this fragment's root view, so that root receives the drag events.
     * Inside multi-select mode a long press toggles the selection.
     */
    override fun onItemLongClick(item: Conversation?, view: View?) {
        if (inboxAdapterLegacy != null && !inboxAdapterLegacy!!.isInMultiSelectMode) {
            val clipItem = ClipData.Item((item?.threadId).toString())
            val mimeTypes = arrayOf("text/plain")
            val data = ClipData("thread", mimeTypes, clipItem)
            // Inside the lambda, view is the root view the listener is set on, not the pressed
            // row.
            requireView().setOnDragListener { view, dragEvent ->

                when (dragEvent.action) {
                    // On initiation of drag keep the view visible
                    DragEvent.ACTION_DRAG_STARTED -> {
                        view.setVisibility(View.VISIBLE)
                        true
                    }
                    // If the drop was not handled, select the conversation instead
                    DragEvent.ACTION_DRAG_ENDED -> {
                        view.setVisibility(View.VISIBLE)
                        // A drag that no target accepted reports result false, so the long press
                        // falls back to selecting the thread.
                        if (!dragEvent.result && item != null) {
                            inboxAdapterLegacy?.toggleSelection(item.threadId, item)
                        }
                        // Remove drag listener
                        view.setOnDragListener(null)
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
            // The shadow is drawn from the pressed row.
            view?.startDrag(data, View.DragShadowBuilder(view), null, 0)
        } else if (item != null) {
            inboxAdapterLegacy?.toggleSelection(item.threadId, item)
        }
    }

    /**
     * Invalidating the menu makes inflateToolbar run again and switch menus. The floating button
     * shows a check mark in selection mode and a plus outside it.
     */
    override fun onMultiSelectStateChanged(enabled: Boolean) {
        mContext?.invalidateOptionsMenu()
        (mContext as MainActivity).slidingTabsFragment?.bindingFab?.fab?.setImageResource(if (enabled) R.drawable.ic_accept else R.drawable.ic_add)
        (mContext as MainActivity).slidingTabsFragment?.bindingFab?.fab?.drawable?.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Each selection change rebuilds the menu so the count in the title and the majority-based
     * actions stay current.
     */
    override fun onItemAdded(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    override fun onItemRemoved(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    /**
     * Fetches user-level stats only when all four preferences are set: logged in, analytics
     * features on, full database uploaded once, and current subscriber. An encoding failure is
     * only printed.
     */
    override fun onStart() {
        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) && CAPreferences
                        .getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) && CAPreferences
                        .getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)) {
            try {
                UploadUtil.fetchMEIMessageUserLevelStats(mContext, false, null)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        super.onStart()
    }

    /**
     * Only logs; the event bus is unregistered in onPause.
     */
    override fun onStop() {
        Log.d(TAG,"onStopped")
        Log.d(TAG, "Event Bus Unregistered")
        super.onStop()
    }

    /**
     * Called by the future-blocked-conversation observable registered in onCreate. The restart
     * goes through initLoaderManager, which posts to the UI thread.
     */
    override fun update(observable: Observable?, data: Any?) {
        initLoaderManager()
    }

    /**
     * Asks the user to make this app the default SMS handler. API 29+ uses the SMS role and only
     * logs when the role is already held. Older versions use the change-default intent with this
     * package name. Both use request code 2354, which onActivityResult handles.
     */
    @OnClick
    fun onActionClick() {
        if (Build.VERSION.SDK_INT >= 29) {
            val rm: RoleManager? = requireActivity().getSystemService(RoleManager::class.java)
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS)) {
                if (rm.isRoleHeld(RoleManager.ROLE_SMS)) {
                    Log.d(ConversationListFragment.TAG, "role")
                } else {
                    val roleRequestIntent: Intent =
                            rm.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    startActivityForResult(roleRequestIntent, 2354)
                }
            }
        } else {

            val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, requireContext().packageName)
            startActivityForResult(intent, 2354)
        }
    }

    /**
     * Keeps only a weak reference to the latest created instance, so the static field never keeps
     * a destroyed fragment alive. getInstance() returns null once it is collected or before any
     * instance is made.
     */
    companion object {
        private var conversationListFragment: WeakReference<CAFragment>? = null
        fun getInstance(): ConversationListFragmentLegacy? {

            return conversationListFragment?.get() as ConversationListFragmentLegacy?
        }

        val TAG = ConversationListFragmentLegacy::class.java.simpleName
        /**
         * Puts every field onCreate reads into the arguments bundle. It also sets label directly
         * so the value is there before onCreate runs.
         */
        fun newInstance(label: Label): ConversationListFragmentLegacy {
            val args = Bundle()
            args.putBoolean("is_box", label.isBox)
            args.putLong("label_id", label.labelId)
            args.putLong("box_id", label.boxId)
            args.putParcelable("label", label)

            val fragment = ConversationListFragmentLegacy()
            fragment.arguments = args
            fragment.label = label

            return fragment
        }
    }
}
