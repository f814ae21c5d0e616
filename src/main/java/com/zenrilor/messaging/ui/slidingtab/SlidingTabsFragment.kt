/*
 * Builds the main pager from the labels that SlidingTabViewModel loads. onViewCreated starts the
 * load, and each result goes to setTabs, which either rebuilds the pages and tab mediator or
 * refreshes the lists already shown. After every build, the tabs get the unread count and muted
 * marks. Tabs also take threads dragged onto them. The static instance lets other screens reach
 * this fragment, and the poll card takes sticky EventBus poll events between onStart and onStop.
 */
package com.zenrilor.messaging.ui.slidingtab

import android.content.Intent
import android.os.Bundle
import android.provider.Telephony
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.google.android.material.tabs.TabLayoutMediator
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentMainBinding
import com.zenrilor.databinding.ViewFabContainerBinding
import com.zenrilor.messaging.blocking.BlockingFunnel
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.ui.base.CAFragment
import com.zenrilor.messaging.ui.conversationlist.ConversationListFragment
import com.zenrilor.messaging.ui.conversationlist.ConversationListPagerAdapter2
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.labels.LabelsFragment
import com.zenrilor.messaging.ui.stream.StreamInstanceManager
import com.zenrilor.messaging.crushh.events.PollReceivedEvent
import com.zenrilor.messaging.ui.views.MATabPageItem
import com.zenrilor.messaging.ui.views.PollView
import com.zenrilor.poll.fragments.PollDiscussionsListingFragment
import com.zenrilor.poll.fragments.PollListingFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

/**
 * The main screen's pager: one tab per visible label of thread_labels, in its order. Boxes and tags
 * open a conversation list, the stream box the stream feed, the two poll boxes the poll listing and
 * the poll discussions. The folder tabs sit above, the new-message button over the pages.
 */
class SlidingTabsFragment : CAFragment() {

    /**
     * Null outside the view's lifetime, and every method that touches views returns early when it
     * is null.
     */
    var binding: FragmentMainBinding? = null
    /**
     * The new-message button container, which is inflated on its own and added to contentLayout.
     */
    var bindingFab: ViewFabContainerBinding? = null

    private val viewModel: SlidingTabViewModel by viewModels()
    /**
     * The labels whose tabs are shown, menu box excluded, in tab order; tab positions index into
     * this array.
     */
    private var labels: Array<Label> = emptyArray()
    /**
     * Detached before each rebuild and in onDestroyView, so tabs are never tied to an old adapter.
     */
    private var mediator: TabLayoutMediator? = null
    /** The poll card over the pages: the stored polls' questions, answered in place. */
    private var pollView: PollView? = null

