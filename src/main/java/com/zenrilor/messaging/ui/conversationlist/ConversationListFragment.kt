package com.zenrilor.messaging.ui.conversationlist

import android.app.role.RoleManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import android.view.DragEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.OnClick
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evernote.android.state.State
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentInbox2Binding
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.BlockedConversationHelper
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.DialogHelper
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.PinnedConversationHelper
import com.zenrilor.messaging.common.utils.TimeUtils
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.utillities.CrushhUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.data.Contact
import com.zenrilor.messaging.data.ConversationLegacy
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.database.model.ConversationType
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.activities.MeiMessagesActivity
import com.zenrilor.messaging.ui.base.BaseListAdapter
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity
import com.zenrilor.messaging.ui.credits.RedeemCreditsActivity
import com.zenrilor.messaging.ui.credits.SubscriptionActivity
import com.zenrilor.messaging.ui.gallery.GalleryActivity
import com.zenrilor.messaging.ui.dialog.BlastDialog
import com.zenrilor.messaging.ui.labels.LabelsFragment
import com.zenrilor.messaging.ui.search.SearchFragment
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment
import com.zenrilor.messaging.ui.views.FolderTabLayout2
import com.zenrilor.messaging.ui.views.LinearLayoutManagerWrapper
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.utils.DateFormatter
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * Besides the page contract (label, createFragment), it implements the adapter's click and
 * multi-select callbacks, java.util.Observer for the future-blocked observable and the ad loader's
 * ready and failed callbacks; each of these either reloads the list or refreshes the options menu.
 */
class ConversationListFragment : CAFragment(R.layout.fragment_inbox2), MATabPageItem,
    BaseListAdapter.ItemClickListener<Conversation>,
    BaseListAdapter.MultiSelectListener,
    Observer, ConversationAdListLoader.AdsLoadedListener {

    /**
     * Created by the first setConversations on each view and set to null in onDestroyView, so a
     * new view always gets a new adapter; the menu code dereferences it with !! and so relies on a
     * list having been shown.
     */
    private var adapter: ConversationListAdapter? = null
    /**
     * Default shared preferences, set in onCreate; read for the block menu switch and passed to
     * the blocked and pinned helpers, so menu code that uses mPrefs!! needs onCreate to have run.
     */
    private var mPrefs: SharedPreferences? = null
    /**
     * Passed to every fetch; it changes only through setShowingBlocked, which reloads when the
     * value actually changes.
     */
    private var mShowBlocked: Boolean = false
    /**
     * Non-null only from onViewCreated until the end of onDestroyView; callbacks that can outlive
     * the view (the poll runnable, Glide, PreDrawAction, the diff callback) check it before
     * touching views.
     */
    internal var _binding: FragmentInbox2Binding? = null
        private set
    /**
     * Built in onCreate from the arguments; stays null when there are neither arguments nor saved
     * state, and every reader then falls back to -1 for the label id.
     */
    var argManager: ConversationInstanceManager? = null
        private set
    private var permissions: Permissions? = null
    /**
     * Created only when the three read permissions are granted, and used only for the delayed
     * first load and ad setup.
     */
    private var handler: Handler? = null
    private var mLayoutManager: LinearLayoutManagerWrapper? = null
    /**
     * The six view references below belong to the two lazily inflated areas; they stay null until
     * ensureClassifyProgress or ensureSyncFooter runs, and onViewCreated resets them for each new
     * view.
     */
    private var classifyProgressView: View? = null
    private var classifyProgressBar: ProgressBar? = null
    private var classifyProgressText: TextView? = null
    private var syncFooterView: View? = null
    private var syncFooterProgress: ProgressBar? = null
    private var syncFooterText: TextView? = null
    /**
     * Scoped to this fragment by viewModels(), so it outlives the view and its LiveData hands the
     * last result to the next view.
     */
    private val viewModel: ConversationListViewModel by viewModels()

    /**
     * Throws if read outside the view's lifetime; code that may run after onDestroyView reads
     * _binding instead.
     */
    private val binding: FragmentInbox2Binding
        get() = _binding!!
    /**
     * False again on every new view; PreDrawAction sets it once a non-empty result has been drawn,
     * and until then renderInboxState keeps the empty text hidden for the default SMS app instead
     * of flashing "no messages".
     */
    var hasCompletedFirstLoad = false
    /**
     * Inflates classifyProgressArea on the first call and caches the view with its bar and text,
     * so later calls return the same view instead of inflating again.
     */
    private fun ensureClassifyProgress(): View {
        classifyProgressView?.let { return it }
        val v = binding.classifyProgressArea.inflate()
        classifyProgressBar = v.findViewById(R.id.classify_progress_bar)
        classifyProgressText = v.findViewById(R.id.classify_progress_text)
        classifyProgressView = v
        return v
    }

    /**
     * Same caching as ensureClassifyProgress, for the footer shown below a non-empty list while a
     * sync runs.
     */
    private fun ensureSyncFooter(): View {
        syncFooterView?.let { return it }
        val v = binding.syncFooterContainer.inflate()
        syncFooterProgress = v.findViewById(R.id.sync_footer_progress)
        syncFooterText = v.findViewById(R.id.sync_footer_text)
        syncFooterView = v
        return v
    }
    /**
     * Set when a reload is asked for while a load is running or the list is not idle; cleared by
     * the scroll listener or by the end of setConversations, which then reload once.
     */
    private var pendingListRefresh = false

    //region Ads section
    val adsLoader by lazy {
        ConversationAdListLoader(this)
    }
    /**
     * Starts true; onAdsFailed sets it false, so setConversations stops adding the ad row until
     * onAdsReady sets it true again.
     */
    private var withAds = true
    //endregion
    private var mPosition: Int = 0

    /**
     * Start mark for the elapsed times logged in onStart and onResume.
     */
    private var time: Long = DateFormatter.now()
    /**
     * Counts calls of loadAndUpdateConversations, for the log only.
     */
    private var counter = 0
    /**
     * Starts at 0, so the age test in onStart and onResume passes on the first start.
     */
    private var lastRefreshTime: Long = 0L
    /**
     * True from a fetch request until setConversations handles its result; the scroll listener and
     * the event handler use it to defer reloads.
     */
    fun isLoading(): Boolean = isLoading

    private var isLoading: Boolean = false

    /**
     * Always set: init gives it Label(-1), and newInstance or saved-state restore in onCreate
     * overwrite it.
     */
    override lateinit var label: Label

    /**
     * -1 means no folder filter; setFolderView and setLabelView keep at most one of curFolder and
     * curLabel set.
     */
    private var curFolder = -1L

    @State
    internal var isBox: Boolean = false

    @State
    internal var labelId: Long = -1L

    @State
    internal var boxId: Long = -1L

    /**
     * Runs before onCreate, while argManager is still null, so this always yields Label(-1); the
     * real label comes from newInstance or the saved state.
     */
    init {
        label = argManager?.label ?: Label(-1)
    }

    fun isBox(): Boolean {
        return isBox
    }

    fun setBox(args_box: Boolean) {
        this.isBox = args_box
    }

    fun getLabelId(): Long {
        return labelId
    }

    fun setLabelId(label_id: Long) {
        this.labelId = label_id
    }

    fun getBoxId(): Long {
        return boxId
    }

    fun setBoxId(box_id: Long) {
        this.boxId = box_id
    }

    /**
     * -1 means no label filter; the label id for the fetch is also passed separately from
     * argManager.
     */
    private var curLabel = -1L

    private val mLabelsUpdateHandler = Handler(Looper.getMainLooper())
    /**
     * Posted every 500 ms by renderInboxState while either pack runs; during a run it only
     * re-renders, and that render posts it again. Once both packs stop it renders once more (which
     * does not repost) and reloads the list so the sorted folders appear.
     */
    private val mLabelsUpdateChecker = object : Runnable {
        override fun run() {
            // Guard: fragment view destroyed
            if (_binding == null) return
            if (com.zenrilor.MessagingApp.isFirstPackRunning || com.zenrilor.MessagingApp.isSecondPackRunning) {
                renderInboxState(currentHasItems())
            } else {
                Log.d(TAG, "mLabelsUpdateChecker: sync done, reloading folder=$curFolder")
                renderInboxState(currentHasItems())
                loadAndUpdateConversations()
            }
        }
    }

    /**
     * The filter is fixed here, before the view exists; the first fetch is started here too, so
     * rows can be ready by the time onViewCreated observes the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments win; with only saved state, the arguments bundle is rebuilt from the same keys
        // newInstance writes, so ConversationInstanceManager reads both cases alike.
        if (arguments != null) {
            argManager = ConversationInstanceManager(this)
        } else if (savedInstanceState != null) {
            // Set up the arguments
            val args = Bundle()
            isBox = savedInstanceState.getBoolean("is_box", false)
            labelId = savedInstanceState.getLong("label_id", -1L)
            boxId = savedInstanceState.getLong("box_id", -1L)
            // The !! throws when the saved state has no "label" entry.
            label = savedInstanceState.getParcelable<Label?>("label")!!
            args.putBoolean("is_box", isBox)
            args.putLong("label_id", labelId)
            args.putLong("box_id", boxId)
            args.putParcelable("label", label)


            setArguments(args)
            argManager = ConversationInstanceManager(this)
        }

        // Makes this the instance the companion returns; the reference is weak, so it does not
        // keep this fragment alive.
        conversationListFragment = WeakReference<CAFragment?>(this)
        // Box pages: the blocked box shows only blocked threads with no folder or label filter,
        // the all box shows everything, and any other box id becomes the folder filter; label
        // pages filter by their label id instead.
        if (argManager?.isBox == true) {
            @Suppress("Deprecation")
            when (argManager!!.boxId) {
                FolderTabLayout2.BLOCKED_FOLDER_BOX -> {
                    // mShowBlocked starts false, so only this case makes setShowingBlocked start a
                    // load during onCreate.
                    setShowingBlocked(true)
                    setFolderView(-1)
                    setLabelView(-1)
                }

                FolderTabLayout2.ALL_TAB_FOLDER_BOX -> {
                    // Show all conversations regardless of folder
                    setShowingBlocked(false)
                    setFolderView(-1)  // Clear folder filter to show ALL
                    setLabelView(-1)   // Clear label filter to show ALL
                }

                else -> {
                    setFolderView(argManager!!.boxId)
                    setShowingBlocked(false)
                }
            }
        } else {
            setLabelView(argManager?.labelId ?: -1L)
            setShowingBlocked(false)
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext)

        setHasOptionsMenu(true)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Without read access to contacts, SMS and phone state, no first fetch, ad setup or
        // observer registration happens here; setLabels then shows the permission text.
        permissions = Permissions(activity)
        if (permissions!!.hasPermissionsToReadContacts() && permissions != null && permissions!!.hasPermissionsToReadSMS()
            && permissions != null && permissions!!.hasPermissionsToReadPhoneState()
        ) {
            handler = Handler(Looper.getMainLooper())
            // The lists read the app's copy of the phone's threads: until it is made, DatabaseSync
            // copies them, and every list loads again when the copy is done.
            if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                // Registers the companion's single listener, which marks the copy as made and
                // posts the reload event.
                DatabaseSync(databaseSyncListener).setListener()
                DatabaseSync.startDatabaseSync(requireActivity())
            }
            if (isAdded) {
                // isLoading is raised before the fetch, so an UpdateConversationListEvent arriving
                // meanwhile only sets pendingListRefresh.
                isLoading = true
                viewModel.fetchInitialData(
                    requireContext(),
                    curFolder,
                    curLabel,
                    argManager?.labelId ?: -1L,
                    mShowBlocked
                )
            }
            // After 250 ms, and only if still attached: ads start loading with this page as
            // listener, or are switched off for premium or unsupported installs; then a full fetch
            // runs and the page starts observing future-blocked changes, which onDestroy stops.
            handler?.postDelayed({
                if (!isAdded) return@postDelayed
                if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
                    adsLoader.loadAds()
                    adsLoader.setAdsReadyListener(this)
                } else {
                    adsLoader.setCanShowAds(false)
                }
                loadAndUpdateConversations()
                BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()
                    .addObserver(this)
            }, 250)
        }

    }

    /**
     * Fetches with the current folder, label, argument label id and blocked filter; the rows come
     * back through conversationItems into setConversations, which clears isLoading. When not added
     * nothing is fetched and lastRefreshTime stays unchanged, so the next onStart or onResume
     * reload still fires once the age limit has passed.
     */
    fun loadAndUpdateConversations() {
        counter++

        if (isAdded) {
            isLoading = true

            viewModel.fetchData(
                requireContext(),
                curFolder,
                curLabel,
                argManager?.labelId ?: -1L,
                mShowBlocked
            )
            lastRefreshTime = TimeUtils.getNow()
        }

        Log.d("FetchData ", "$label Times triggered: $counter")
    }

    /**
     * Sticky, so an event posted while this page is stopped arrives on the next EventBus
     * registration in onStart. Three paths: a read-only mark patches one row locally, a new
     * snippet patches and moves one row while the list is idle, and anything else becomes a full
     * reload. The sticky event is removed only on the paths that handle it, so a deferred one is
     * delivered again on the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateConversationList(updateConversationListEvent: UpdateConversationListEvent) {
        // A detached page cannot render, so the reload waits for the next onStart or onResume.
        if (isDetached) {
            shouldRefreshOnReenter = true
            return
        }

        val targetId = updateConversationListEvent.conversationId
        // Example: an event with id 42, read true and no snippet marks row 42 read in the current
        // list without a fetch.
        if (targetId != -1L && updateConversationListEvent.read == true
            && updateConversationListEvent.snippet == null
        ) {
            // Removes whichever UpdateConversationListEvent is currently sticky, so it is not
            // delivered again.
            EventBus.getDefault().removeStickyEvent(UpdateConversationListEvent::class.java)

            val currentList = adapter?.currentList
            val target = currentList?.firstOrNull { it.id == targetId }
            // The thread is not on this page, for example it belongs to another folder, so the
            // page reloads on its next start instead.
            if (target == null) {
                shouldRefreshOnReenter = true
                return
            }

            // A row that is already read with a zero count needs no new list and no diff.
            val alreadyRead = target.read && target.unreadMessageCount == 0
            if (!alreadyRead) {
                // Only the target is replaced with a copy; the other rows keep their instances, so
                // the diff touches one row.
                val updatedList = currentList?.map { conv ->
                    if (conv.id == targetId) conv.copy(
                        read = true,
                        unreadMessageCount = 0
                    ) else conv
                }
                adapter?.submitList(updatedList)

                // Refreshes the tab strip's unread and muted markers after the local change.
                try {
                    (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
                    (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        } else {
            // An event with an id and no snippet that is not a read mark (read false) cannot be
            // patched locally, so the page reloads on its next start.
            if (targetId != -1L && updateConversationListEvent.snippet == null) {
                shouldRefreshOnReenter = true
                return
            }

            if (targetId != -1L) {
                val snippet = updateConversationListEvent.snippet
                // A snippet is patched in place only when it has text, the view exists and the
                // list is idle; otherwise the event goes on to the full-reload path below.
                if (!snippet.isNullOrBlank() && _binding != null
                    && binding.inboxRecyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    val currentList = adapter?.currentList.orEmpty()
                    val target = currentList.firstOrNull { it.id == targetId }
                    if (target != null) {
                        EventBus.getDefault().removeStickyEvent(UpdateConversationListEvent::class.java)
                        // The unread count is worked out from the event: a row at 2 unread becomes
                        // 3 when read is false and 0 when read is true; the timestamp becomes now
                        // and the mime type plain text to match the snippet.
                        val updated = target.copy(
                            read = updateConversationListEvent.read,
                            timestamp = TimeUtils.getNow(),
                            snippet = snippet,
                            mimeType = MimeType.TEXT_PLAIN,
                            unreadMessageCount = if (updateConversationListEvent.read) 0
                            else target.unreadMessageCount + 1
                        )
                        // An unpinned row moves just before the first unpinned row that is not an
                        // ad. Example: [ad, pinnedA, B, C] with C updated gives others [ad,
                        // pinnedA, B], firstUnpinned 2, so [ad, pinnedA, C, B]; with no unpinned
                        // rows it goes last. A pinned row keeps its place.
                        val updatedList: List<Conversation> = if (!target.pinned) {
                            // Move the conversation to the top of the unpinned, non-ad section
                            val others = currentList.filter { it.id != targetId }
                            val firstUnpinned = others.indexOfFirst {
                                !it.pinned && it.type != ConversationType.UNIFIED_NATIVE_AD_VIEW_TYPE
                            }
                            others.toMutableList().apply {
                                add(if (firstUnpinned < 0) others.size else firstUnpinned, updated)
                            }
                        } else {
                            currentList.map { if (it.id == targetId) updated else it }
                        }
                        adapter?.submitList(updatedList)

                        try {
                            (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
                            (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        return
                    }
                }
            }

            // The event stays sticky here; the pending flag triggers one reload once the current
            // load finishes or scrolling stops.
            if (isLoading || _binding == null || binding.inboxRecyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                pendingListRefresh = true
                return
            }
            EventBus.getDefault().removeStickyEvent(UpdateConversationListEvent::class.java)
            // Each full reload also asks for ads again, or switches them off for premium or
            // unsupported installs.
            if (SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium()) {
                adsLoader.loadAds()
                adsLoader.setAdsReadyListener(this)
            } else {
                adsLoader.setCanShowAds(false)
            }
            loadAndUpdateConversations()

            // When a targeted event meets an empty adapter list, the empty state is rendered at
            // once instead of after the fetch.
            if (updateConversationListEvent.conversationId != -1L && adapter != null && adapter!!.conversations.isEmpty()) {
                checkEmptyViewDisplay()
            }
        }
    }

    /**
     * Each new view starts with a fresh first-load window and no cached inflated areas, since the
     * old references belong to the destroyed view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentInbox2Binding.bind(view)
        // New View -> invalidate view refs and lazy-init state
        classifyProgressView = null
        classifyProgressBar = null
        classifyProgressText = null
        syncFooterView = null
        syncFooterProgress = null
        syncFooterText = null
        hasCompletedFirstLoad = false

        setLabels(binding)
        setObservers()

        // Runs a reload that was deferred because of scrolling as soon as the list settles, unless
        // a load is still running; setConversations then handles it at the end of that load.
        binding.inboxRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && pendingListRefresh && !isLoading()) {
                    pendingListRefresh = false
                    loadAndUpdateConversations()
                }
            }
        })
    }

    /**
     * Bound to viewLifecycleOwner, so updates stop with the view; LiveData hands the latest result
     * to the new observer, which rebuilds the adapter on a recreated view.
     */
    private fun setObservers() {
        viewModel.conversationItems.observe(viewLifecycleOwner) { conversations ->
            // Pass a mutable copy of the list
            setConversations((conversations as List<Conversation>).toMutableList())
        }
    }

    /**
     * Picks the empty-state content: not the default SMS app gives the set-default text and
     * button; default app with all three read permissions hides it; otherwise the permission text
     * shows. The theme tint is re-applied on theme changes through LiveViewManager, and
     * onDestroyView unregisters that binding.
     */
    fun setLabels(binding: FragmentInbox2Binding) {
        if (!Utils.isDefaultSmsApp(mContext)) {

            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            binding.emptyStateText.setText(R.string.mei_default_handler)
            ViewUtil.showViews(binding.emptyStateAction, binding.emptyStateIcon, binding.emptyStateText)
            binding.emptyStateAction.setText(R.string.set_default)
            binding.emptyStateAction.setOnClickListener { onActionClick() }
        } else if (permissions != null && permissions!!.hasPermissionsToReadContacts()
            && permissions != null && permissions!!.hasPermissionsToReadSMS()
            && permissions != null && permissions!!.hasPermissionsToReadPhoneState()
        ) {
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            ViewUtil.hideViews(binding.emptyStateIcon, binding.emptyStateText, binding.emptyStateAction)
        } else {
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            binding.emptyStateText.setText(R.string.read_sms_permission)
            ViewUtil.showViews(binding.emptyStateText, binding.emptyStateIcon)
        }

        LiveViewManager.registerView(CAPreference.THEME, binding) {
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
        }
    }

    /**
     * Adds one ad row at position 0 only for non-premium installs that support ads and pages other
     * than the all label; the row is added even when no native ad is loaded yet, with a null
     * nativeAd. Its ad type is what currentHasItems and the event move logic use to skip it.
     */
    private fun updateWithAds(conversations: MutableList<Conversation>) {
        if (!SlidingTabsFragment.supportsAds() || !SlidingTabsFragment.isNotPremium()) return
        if (argManager != null && argManager!!.labelId == Label.LABEL_ID_ALL) return
        val type2: ConversationType =
            ConversationType.UNIFIED_NATIVE_AD_VIEW_TYPE
        // We will take top position for ads.
        val neededNativeAd: NativeAd? =
            if (adsLoader.nativeAdsFinal != null && !adsLoader.nativeAdsFinal.isEmpty()) adsLoader.nativeAdsFinal.get(
                0
            ) else null
        conversations.add(
            0, Conversation(
                id = 161616161616L,
                nativeAd = neededNativeAd,
                type = type2
            )
        )
    }

    /**
     * Percent of both packs together, or null when the totals are 0 or neither runs. Example:
     * totals 200 and 300 give 500; first pack at 50 gives 50*100/500 = 10; second pack at 100
     * gives (200+100)*100/500 = 60. Integer division rounds down, and the result is held to
     * 0..100.
     */
    private fun syncProgressPct(): Int? {
        val total = com.zenrilor.MessagingApp.firstPackTotal + com.zenrilor.MessagingApp.secondPackTotal
        if (total <= 0) return null
        return when {
            com.zenrilor.MessagingApp.isFirstPackRunning -> (com.zenrilor.MessagingApp.firstPackProgress.get() * 100 / total)
            com.zenrilor.MessagingApp.isSecondPackRunning -> ((com.zenrilor.MessagingApp.firstPackTotal + com.zenrilor.MessagingApp.secondPackProgress.get()) * 100 / total)
            else -> null
        }?.coerceIn(0, 100)
    }

    private fun setConversations(conversations: MutableList<Conversation>) {
        // Worked out before the ad row is added, so an ad alone never counts as results.
        val hasResults = conversations.isNotEmpty()
        Log.d(TAG, "setConversations: count=${conversations.size} folder=$curFolder " +
            "isUpdatingLabels=${com.zenrilor.MessagingApp.isUpdatingLabels} " +
            "isSecondPack=${com.zenrilor.MessagingApp.isSecondPackRunning}")

        if (withAds) {
            updateWithAds(conversations)
        }

        // With no activity the rows are dropped, but isLoading is still cleared so later reloads
        // are not deferred forever.
        if (activity == null) {
            isLoading = false
            return
        }

        // Each row is copied, so the list handed to the adapter holds its own Conversation
        // objects.
        val conversationsCopy = conversations.map { it.copy() }
        val fragment = this
        // Runs once the diff is committed, then waits for the next pre-draw so renderInboxState
        // sees the laid-out list; it is skipped if the view is gone by then.
        val onDiffDone = Runnable {
            val recyclerView = _binding?.inboxRecyclerView ?: return@Runnable
            OneShotPreDrawListener.add(
                recyclerView,
                PreDrawAction(
                    recyclerView,
                    fragment,
                    hasResults
                )
            )
        }

        // The first result on a view builds the layout manager, adapter, listeners and data
        // observer; later results only diff into the existing adapter.
        if (adapter != null) {
            adapter!!.submitList(conversationsCopy, onDiffDone)
        } else {
            mLayoutManager = LinearLayoutManagerWrapper(requireContext())
            binding.inboxRecyclerView.layoutManager = mLayoutManager
            adapter = ConversationListAdapter(this)
            adapter?.submitList(conversationsCopy, onDiffDone)
            // The click listener is held weakly, so the adapter does not keep this fragment alive.
            adapter?.setItemClickListener(WeakReference<BaseListAdapter.ItemClickListener<Conversation>>(this))
            adapter?.setMultiSelectListener(this)
            adapter?.setHasStableIds(true)
            binding.inboxRecyclerView.adapter = adapter
            // Whole-list changes, inserts and removals each refresh the tab strip's unread and
            // muted markers.
            adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    super.onChanged()
                    try {
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
                    } catch (ex: NullPointerException) {
                        ex.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    try {
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
                    } catch (ex: NullPointerException) {
                        ex.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    super.onItemRangeRemoved(positionStart, itemCount)
                    try {
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
                        (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
                    } catch (ex: NullPointerException) {
                        ex.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                }
            })
            // On the first build with ads, the list scrolls to position 1 so the ad row at 0 sits
            // just above the first conversation; the all label shows no ad row, so it stays at 0.
            // With one item, pos 1 is held to itemCount - 1 = 0.
            if (mPosition != 1 && SlidingTabsFragment.isNotPremium() && SlidingTabsFragment.supportsAds()) {
                val pos: Int
                if (argManager != null && argManager!!.labelId == Label.LABEL_ID_ALL) {
                    // No ads on top.
                    pos = 0
                } else {
                    // Place ads on top.
                    pos = 1
                }
                adapter?.let { binding.inboxRecyclerView.scrollToPosition(pos.coerceAtMost(it.itemCount - 1)) }
                mPosition = pos
            } else if (mPosition != 0) {
                adapter?.let { binding.inboxRecyclerView.scrollToPosition(0.coerceAtMost(it.itemCount - 1)) }
                mPosition = 0
            }
        }


        try {
            (mContext as? MainActivity)?.slidingTabsFragment?.updateUnreadCount()
            (mContext as? MainActivity)?.slidingTabsFragment?.updateTabMuted()
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }

        // isLoading drops only after the new list is submitted; a reload deferred during this load
        // is posted so it runs after this call returns, and only if the list is idle.
        isLoading = false
        if (pendingListRefresh && binding.inboxRecyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            pendingListRefresh = false
            binding.inboxRecyclerView.post {
                fragment.loadAndUpdateConversations()
            }
        }
    }

    /**
     * Ad rows are ignored: [ad] gives false, [ad, A] gives true.
     */
    private fun currentHasItems(): Boolean {
        val list = adapter?.currentList ?: return false
        if (list.isEmpty()) return false
        val realItems = list.filter { it.type != ConversationType.UNIFIED_NATIVE_AD_VIEW_TYPE }
        return realItems.isNotEmpty()
    }

    /**
     * Picks one empty-area state in order: rows hide it; a running sync shows the organizing hint
     * with progress; before the first non-empty load on the default SMS app everything is hidden;
     * otherwise "no messages", or the set-default button without the role. The footer and the poll
     * are then set separately.
     */
    fun renderInboxState(hasItems: Boolean) {
        val isClassifying = com.zenrilor.MessagingApp.isFirstPackRunning ||
            com.zenrilor.MessagingApp.isSecondPackRunning
        val b = binding

        // Main empty area
        if (hasItems) {
            // If list has rows, hide main empty elements and progress
            if (b.emptyStateIcon.isVisible) ViewUtil.hideViews(b.emptyStateIcon, b.emptyStateText, b.emptyStateAction)
            classifyProgressView?.visibility = View.GONE
        } else if (isClassifying) {
            // Sync running → organizing hint with progress
            b.emptyStateText.setText(R.string.hint_organizing_folders)
            ensureClassifyProgress()
            val pct = syncProgressPct()
            if (pct != null) {
                classifyProgressBar?.isIndeterminate = false
                classifyProgressBar?.progress = pct
                // A known total gives a determinate bar and a percent label; with no total the bar
                // spins and the label is blank.
                classifyProgressText?.text = "${pct}%"
            } else {
                classifyProgressBar?.isIndeterminate = true
                classifyProgressText?.text = ""
            }
            classifyProgressView?.visibility = View.VISIBLE
            showEmptyCenter()
        } else if (!hasCompletedFirstLoad && Utils.isDefaultSmsApp(mContext)) {
            // Loading from DB — hide everything, no flash of "no messages"
            if (b.emptyStateIcon.isVisible) ViewUtil.hideViews(b.emptyStateIcon, b.emptyStateText, b.emptyStateAction)
            classifyProgressView?.visibility = View.GONE
        } else {
            // Loaded, empty → show "no messages"; without the SMS role the lists stay empty and
            // the "Set as default" state of setLabels shows instead
            if (Utils.isDefaultSmsApp(mContext)) b.emptyStateText.setText(R.string.hint_no_messages)
            else b.emptyStateAction.visibility = View.VISIBLE
            classifyProgressView?.visibility = View.GONE
            showEmptyCenter()
        }

        // Footer sync indicator (only when list has rows but sync is running)
        if (hasItems && isClassifying) {
            ensureSyncFooter().visibility = View.VISIBLE
            val pct = syncProgressPct()
            if (pct != null) {
                syncFooterProgress?.isIndeterminate = false
                syncFooterProgress?.progress = pct
                syncFooterText?.text = "${getString(R.string.hint_organizing_folders)} $pct%"
            } else {
                syncFooterProgress?.isIndeterminate = true
                syncFooterText?.setText(R.string.hint_organizing_folders)
            }
        } else {
            syncFooterView?.visibility = View.GONE
        }

        // Keep the poll loop alive while classification is running; it reschedules itself.
        mLabelsUpdateHandler.removeCallbacks(mLabelsUpdateChecker)
        if (isClassifying) {
            mLabelsUpdateHandler.postDelayed(mLabelsUpdateChecker, 500)
        }
    }

    /**
     * Fades icon and text in to half opacity over 250 ms, only when the icon is not already
     * visible, so repeated renders do not restart the fade.
     */
    private fun showEmptyCenter() {
        val b = binding
        if (b.emptyStateIcon.visibility != View.VISIBLE) {
            b.emptyStateIcon.alpha = 0f
            b.emptyStateText.alpha = 0f
            b.emptyStateIcon.visibility = View.VISIBLE
            b.emptyStateText.visibility = View.VISIBLE
            b.emptyStateIcon.animate().alpha(0.5f).setDuration(250).setListener(null)
            b.emptyStateText.animate().alpha(0.5f).setDuration(250).setListener(null)
        }
    }

    /**
     * Same decision as PreDrawAction, run from the event path without waiting for a draw.
     */
    private fun checkEmptyViewDisplay() {
        renderInboxState(currentHasItems())
    }

    /**
     * Also sets the activity title to Blocked or Inbox; a call with the current value does
     * nothing.
     */
    fun setShowingBlocked(showBlocked: Boolean) {

        if (mShowBlocked != showBlocked) {
            mShowBlocked = showBlocked
            mContext?.setTitle(if (showBlocked) R.string.title_blocked else R.string.Inbox)
            loadAndUpdateConversations()
        }
    }


    /**
     * Does not reload; onCreate's later fetch uses the new filter.
     */
    fun setFolderView(folder: Long) {
        if (curFolder == folder) return
        curFolder = folder
        curLabel = -1L  // clear label selection
    }

    /**
     * Also clears the folder, so a page filters by folder or by label, never both.
     */
    fun setLabelView(label: Long) {
        if (curLabel == label) return
        curLabel = label
        curFolder = -1L  // clear folder selection
    }

    /**
     * Same age and flag test as onStart, so a page that was only paused also catches up.
     */
    override fun onResume() {
        Log.d(TAG, "Resumed")
        super.onResume()
        // Reloads when more than 3600000 TimeUtils units have passed since the last fetch, or when
        // another page or this one flagged a reload.
        if (TimeUtils.getNow() - lastRefreshTime > 3600000 || shouldRefreshOnReenter) {
            loadAndUpdateConversations()
            if (shouldRefreshOnReenter) shouldRefreshOnReenter = false
        }
        Log.v(TAG, "ConversationListFragment resumed: " + (DateFormatter.now() - time))
    }

    /**
     * Walks every page of the tab pager: legacy pages that are added restart their loader, and
     * other list pages are flagged to reload on their next start, except this page, whose caller
     * reloads it directly.
     */
    private fun updateAllConversationsInAllLabels() {
        val slidingTabsFragment = ((mContext as MainActivity).slidingTabsFragment)
        if (slidingTabsFragment != null && slidingTabsFragment.binding != null
            && slidingTabsFragment.binding?.viewpager != null &&
            slidingTabsFragment.binding?.viewpager?.adapter != null
        ) {

            val count = slidingTabsFragment.binding?.viewpager?.adapter?.itemCount ?: 0

            for (i in 0 until count) {
                val pageItem: Fragment? = (((mContext as MainActivity).slidingTabsFragment)
                    ?.binding?.viewpager?.adapter as ConversationListPagerAdapter2?)
                    ?.getPageItemAt(i)
                if (pageItem is ConversationListFragmentLegacy) {
                    if (pageItem.isAdded) pageItem.initLoaderManager()
                } else if (pageItem is ConversationListFragment) {
                    if (pageItem != this) pageItem.shouldRefreshOnReenter = true
                }
            }
        }
    }

    /**
     * Loads the theme's background image as a bitmap, with no disk cache and no hardware bitmap,
     * and sets it on the list at alpha 65 of 255; a failed load or no image gives the plain theme
     * color on the fragment's root view.
     */
    override fun bindBackground() {
        // Only when the view exists
        if (view == null) return

        // A null URI becomes Uri.EMPTY, which the reference check below sends to the plain color
        // branch.
        val uri: Uri = ThemeManager.getBackgroundUri() ?: Uri.EMPTY

        if (uri !== Uri.EMPTY) {
            Glide.with(requireContext())
                .asBitmap()
                .load(uri)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .disallowHardwareConfig()
                )
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The load finishes asynchronously, so the view may already be gone.
                        if (_binding != null && isAdded) {
                            try {
                                val drawable = BitmapDrawable(resources, resource)
                                drawable.alpha = 65
                                binding.inboxRecyclerView.background = drawable
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(ex)
                            }
                        }
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        view?.background = null
                        view?.setBackgroundColor(ThemeManager.getBackgroundColor())
                        super.onLoadFailed(errorDrawable)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            // Fallback when no background image is set
            requireView().apply {
                background = null
                setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        }
    }


    /** The pager shows only its current page's menu: the selection actions, or the inbox menu. */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val main = mContext as? MainActivity ?: return super.onCreateOptionsMenu(menu, inflater)
        inflateToolbar(menu, inflater, main)
    }

    /**
     * In multi-select mode the selection menu is shown: the title shows the count, the label
     * action only for exactly one item, block only when the blocked-conversations preference is
     * on, and each toggle's text and icon follow its weight. Otherwise the inbox menu is shown,
     * with blast for user labels and the shop items gated by preferences.
     */
    fun inflateToolbar(menu: Menu, inflater: MenuInflater, context: MainActivity) {
        if (adapter != null && adapter!!.isInMultiSelectMode) {
            inflater.inflate(R.menu.conversations_selection, menu)
            val suffix = adapter?.selectedItems?.size().toString()

            context.title = context.getString(R.string.title_conversations_selected, suffix)

            menu.findItem(R.id.menu_label).isVisible = adapter?.selectedItems?.size() == 1

            menu.findItem(R.id.menu_block).isVisible = mPrefs!!.getBoolean(
                "pref_key_blocked_enabled",
                false
            )

            // Example: three selected, two unread and one read, gives weight 1, so "mark read"; a
            // tie at 0 also gives "mark read", while ties give "block" and "pin".
            val readStatusWeight = unreadWeight
            menu.findItem(R.id.menu_mark_read).setIcon(
                if (readStatusWeight >= 0) R.drawable.ic_mark_read else R.drawable.ic_mark_unread
            )
            menu.findItem(R.id.menu_mark_read).setTitle(if (readStatusWeight >= 0) R.string.menu_mark_read else R.string.menu_mark_unread)
            menu.findItem(R.id.menu_block).setTitle(
                if (blockedWeight > 0) R.string.menu_unblock_conversations
                else R.string.menu_block_conversations
            )
            menu.findItem(R.id.menu_block).setIcon(
                if (blockedWeight > 0) R.drawable.ic_lock_open_black_24dp
                else R.drawable.ic_lock_outline_black_24dp
            )
            menu.findItem(R.id.menu_pin_conversation).setTitle(
                if (pinnedWeight > 0) R.string.menu_unpin_conversations
                else R.string.menu_pin_conversations
            )
            menu.findItem(R.id.menu_delete_failed).setVisible(doSomeHaveErrors())
            super.onCreateOptionsMenu(menu, inflater)
        } else {
            inflater.inflate(R.menu.conversations, menu)
            context.setTitle(R.string.Inbox)
            menu.findItem(R.id.menu_show_mei_messages).setVisible(false)
            // a text goes out to every thread of a label the user made
            menu.findItem(R.id.menu_blast).setVisible(!label.isSpecial() && label.labelId != -1L)
            menu.findItem(R.id.menu_my_personality).setVisible(false)
            // && binds tighter than ||, so the shop items show when logged in and either both the
            // stats-features and whole-upload flags are set, or the messaging-stream flag is set.
            val visibleShopFeatures = (CAPreferences.getBoolean(
                CAPreference.MEI_DATA_LOGGED_IN
            )
                    && CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)
                    && CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)
                    || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    && CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM))
            menu.findItem(R.id.menu_my_credits).setVisible(visibleShopFeatures)
            menu.findItem(R.id.menu_redeem_code).setVisible(visibleShopFeatures)
            menu.findItem(R.id.menu_remove_ads)
                .setVisible(SlidingTabsFragment.supportsAds() && SlidingTabsFragment.isNotPremium())
            super.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * +1 for each selected thread that is blocked and -1 for each that is not, so a positive value
     * means most of the selection is blocked; two blocked and one not gives 1, so "unblock".
     */
    private val blockedWeight: Int
        get() {
            var weight = 0
            for (conversation in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
                weight += if (BlockedConversationHelper.isConversationBlocked(
                        mPrefs,
                        conversation.id
                    )
                ) 1 else -1
            }
            return weight
        }

    /**
     * +1 per unread selection and -1 per read one, so 0 or more means at least half are unread.
     */
    private val unreadWeight: Int
        get() {
            var weight = 0
            for (conversation in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
                weight += if (conversation.read) -1 else 1
            }
            return weight
        }

    /**
     * Positive when pinned selections outnumber unpinned ones, which turns the action into unpin.
     */
    private val pinnedWeight: Int
        get() {
            var weight = 0
            for (conversation in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
                weight += if (conversation.pinned) 1 else -1
            }
            return weight
        }

    /**
     * True as soon as one selected conversation has its error flag set; this shows the
     * delete-failed action.
     */
    private fun doSomeHaveErrors(): Boolean {
        for (conversation in Utils.getValuesFromSparseArrayNew(adapter!!.selectedItems)) {
            if (conversation.mHasError) return true
        }
        return false
    }

    /**
     * Gallery and label fall through to super without returning true; every other handled item
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search_messages -> {
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.main_fragment_container, SearchFragment(), SearchFragment::class.java.simpleName)
                    .addToBackStack(null)
                    .commit()
                return true
            }

            R.id.menu_blast -> {
                BlastDialog.newInstance(label.labelId, label.name ?: "")
                    .setContext(requireActivity() as CACompatActivity).show()
                return true
            }

            R.id.menu_open_galley -> {
                val intent = Intent(mContext, GalleryActivity::class.java)
                // -1 as the conversation id opens the gallery without a single conversation.
                intent.putExtra(GalleryActivity.EXTRA_CONVERSATION_ID, -1L)
                startActivity(intent)
            }

            R.id.menu_show_mei_messages -> {
                val intent = Intent(mContext, MeiMessagesActivity::class.java)
                intent.putExtra("contact_id", CrushhUtils.getLoggedInUser(mContext).id)
                startActivity(intent)
                return true
            }

            R.id.menu_my_credits -> {
                startActivity(Intent(mContext, CreditBalanceActivity::class.java))
                return true
            }

            R.id.menu_redeem_code -> {
                startActivity(Intent(mContext, RedeemCreditsActivity::class.java))
                return true
            }

            // Ads go with an ads subscription (SlidingTabsFragment.isPremium).
            R.id.menu_remove_ads -> {
                startActivity(Intent(mContext, SubscriptionActivity::class.java))
                return true
            }

            R.id.menu_settings -> {
                startActivity(Intent(activity, SettingsActivity::class.java))
                return true
            }

            R.id.menu_label -> {
                // The label action shows only for exactly one selection, so valueAt(0) is that
                // conversation.
                val list = adapter?.selectedItems
                if (list != null && list.size() > 0) {
                    val c = list.valueAt(0)
                    spawnLabelManager(c)
                    adapter?.disableMultiSelectMode(true)
                }
            }

            R.id.menu_delete_failed -> {
                // The selected keys are passed before multi-select is cleared below, so the dialog
                // keeps its own copy of them.
                DialogHelper.showDeleteFailedMessagesDialog(
                    (mContext as MainActivity),
                    Utils.getKeySetForMessageNew(adapter!!.selectedItems)
                )
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_delete -> {
                DialogHelper.showDeleteConversationsDialog(
                    requireActivity() as CACompatActivity,
                    Utils.getKeySetForMessageNew(adapter?.selectedItems)
                )
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_done -> {
                adapter!!.disableMultiSelectMode(true)
                return true
            }

            R.id.menu_block -> {
                // The weight is read once before the loop, so the whole selection goes in one
                // direction.
                val unblock = this.blockedWeight > 0
                // Every selected key goes the same way, either all unblocked or all blocked with
                // MANUAL_LIST as the source.
                for (key in Utils.getKeySetForMessageNew(adapter?.selectedItems)) {
                    if (unblock) {
                        BlockingFunnel.unblock(requireContext(), key, null)
                    } else {
                        BlockingFunnel.block(requireContext(), key, null, BlockingFunnel.Source.MANUAL_LIST)
                    }
                }
                adapter?.disableMultiSelectMode(true)
                // Reloads this page at once and flags the other pages, since a blocked thread
                // leaves every list.
                loadAndUpdateConversations()
                updateAllConversationsInAllLabels()
                return true
            }

            R.id.menu_mark_read -> {
                val handler = Handler(Looper.getMainLooper())
                // unreadWeight, the selected keys and the context are read on the main thread
                // before the background thread starts.
                val markRead = unreadWeight >= 0
                val threadIds = Utils.getKeySetForMessageNew(adapter?.selectedItems)
                val ctx = requireContext()
                // Both the legacy conversation and the DataSource copy are updated for each thread
                // id, then the main thread clears selection and reloads this page and the others.
                Thread {
                    Log.d(TAG, "$threadIds")
                    for (threadId in threadIds) {
                        Log.d(TAG, "threadId")
                        if (markRead) {
                            ConversationLegacy(ctx, threadId)
                                .markRead()
                            DataSource.readConversation(ctx, threadId)
                        }
                        else {
                            ConversationLegacy(ctx, threadId)
                                .markUnread()
                            DataSource.unreadConversation(ctx, threadId)
                        }
                    }

                    handler.post {
                        adapter?.disableMultiSelectMode(true)
                        loadAndUpdateConversations()
                        updateAllConversationsInAllLabels()
                    }
                }.start()
                return true
            }

            R.id.menu_pin_conversation -> {
                // One thread per selected conversation, each saving the pin state in preferences
                // and in DataSource and then reloading this page and flagging the others, so N
                // selections cause N reloads.
                val unpin = this.pinnedWeight > 0
                for (conversation in Utils.getValuesFromSparseArrayNew(this.adapter!!.selectedItems)) {
                    val mHandler = Handler(Looper.getMainLooper())
                    if (unpin) {
                        Thread {
                            PinnedConversationHelper.unpinConversation(
                                this.mPrefs,
                                conversation.id
                            )
                            conversation.pinned = false
                            DataSource.updateConversationSettings(requireActivity(), conversation)
                            mHandler.post {
                                loadAndUpdateConversations()
                                updateAllConversationsInAllLabels()
                            }
                        }.start()
                    } else {
                        Thread {
                            PinnedConversationHelper.pinConversation(
                                this.mPrefs,
                                conversation.id
                            )
                            conversation.pinned = true
                            DataSource.updateConversationSettings(requireActivity(), conversation)
                            mHandler.post {
                                loadAndUpdateConversations()
                                updateAllConversationsInAllLabels()
                            }
                        }.start()
                    }
                }
                // Multi-select is cleared right away, while the pin threads started above are
                // still running. Each thread holds its own conversation reference, and
                // pinnedWeight is read once before the loop.
                adapter!!.disableMultiSelectMode(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2354 is the request code askDefaultSms uses; the main activity reloads its view whatever
        // the result code, so a newly granted role takes effect.
        if (requestCode == 2354) {
            val mainActivity = (mContext as MainActivity)
            mainActivity.reloadViewFragment()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a new page for a given label, using this page's label when none is given.
     */
    override val createFragment: (Label) -> Fragment
        get() = { label: Label? -> newInstance(label ?: this.label) }

    /**
     * Stops the future-blocked observer registered in onCreate's delayed task.
     */
    override fun onDestroy() {
        super.onDestroy()
        BlockedConversationHelper.FutureBlockedConversationObservable.getInstance()
            .deleteObserver(this)
    }

    /**
     * Stops the organizing poll, detaches contact listeners from the visible row holders,
     * unregisters the theme hook and drops the adapter; _binding is cleared last because each
     * earlier step still reads it.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mLabelsUpdateHandler.removeCallbacks(mLabelsUpdateChecker)

        try {
            // Only attached children are visited; the try block keeps a failing holder lookup from
            // stopping the rest of the teardown.
            for (i in 0..<binding.inboxRecyclerView.childCount) {
                val rv = binding.inboxRecyclerView.getChildAt(i)
                val vh = binding.inboxRecyclerView.getChildViewHolder(rv)
                if (vh is ConversationListViewHolder) {
                    Contact.removeListener(vh.mContactListener)
                    vh.mContactListener = null
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        LiveViewManager.unRegisterView(CAPreference.THEME, binding)

        // The next view builds a new adapter in setConversations, and its first-build scroll runs
        // again.
        adapter = null

        binding.inboxRecyclerView.adapter = null
        _binding = null
    }

    /**
     * In multi-select mode a tap toggles selection; otherwise the page is flagged to reload on
     * return and openConversation runs in lifecycleScope, which is cancelled with the fragment.
     */
    override fun onItemClick(item: Conversation?, view: View?) {
        if (adapter != null && adapter!!.isInMultiSelectMode) {
            if (item != null) adapter?.toggleSelection(item.id, item)
        } else {
            val ctx = mContext
            if (ctx != null && item != null) {
                shouldRefreshOnReenter = true
                lifecycleScope.launch { openConversation(ctx, item) }
            }
        }
    }

    /**
     * Replaces any open "labels" dialog with a new LabelsFragment for the conversation, or -1 with
     * none, added to the back stack; the listener is attached right after show and is called when
     * labels change.
     */
    fun spawnLabelManager(conversation: Conversation?) {
        val ft = getChildFragmentManager().beginTransaction()
        val prev = getChildFragmentManager().findFragmentByTag("labels")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        val fragment: LabelsFragment?
        if (conversation != null) {
            fragment = LabelsFragment.newInstance(conversation.id)
        } else {
            fragment = LabelsFragment.newInstance(-1)
        }
        fragment.show(ft, "labels")


        fragment.setListener(object : LabelsFragment.OnFragmentInteractionListener {
            // Rebuilds the tabs, then refreshes pages: legacy pages restart their loader if added;
            // with no label id every list page is flagged; otherwise only pages for that label
            // reload now if added, or on their next start.
            override fun onFragmentInteraction(labelId: Long?) {

                (mContext as MainActivity).slidingTabsFragment?.updateTabs()

                if ((mContext as MainActivity).slidingTabsFragment != null && (mContext as MainActivity).slidingTabsFragment!!.binding != null
                    && (mContext as MainActivity).slidingTabsFragment!!.binding!!.viewpager != null &&
                    (mContext as MainActivity).slidingTabsFragment!!.binding!!.viewpager.adapter != null
                ) {
                    val count =
                        (mContext as MainActivity).slidingTabsFragment!!.binding!!.viewpager
                            .adapter!!.itemCount
                    for (i in 0..<count) {
                        val pageItem: Fragment? = (((mContext as MainActivity).slidingTabsFragment
                            ?.binding?.viewpager?.adapter) as ConversationListPagerAdapter2?)
                            ?.getPageItemAt(i)
                        if (pageItem is ConversationListFragmentLegacy) {
                            if (pageItem.isAdded) pageItem.initLoaderManager()
                        } else if (pageItem is ConversationListFragment) {
                            if (labelId == null) pageItem.shouldRefreshOnReenter = true
                            else if (pageItem.argManager?.labelId == labelId) {
                                if (pageItem.isAdded) pageItem.loadAndUpdateConversations()
                                else pageItem.shouldRefreshOnReenter = true
                            }
                        }
                    }
                }
            }

            override fun onFragmentDismiss() {
                Log.d(TAG, "Dialog dismissed")
            }
        })
    }

    /**
     * In multi-select mode a long press toggles selection; otherwise it starts a drag carrying the
     * conversation id as plain text under the "thread" label.
     */
    override fun onItemLongClick(item: Conversation?, view: View?) {
        if (adapter != null && adapter!!.isInMultiSelectMode) {
            if (item != null) adapter?.toggleSelection(item.id, item)
            return
        } else {
            val conversationId = item!!.id.toString()

            /* Create Clip for Thread ID */
            val threadItem = ClipData.Item(conversationId)
            val dragData = ClipData(
                "thread", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN),
                threadItem
            )

            // The listener sits on the fragment's root view and removes itself when the drag ends;
            // a drop that no target accepted toggles the item's selection again.
            requireView().setOnDragListener(View.OnDragListener { view: View, dragEvent: DragEvent ->
                when (dragEvent.action) {
                    DragEvent.ACTION_DRAG_ENDED -> {
                        /* Make Visible */
                        view.visibility = View.VISIBLE

                        /* For drag that was not accepted anywhere, remove 'Active' status */
                        if (!dragEvent.result) adapter?.toggleSelection(
                            item.id,
                            item
                        )

                        /* Clear Drag Listener */
                        view.setOnDragListener(null)
                        true
                    }

                    DragEvent.ACTION_DRAG_STARTED -> {
                        view.visibility = View.VISIBLE
                        true
                    }

                    else -> false
                }
            })

            /* Build Shadow & Start Drag */
            if (view != null) {
                ViewCompat.startDragAndDrop(
                    view, dragData,
                    View.DragShadowBuilder(view), null, 0
                )
            }
        }
    }

    /**
     * Rebuilds the menu so inflateToolbar switches between the selection and inbox menus, and
     * swaps the main button's icon between accept and add with the theme's on-primary tint.
     */
    override fun onMultiSelectStateChanged(enabled: Boolean) {
        mContext?.invalidateOptionsMenu()

        (mContext as MainActivity).slidingTabsFragment?.bindingFab?.fab
            ?.setImageResource(if (enabled) R.drawable.ic_accept else R.drawable.ic_add)

        (mContext as MainActivity).slidingTabsFragment?.bindingFab?.fab?.drawable
            ?.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Each selection change rebuilds the menu so the count and weight-based labels stay current.
     */
    override fun onItemAdded(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    override fun onItemRemoved(id: Long) {
        mContext?.invalidateOptionsMenu()
    }

    /**
     * Reloads when stale or flagged, fetches user-level stats when all four preferences are set,
     * and then registers with EventBus; a reload started here has already raised isLoading, so a
     * sticky event that needs a full reload is deferred instead of fetching twice.
     */
    override fun onStart() {
        super.onStart()
        if (TimeUtils.getNow() - lastRefreshTime > 3600000 || shouldRefreshOnReenter) {
            loadAndUpdateConversations()
            if (shouldRefreshOnReenter) shouldRefreshOnReenter = false
        }

        Log.d(TAG, "onStarted")
        Log.v(
            TAG,
            "ConversationListFragment onStarted: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()

        if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN) &&
            CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES) &&
            CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) &&
            CAPreferences.getBoolean(CAPreference.IS_CURRENT_SUBSCRIBER)
        ) {
            try {
                UploadUtil.fetchMEIMessageUserLevelStats(
                    mContext, false, null
                )
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }

        EventBus.getDefault().register(this@ConversationListFragment)
        Log.d(TAG, "Event Bus Registered")

        Log.v(
            TAG,
            "ConversationListFragment onStarted Finished: " + (DateFormatter.now() - time)
        )
        time = DateFormatter.now()
    }

    /**
     * Events posted while stopped are not lost if sticky; they are delivered on the next
     * registration in onStart.
     */
    override fun onStop() {
        Log.d(TAG, "onStopped")

        EventBus.getDefault().unregister(this@ConversationListFragment)
        Log.d(TAG, "Event Bus Unregistered")

        super.onStop()
    }

    /**
     * Called by the future-blocked observable when its set changes; the page reloads so blocked
     * threads move in or out.
     */
    override fun update(o: Observable?, arg: Any?) {
        loadAndUpdateConversations()
    }

    /**
     * One-shot pre-draw step after each diff: closes the first-load window when there were
     * results, renders the empty state, and refreshes the tab strip's unread and muted markers.
     */
    private class PreDrawAction(
        private val recyclerView: RecyclerView?,
        private val host: ConversationListFragment,
        private val hasResults: Boolean
    ) : Runnable {
        override fun run() {
            // The pre-draw can come after the fragment was removed or its view destroyed, so both
            // are checked.
            if (!host.isAdded || host._binding == null) return

            // Any render caused by real data means the first-load window has closed.
            if (hasResults) {
                host.hasCompletedFirstLoad = true
            }

            host.renderInboxState(hasResults)

            // Nav-tab stripes
            try {
                val mainActivity = host.mContext as MainActivity
                if (mainActivity.slidingTabsFragment != null) {
                    mainActivity.slidingTabsFragment!!.updateUnreadCount()
                    mainActivity.slidingTabsFragment!!.updateTabMuted()
                }
            } catch (ex: NullPointerException) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    companion object {
        /** The list fragment created last, while it lives. */
        val instance: ConversationListFragment?
            get() = conversationListFragment?.get() as ConversationListFragment?

        fun newInstance(label: Label): ConversationListFragment {
            val args = Bundle()
            args.putBoolean("is_box", label.isBox)
            args.putLong("label_id", label.labelId)
            args.putLong("box_id", label.boxId)
            args.putParcelable("label", label)
            val fragment = ConversationListFragment()
            fragment.label = label
            fragment.setArguments(args)
            return fragment
        }

        val TAG: String = ConversationListFragment::class.java.getSimpleName()

        /**
         * The empty state's "Set as default" (of the lists and the stream): from Q onward the
         * default SMS app is requested through RoleManager, before Q with the Telephony
         * change-default intent. Both report back with request code 2354.
         */
        @JvmStatic
        fun askDefaultSms(fragment: Fragment) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = fragment.requireActivity().getSystemService(
                    RoleManager::class.java
                )
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    // When the role is already held nothing is requested; when the role is
                    // unavailable nothing happens at all.
                    if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
                        Log.d(TAG, "role")
                        // role has already been acquired
                    } else {
                        val roleRequestIntent =
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                        fragment.startActivityForResult(roleRequestIntent, 2354)
                    }
                }
            } else {
                val intent = Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, fragment.requireContext().packageName)
                fragment.startActivityForResult(intent, 2354)
            }
        }

        /** One listener for every list: the copy is marked made, and the lists reload. */
        private val databaseSyncListener = object : ProgressUpdateListener {
            override fun onDone() {
                CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true)
                // Id -1 and no snippet send each list that receives it down the full-reload path;
                // sticky, so a list that is stopped now gets it on its next onStart.
                EventBus.getDefault().postSticky(UpdateConversationListEvent(-1L, null))
            }

            // Progress is not shown by the lists.
            override fun onProgressUpdate(current: Int) {}
        }
        /**
         * Holds the most recently created instance weakly, so instance can be null after
         * garbage collection.
         */
        private var conversationListFragment: WeakReference<CAFragment?>? = null
    }

    /**
     * Read and cleared in onStart and onResume; other pages, the label dialog and taps set it so
     * the page reloads when it comes back.
     */
    @JvmField
    var shouldRefreshOnReenter = false

    /**
     * Called by the empty-state button listener set in setLabels.
     */
    @OnClick
    fun onActionClick() = askDefaultSms(this)

    /**
     * Reloads so setConversations adds the ad row with the loaded native ad.
     */
    override fun onAdsReady() {
        withAds = true
        loadAndUpdateConversations()
    }

    /**
     * Reloads without the ad row; withAds stays false until onAdsReady.
     */
    override fun onAdsFailed() {
        withAds = false
        loadAndUpdateConversations()
    }
}