    /**
     * The card shows itself on an alert and hides when the next poll is posted; isViewAlive tells
     * it when the view is gone.
     */
    private val pollViewListener = object : PollView.IPollViewListener {
        override fun onShowPollAlert() { pollView?.showPollView(true) }
        override fun onPollAnswered() {}
        override fun onPostNextPoll() { pollView?.showPollView(false) }
        override fun onPostNextQuestion() {}
        override fun onQuestionAnswered() {}
        override fun isViewAlive(): Boolean = isAdded && binding != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the view exists, so getInstance can return a fragment whose binding is still
        // null.
        instance = WeakReference(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentMainBinding.bind(inflater.inflate(R.layout.fragment_main, container, false))
        binding = b
        // Inflated without attaching and then added, so the button sits over the pages in
        // contentLayout.
        val fab = inflater.inflate(R.layout.view_fab_container, b.contentLayout, false)
        b.contentLayout.addView(fab)
        bindingFab = ViewFabContainerBinding.bind(fab)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        // the tab strip and the new-message button follow a new theme colour at once
        LiveViewManager.registerView(CAPreference.THEME, b) {
            b.folderContainer.setBackgroundColor(ThemeManager.getColor())
            b.folderTabs.applyTheme()
            bindingFab?.fab?.background = ThemeManager.getPressedColorRippleDrawable()
        }
        // The overlay covers the pages until setTabs or onFirstContentReady hides it.
        b.loadingOverlay.visibility = View.VISIBLE
        b.manageTabsButton.setOnClickListener { showLabels() }
        bindingFab?.fab?.setOnClickListener {
            startActivity(Intent(requireContext(), CreateMessageActivity::class.java))
        }
        // Observed with the view's lifecycle, so results that arrive after onDestroyView are not
        // delivered.
        viewModel.labelItems.observe(viewLifecycleOwner) { setTabs(it) }
        // The application context is passed, so the load does not hold on to the activity.
        viewModel.fetchData(requireContext().applicationContext)
        b.pollViewStub.layoutResource = R.layout.poll_view
        // the card loads the stored polls now, a poll push's sticky event among them: drop the event so they load once
        EventBus.getDefault().removeStickyEvent(PollReceivedEvent::class.java)
        pollView = PollView(requireActivity(), b.pollViewStub.inflate(), pollViewListener, this)
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers any pending sticky PollReceivedEvent to onPollReceived at once.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** A poll pushed to the phone was stored: the card loads the stored polls again. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onPollReceived(event: PollReceivedEvent) {
        // Removing the sticky event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        pollView?.onPollReceived(event)
    }

    /** The box whose page shows when the tabs are built. */
    private var pendingBox: Long? = null

    /** Shows the page of the box [boxId] (one of Label's BOX_ ids) once the tabs are there. */
    fun showBox(boxId: Long) {
        // Kept until setTabs runs. If tabs already exist, a reload is started so that setTabs runs
        // again and applies it.
        pendingBox = boxId
        if (labels.isNotEmpty()) updateTabs()
    }

    /** The "skip" mark that follows a swipe of the poll card. */
    fun getSkipView(): View? = binding?.skipView

    /**
     * Builds the pages from the labels; the menu box has no page (the manage button opens it). When
     * the tabs are the same labels as shown (same ids, names and order) the pages stay, so a dialog
     * open over one stays too, and their lists load again.
     */
    private fun setTabs(items: Array<Label>) {
        val b = binding ?: return
        // The menu box gets no page: labels [All, Menu, Unread] give the tabs All and Unread at
        // positions 0 and 1.
        val shown = items.filter { it.boxId != Label.BOX_MENU.toLong() }.toTypedArray()
        val pages = b.viewpager.adapter as? ConversationListPagerAdapter2
        // contentEquals compares the labels one by one using Label equality.
        val same = pages != null && shown.contentEquals(labels)
        labels = shown
        if (same) {
            for (i in 0 until pages!!.itemCount) {
                val page = pages.getPageItemAt(i) as? ConversationListFragment ?: continue
                // A page that is not attached is flagged to reload when it is shown again, rather
                // than loading now.
                if (page.isAdded) page.loadAndUpdateConversations() else page.shouldRefreshOnReenter = true
            }
        } else {
            val tabs: List<MATabPageItem> = labels.map { pageFor(it) }
            // The old mediator is detached before the adapter changes, so it stops syncing tabs
            // with the old pages.
            mediator?.detach()
            // The current page is kept across the rebuild only while its index still exists; page
            // 3 with only two labels falls back to the pager's default.
            val current = b.viewpager.currentItem
            b.viewpager.adapter = ConversationListPagerAdapter2(this, tabs)
            mediator = TabLayoutMediator(b.folderTabs, b.viewpager) { tab, position ->
                tab.text = labels.getOrNull(position)?.name
                // The drop target is looked up by this position in labels when the drag happens,
                // not when the tab is built.
                tab.view.setOnDragListener { _, event -> onThreadDragged(position, event) }
            }.also { it.attach() }
            if (current in labels.indices) b.viewpager.setCurrentItem(current, false)
        }
        // A box requested through showBox overrides the kept page, and an id that matches no tab
        // leaves the page alone. The request is cleared either way.
        labels.indexOfFirst { it.boxId == pendingBox }.takeIf { it >= 0 }?.let { b.viewpager.setCurrentItem(it, false) }
        pendingBox = null
        b.loadingOverlay.visibility = View.GONE
        updateUnreadCount()
        updateTabMuted()
    }

    /**
     * A thread dragged out of a conversation list (its id as the "thread" clip) onto a tab: the
     * blocked box blocks it, a label the user made labels it. Other tabs take no drop, so the drag
     * ends unhandled there and the list selects the thread instead.
     */
    private fun onThreadDragged(position: Int, event: DragEvent): Boolean {
        // A position past the end of labels takes nothing.
        val label = labels.getOrNull(position) ?: return false
        // The blocked box and every label that is not special take drops.
        val takesDrop = label.boxId == Label.BOX_BLOCKED || !label.isSpecial()
        when (event.action) {
            // The answer to the start event decides whether this tab gets the drag's further
            // events; a clip whose label is not "thread" is refused.
            DragEvent.ACTION_DRAG_STARTED -> return takesDrop && event.clipDescription?.label?.toString() == "thread"
            DragEvent.ACTION_DROP -> {
                val context = context ?: return false
                // The text of the first clip item must parse as a long, or the drop is refused.
                val threadId = event.clipData?.getItemAt(0)?.text?.toString()?.toLongOrNull() ?: return false
                if (label.boxId == Label.BOX_BLOCKED) {
                    // the blocked observer reloads every list
                    BlockingFunnel.block(context, threadId, null, BlockingFunnel.Source.DROP_ON_TAB)
                } else {
                    ContactsDatabase(context.applicationContext).labelThread(threadId, label.labelId)
                    val pages = binding?.viewpager?.adapter as? ConversationListPagerAdapter2 ?: return true
                    for (i in 0 until pages.itemCount) {
                        val page = pages.getPageItemAt(i) as? ConversationListFragment ?: continue
                        // Only pages of that label are flagged, and they reload when entered again
                        // rather than now.
                        if (page.argManager?.labelId == label.labelId) page.shouldRefreshOnReenter = true
                    }
                }
                return true
            }
        }
        // Other drag events, such as entering or leaving the tab, answer with whether the tab
        // takes drops.
        return takesDrop
    }

    private fun pageFor(label: Label): MATabPageItem = when (label.boxId) {
        // The stream page is created with a Conversation whose id is -1.
        BOX_STREAM -> StreamInstanceManager.newInstance(Conversation(id = -1L), label = label)
        BOX_POLLS -> PollListingFragment.newInstance(label)
        BOX_POLL_DISCUSSIONS -> PollDiscussionsListingFragment.newInstance(label)
        else -> ConversationListFragment.newInstance(label)
    }

    private fun showLabels() {
        val ft = childFragmentManager.beginTransaction()
        // Any earlier labels dialog is removed in the same transaction, so only one is shown.
        childFragmentManager.findFragmentByTag("labels")?.let { ft.remove(it) }
        // On the back stack, so Back closes the dialog.
        ft.addToBackStack(null)
        val fragment = LabelsFragment.newInstance(-1)
        fragment.setListener(object : LabelsFragment.OnFragmentInteractionListener {
            override fun onFragmentInteraction(labelId: Long?) {
                // Any change made in the dialog reloads the labels.
                updateTabs()
            }

            // labels moved, hidden or renamed in the dialog show once it closes
            override fun onFragmentDismiss() {
                updateTabs()
            }
        })
        fragment.show(ft, "labels")
    }

    /** Reads the labels again (after one was added, renamed, hidden or deleted). */
    fun updateTabs() {
        // Skipped when the fragment is detached, because requireContext would throw.
        if (!isAdded) return
        viewModel.fetchData(requireContext().applicationContext)
    }

    /** A thread showed the last of [contactId]'s Mei alerts: the tabs and their pages load again. */
    fun onPostNextAlert(contactId: String) {
        updateTabs()
    }

    /** The first page has content: the loading shimmer goes. */
    fun onFirstContentReady() {
        binding?.loadingOverlay?.visibility = View.GONE
    }

    /** The "all" and "unread" boxes show how many threads hold unread messages. */
    fun updateUnreadCount() {
        val b = binding ?: return
        val context = context ?: return
        val unread = try {
            // Counts the threads with read = 0 through the simple threads query: three such
            // threads give "All (3)" and "Unread (3)".
            context.contentResolver.query(
                Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                arrayOf(Telephony.Threads._ID), "${Telephony.Threads.READ} = 0", null, null
            )?.use { it.count } ?: 0
        } catch (e: Exception) {
            // Any query failure shows no count rather than failing the screen.
            0
        }
        labels.forEachIndexed { i, label ->
            val tab = b.folderTabs.getTabAt(i) ?: return@forEachIndexed
            // Every other tab gets its plain name back, so an old count never stays on it.
            tab.text = if (unread > 0 && (label.boxId == BOX_ALL || label.boxId == BOX_UNREAD))
                "${label.name} ($unread)" else label.name
        }
    }

    /** A label whose notifications are off shows the muted mark on its tab. */
    fun updateTabMuted() {
        val b = binding ?: return
        val context = context ?: return
        val db = ContactsDatabase(context.applicationContext)
        labels.forEachIndexed { i, label ->
            val tab = b.folderTabs.getTabAt(i) ?: return@forEachIndexed
            // Boxes never show the mark; a label shows it only when its notification setting reads
            // 0.
            val muted = !label.isBox && db.getLabelNotifications(label.labelId) == 0
            if (muted) tab.setIcon(R.drawable.ic_notifications_off) else tab.icon = null
        }
    }

    override fun onDestroyView() {
        // The poll card is released before the binding it lives in is cleared.
        pollView?.destroy()
        pollView = null
        mediator?.detach()
        mediator = null
        binding = null
        bindingFab = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cleared only while it still points to this fragment, so a newer fragment created in the
        // meantime stays reachable.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val TAG = "SlidingTabsFragment"
        /** thread_labels box ids (the box column that ContactsDatabase.insertBoxes seeds). */
        const val BOX_STREAM = Label.BOX_STREAM
        const val BOX_ALL = Label.BOX_ALL
        const val BOX_UNREAD = Label.BOX_UNREAD
        const val BOX_POLLS = Label.BOX_POLLS
        const val BOX_POLL_DISCUSSIONS = Label.BOX_POLL_DISCUSSIONS

        /**
         * Weak, so the static field does not keep a destroyed fragment alive.
         */
        private var instance: WeakReference<SlidingTabsFragment>? = null

        @JvmStatic
        fun newInstance() = SlidingTabsFragment()

        /** The pager that is on screen, if any. */
        @JvmStatic
        fun getInstance(): SlidingTabsFragment? = instance?.get()

        /** Ads are shown where the app's configuration allows them. */
        @JvmStatic
        fun supportsAds(): Boolean =
            com.zenrilor.MessagingApp.application.resources.getBoolean(R.bool.supports_ads)

        /** An ads subscription, or ads-free bought or redeemed with credits. */
        @JvmStatic
        fun isPremium(): Boolean =
            CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_SUBSCRIBER) ||
                CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_FREE) ||
                CAPreferences.getBoolean(CAPreference.IS_CURRENT_ADS_FREE_REDEEMED)

        @JvmStatic
        fun isNotPremium(): Boolean = !isPremium()
    }
}
