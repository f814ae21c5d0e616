/*
 * Shows a conversation's rich stream cards and fills them in the background. loadMessages reads up
 * to 8000 card messages on a worker thread and posts the cursor to the adapter on the main thread;
 * loadMore and loadMoreInSilent take ten unprocessed messages at a time and walk them row by row
 * through fetchStreamCards into myFunction. For each message, myFunction asks several sources
 * through GetRequestWork, stores successful cards with insertRichCard and marks failed lookups as
 * processed. It tracks completion in the hasFinish arrays and in counters shared by the whole
 * batch. A batch with a success reloads the list and resets the counters; a batch without one
 * moves on to the next ten rows.
 */
package com.zenrilor.messaging.ui.stream

import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.LongSparseArray
import android.view.View
import androidx.core.util.set
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.R
import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messages.improved.StreamService
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.ContactUtils
import com.zenrilor.messaging.common.closeSilent
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper
import com.zenrilor.messaging.crushh.models.Choices
import com.zenrilor.messaging.crushh.models.Poll
import com.zenrilor.messaging.crushh.models.Questions
import com.zenrilor.messaging.crushh.models.RCSActionType
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.crushh.models.RichCardsActions
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Contact
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.StreamResponseListener
import com.zenrilor.messaging.interfaces.StreamResultsResponseListener
import com.zenrilor.messaging.ui.articles.Downloader
import com.zenrilor.messaging.crushh.interfaces.GeneralResponseListener
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.messagelist.MessageAnimator
import com.zenrilor.messaging.ui.views.MessageListRecyclerView
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.MessageUtils.extractLink
import com.zenrilor.messaging.utils.ViewUtil
import com.zenrilor.poll.models.PollItem
import com.zenrilor.poll.models.PollResult
import com.zenrilor.poll.models.QuestionsItem
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Holds the fragment and the binding through weak references that are read again on each use. When
 * the binding has been released, loadMore does nothing, and loadMessages skips its empty-state and
 * follow-up steps.
 */
class StreamListLoader(fragment: StreamListFragment, binding: FragmentStreamNewBinding) {
    /**
     * True from the moment fetchStreamCards starts a batch until a chain of batches ends, either
     * with no unprocessed rows left or after a reload. While it is set, the scroll listener starts
     * no thread, loadMore only shows the spinner, and loadMoreInSilent does nothing.
     */
    private var isLoading = false
    private var contactMap: Map<String, Contact>? = null
    /**
     * Built from the title only when the title lists several names separated by ", "; see
     * fillMapByName.
     */
    private var contactByNameMap: Map<String, Contact>? = null
    /**
     * Read through get() on each use; a null result means the view binding has been released, and
     * the UI steps are then skipped.
     */
    private val binding: WeakReference<FragmentStreamNewBinding>
    /**
     * Created by the first setMessages call that receives a cursor; every later cursor is handed
     * to its addMessage instead of replacing it.
     */
    var adapter: StreamListAdapter? = null
        private set

    /**
     * Resolved once, on first access, and then kept. It does not follow the fragment if the
     * fragment is later detached, and it stays null if it was first read before the fragment had
     * an activity.
     */
    val activity: FragmentActivity? by lazy { fragment.activity }
    private val fragment: WeakReference<StreamListFragment> = WeakReference(fragment)
    /**
     * Lazy, so the LinearLayoutManager is built with the activity resolved on first use;
     * initRecycler configures it and the scroll listener queries it.
     */
    private val manager by lazy { LinearLayoutManager(activity) }
    /**
     * Taken from the binding given to the constructor, not from the weak reference, so it stays
     * reachable after binding.get() returns null.
     */
    val messageList: MessageListRecyclerView by lazy { binding.messageList }
    private var limitMessagesBasedOnPreviousSize = true

    /**
     * Null once the fragment has been collected; callers then query with conversation id -1 and
     * with no participants or title.
     */
    private val argManager: StreamInstanceManager?
        get() = fragment.get()?.argManager

    /**
     * Runs on the main thread, posted from loadMessages. The first call creates the adapter with
     * stable ids, attaches it, fades the list in and installs a MessageAnimator. Each later call
     * with a cursor adds that cursor's rows to the existing adapter, so they animate through that
     * same animator.
     */
    private fun setMessages(messages: Cursor?, contactMap: Map<String, Contact>, contactMapByName: Map<String, Contact>) {
        if (adapter == null) {
            adapter = if (messages != null) {
                StreamListAdapter(messages, fragment)
            } else {
                null
            }
            adapter!!.setHasStableIds(true)
            messageList.adapter = adapter
            // Fades the list to full opacity over 100 ms on a hardware layer, with no start delay
            // and no listener.
            messageList.animate().withLayer().alpha(1f).setDuration(100).setStartDelay(0).setListener(null)
            messageList.itemAnimator = MessageAnimator()
            // Animation lengths in milliseconds: adds, removes and changes take 250, and moves
            // take twice as long at 500.
            messageList.itemAnimator!!.addDuration = 250
            messageList.itemAnimator?.moveDuration = 500
            messageList.itemAnimator?.removeDuration = 250
            messageList.itemAnimator?.changeDuration = 250
        } else if (messages != null && adapter != null) {
            adapter!!.addMessage(messageList, messages)
        }
    }

    /**
     * Stays -1 until the first load finishes its query. After that it holds the row count of the
     * newest cursor, or 0 when the query returned null. It decides both the empty state and
     * whether loadMessages asks for more cards.
     */
    var messageLoadedCount = -1
        private set

    init {
        this.binding = WeakReference(binding)
    }

    /**
     * Call this once: each call adds one more scroll listener, and every listener can start its
     * own loadMore thread.
     */
    fun initRecycler() {
        manager.stackFromEnd = true
        manager.reverseLayout = true
        messageList.layoutManager = manager
        // Fires on every scroll step, so the isLoading test keeps most steps from starting a
        // thread while a batch is already running.
        messageList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (!isLoading) {
                    // Either test alone is enough: position 0 being the last visible item, even
                    // partly, means the user has reached that end of the list. The spinner is
                    // shown first, and loadMore runs on a new thread because it queries the
                    // database.
                    if (manager.findLastVisibleItemPosition() == 0 || manager.findLastCompletelyVisibleItemPosition() == 0) {
                        activity?.runOnUiThread { binding.get()?.swipeToRefresh?.isRefreshing = true }
                        Thread { this@StreamListLoader.loadMore() }.start()
                    }
                }
            }
        })
    }
    /**
     * The three counters are shared by every message of a batch. messagesProcessed counts messages
     * myFunction has finished with. messagesProcessedWithResults counts those whose sources have
     * all reported. messagesProcessedWithSuccessResults counts those with at least one successful
     * card. Only the last one steers the flow, in the onDone of loadMore and loadMoreInSilent, and
     * all three go back to 0 after a reload.
     */
    var messagesProcessed = 0
    var messagesProcessedWithResults = 0
    var messagesProcessedWithSuccessResults = 0

    /**
     * Reloads every stream card message of the conversation on a worker thread. The fragment's
     * loading flag is raised even when the call returns at once because a load is already running;
     * that running load's finally lowers it again.
     */
    fun loadMessages(addedNewMessage: Boolean = false) {
        StreamListFragment.setLoadingMessages(true)
        // A load still in progress makes this call return without doing anything. The flag is
        // cleared in the finally block below, or earlier when loadMessages hands over to loadMore.
        if (isRunning) return
        isRunning = true
        Log.d(TAG, "**********************  Running to load messages")
        // Captured before the thread starts, so setMessages can be posted back to the main thread.
        val h = Handler(Looper.getMainLooper())
        Thread {
            if (activity != null) {
                try {
                    // Up to 8000 stream card rows. Conversation id -1 is used when the fragment,
                    // and with it argManager, is gone.
                    val messages = if (activity != null) DataSource.getAllStreamCardsMessages(activity!!, if (argManager != null) argManager!!.conversationId else -1L, 8000) else null
                    messageLoadedCount = messages?.count ?: 0
                    val participants = argManager?.phoneNumbers
                    val title = argManager?.title
                    // Contact maps are built once per loader and reused on later loads. Without
                    // participants (the fragment is gone) the map by number is empty.
                    if (contactMap == null || contactByNameMap == null) {
                        val contacts = DataSource.getContacts(activity!!, participants)
                        val contactsByNames = DataSource.getContactsByNames(activity!!, title)
                        contactMap = if ((participants != null)) fillMapByNumber(participants, contacts) else HashMap()
                        contactByNameMap = fillMapByName(title, contactsByNames)
                    }

                    val messageCursor = messages

                    // The cursor reaches the adapter later, on the main thread, while this worker
                    // carries on. It is not closed here, since it is handed to the adapter.
                    h.post { setMessages(messageCursor, contactMap!!, contactByNameMap!!) }
                    // Refreshed on every load, so the poll and campaign matching in myFunction
                    // uses the poll items stored at the time of the latest reload.
                    pollItemsArrayList = PollsDBHelper.getInstance(activity).getLastPollsItemArrayList() as ArrayList<PollItem>
                    Log.d(TAG,"pollItemsArrayList.size: "+pollItemsArrayList.size)
                    binding.get()?.let { binding ->
                        activity?.runOnUiThread {
                            // Any loaded card hides the empty state and the progress bar. With
                            // none, the progress bar is animated to 90 and the empty hint is
                            // shown, tinted in the theme's primary text color.
                            if (messageLoadedCount > 0) {
                                ViewUtil.hideViews(binding.emptyStateIcon, binding.emptyStateText, binding.emptyStateAction, binding.progressOptimization)
                            } else {
                                binding.progressOptimization.setProgress(90, true)
                                binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
                                binding.emptyStateText.setText(R.string.hint_no_stream_cards)
                                ViewUtil.showViews(binding.emptyStateIcon, binding.emptyStateText)
                            }
                        }
                        // Fewer than 3 cards, including none, triggers a fetch of new cards right
                        // away on this worker thread. For example, 2 loaded rows call loadMore
                        // here, while 3 rows leave it to scrolling.
                        if (messageLoadedCount < 3) {
                            // The refresh spinner is used only when the optimisation progress bar
                            // is not already on screen, so the two indicators do not show
                            // together.
                            if (binding.progressOptimization.visibility == View.GONE)
                                activity?.runOnUiThread {
                                    binding.swipeToRefresh.isRefreshing = true
                                }
                            // the cursor is loaded, so the reload that this batch asks for when it
                            // finds cards is not skipped as a load still running
                            isRunning = false
                            loadMore()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Runs after a successful load and after a caught exception alike, so an error
                    // in the query does not leave isRunning set or the fragment's loading flag
                    // raised.
                    isRunning = false
                    StreamListFragment.setLoadingMessages(false)
                }
            }
        }.start()
    }
    
    // One batch at a time: a second caller (another scroll callback's thread) waits until the
    // first has set isLoading, and then returns.
    @Synchronized
    fun loadMore() {
        // Does nothing at all when the binding has been released.
        binding.get()?.let { binding ->
            if (isLoading) {
                if (binding.progressOptimization.getVisibility() == View.GONE && !binding.swipeToRefresh.isRefreshing)
                    activity?.runOnUiThread {
                        binding.swipeToRefresh.isRefreshing = true
                    }
                return
            }
            // At most ten messages not yet processed for stream cards. The cursor is owned here
            // and is closed in onDone before the next query.
            var messages: Cursor? = if (activity != null) DataSource.getAllNonProcessedMessages(activity!!, if (argManager != null) argManager!!.conversationId else -1L, 10) else null
            // The walk starts only with at least one row. fetchStreamCards moves to the next row
            // before reading, and an empty cursor never reports itself as being on its last row.
            if (messages?.getCount() ?: 0 > 0) {
                messages?.let {
                    fetchStreamCards(it, object : StreamResultsResponseListener {
                        // Called once the cursor's last row has been handed off, on the thread
                        // that processed that row. The success counter covers every batch since
                        // the last reset, not just this one.
                        override fun onDone() {
                            // No card found yet: this batch is closed and the next ten rows are
                            // queried. Reusing this same listener makes the chain continue batch
                            // after batch until one finds a card or no unprocessed rows remain.
                            // Example: the first ten all fail and the counter stays 0, so the next
                            // ten are fetched; one of them gets a card, the counter becomes 1, and
                            // the else branch reloads.
                            if (messagesProcessedWithSuccessResults < 1) {
                                messages?.closeSilent()
                                messages = if (activity != null) DataSource.getAllNonProcessedMessages(activity!!, if (argManager != null) argManager!!.conversationId else -1L, 10) else null
                                if ((messages?.count ?: 0) > 0) {
                                    messages?.let {
                                        fetchStreamCards(it, this)
                                    }
                                } else {
                                    // Nothing left to process: the chain ends. isLoading is
                                    // cleared so scrolling can start a new chain, and both
                                    // indicators are dropped.
                                    messages?.closeSilent()
                                    isLoading = false
                                    activity?.runOnUiThread {
                                        ViewUtil.hideViews(binding.progressOptimization)
                                        binding.swipeToRefresh.isRefreshing = false
                                    }
                                }
                            } else {
                                // At least one card was found since the last reset: the spinner
                                // stops and the list is reloaded.
                                messages?.closeSilent()
                                activity?.runOnUiThread {
                                    binding.swipeToRefresh.isRefreshing = false
                                }
                                // Goes on when the activity is unknown or still alive; with a
                                // finishing or destroyed activity, nothing further runs here.
                                if ((activity == null || !activity!!.isFinishing()) && (activity == null || !activity!!.isDestroyed())) {
                                    activity?.runOnUiThread {
                                        binding.progressOptimization.setProgress(100, true)
                                        ViewUtil.hideViews(binding.progressOptimization)
                                        // loadMessages only starts its own thread, so calling it
                                        // from the UI thread does not block that thread.
                                        loadMessages(false)
                                    }
                                    // isLoading is cleared and the counters are zeroed before
                                    // loadMoreInSilent runs. Otherwise its own isLoading test
                                    // would skip it, and its onDone would see this batch's success
                                    // and reload at once.
                                    isLoading = false
                                    messagesProcessedWithSuccessResults = 0
                                    messagesProcessed = 0
                                    messagesProcessedWithResults = 0

                                    loadMoreInSilent()
                                }
                            }
                        }
                    })
                }
            } else {
                // No unprocessed rows at all: the state and the indicators the scroll listener
                // raised are cleared.
                isLoading = false
                activity?.runOnUiThread {
                    ViewUtil.hideViews(binding.progressOptimization)
                    binding.swipeToRefresh.isRefreshing = false
                }
            }
        }
    }

    /**
     * Runs the same batch chain as loadMore without touching any indicator. It is started after
     * loadMore's reload to keep processing in the background. It does nothing while a chain is
     * running, and unlike loadMore it stops after its own reload instead of starting another
     * silent pass.
     */
    @Synchronized
    private fun loadMoreInSilent() {
        if (!isLoading) {

            var messages: Cursor? = if (activity != null) DataSource.getAllNonProcessedMessages(activity!!, if (argManager != null) argManager!!.conversationId else -1L, 10) else null
            if (messages?.getCount() ?: 0 > 0) {
                messages?.let {
                    fetchStreamCards(it, object : StreamResultsResponseListener {
                        override fun onDone() {
                            // Same rule as in loadMore: no success since the last reset moves on
                            // to the next ten rows with this listener, and no rows left ends the
                            // chain.
                            if (messagesProcessedWithSuccessResults < 1) {
                                messages?.closeSilent()
                                messages = if (activity != null) DataSource.getAllNonProcessedMessages(activity!!, if (argManager != null) argManager!!.conversationId else -1L, 10) else null
                                if ((messages?.count ?: 0) > 0) {
                                    messages?.let {
                                        fetchStreamCards(it, this)
                                    }
                                } else {
                                    messages?.closeSilent()
                                    isLoading = false
                                }
                            } else {
                                messages?.closeSilent()
                                // A card found here reloads the list on the UI thread and resets
                                // the counters, so the next chain starts counting from zero.
                                if (!activity!!.isFinishing && !activity!!.isDestroyed) {
                                    activity!!.runOnUiThread {
                                        loadMessages(false)
                                    }
                                    isLoading = false
                                    messagesProcessedWithSuccessResults = 0
                                    messagesProcessed = 0
                                    messagesProcessedWithResults = 0

                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Handles one row per call. It advances the cursor, builds a Message from that row and gives
     * it to myFunction, whose handler calls back here for the next row. When the cursor is already
     * on its last row, listener.onDone ends the batch instead. Example with three rows: calls at
     * positions -1, 0 and 1 process rows 0, 1 and 2, and the call at position 2 finds isLast and
     * reports. isLoading is set on every call, so it stays true for the whole walk.
     */
    private fun fetchStreamCards(messages: Cursor, listener: StreamResultsResponseListener) {
        isLoading = true
        // Moves on to the next message of the cursor once the current one is done, on a new
        // thread, so the walk over many messages and batches does not nest ever deeper calls.
        val streamCardsHandler = object : MyHandler {
            override fun onDone() {
                Thread { fetchStreamCards(messages, listener) }.start()
            }
        }
        if (!messages.isLast()) {
            messages.moveToNext()
            // fillFromCursor reads the row the cursor was just moved to.
            val messageItem = Message()
            messageItem.fillFromCursor(messages)
            myFunction(streamCardsHandler, messageItem)

        } else listener.onDone()
    }

    /**
     * Replaced by loadMessages with the last stored poll items; myFunction scans it for each
     * message to choose a campaign lookup. It stays empty until the first load.
     */
    var pollItemsArrayList: ArrayList<PollItem> = arrayListOf()

    /**
     * The single callback myFunction uses to say that one message is finished, whatever the
     * outcome.
     */
    interface MyHandler {
        fun onDone()
    }

    /**
     * Completion flags per message id, one array per source. myFunction sets all five to false
     * before asking anything. Each source's callback, or the code that skips a source, then sets
     * its own flag to true, and a callback that finds the other four already true treats its
     * message as finished. Entries are never removed here, so they build up for the life of the
     * loader.
     */
    private val hasFinishWolfram = LongSparseArray<Boolean>()
    private val hasFinishGoogle = LongSparseArray<Boolean>()
    private val hasFinishCampaign = LongSparseArray<Boolean>()
    private val hasFinishSmartLinks = LongSparseArray<Boolean>()
    private val hasFinishGoogleNews = LongSparseArray<Boolean>()
    /**
     * Looks up cards for one message and ends each handled path with myHandler.onDone, which moves
     * the walk on. A text of 3 characters or fewer is marked processed without any lookup. A
     * message already processed only has its stored cards counted. Anything else goes to the
     * sources, and each source's callback stores a success with insertRichCard or marks the
     * message processed on failure.
     */
    internal fun myFunction(myHandler: MyHandler, messageItem: Message) {
        try {
            Log.d(TAG, "stream card to process: " + messageItem.data)
            hasFinishWolfram[messageItem.id] = false
            hasFinishGoogle[messageItem.id] = false
            hasFinishGoogleNews[messageItem.id] = false
            hasFinishCampaign[messageItem.id] = false
            hasFinishSmartLinks[messageItem.id] = false

            val futureResultsSuccess = ArrayList<RichCard>()
            val futureResults = ArrayList<RichCard>()
            // Trims every character whose code is at or below the space. Null data throws here and
            // ends in the NullPointerException handler at the end of this method.
            val query = messageItem.data!!.trim { it <= ' ' }
            // Short texts get no lookup: "ok" (2 characters) or "yes" (3) are counted and marked
            // processed, while "okay" (4) goes on. They count as a message with results but never
            // as a success.
            if (query.isEmpty() || query.length <= 3) {
                messagesProcessed++
                messagesProcessedWithResults++
                markMessageAsStreamCardProcessed(messageItem)
                myHandler.onDone()
            } else if (messageItem.getStreamCardsProcessed()) {
                val streamCardsStr = messageItem.streamCards.toString()
                val streamCardsList = ArrayList<RichCard>()
                // An empty stored string leaves the list empty instead of being given to Gson.
                if (streamCardsStr.length > 0) {
                    val streamCardListTypeToken = object : TypeToken<ArrayList<RichCard>>() {

                    }.type
                    streamCardsList.addAll(Gson().fromJson(streamCardsStr, streamCardListTypeToken))
                }
                for (richCard in streamCardsList) {
                    if (richCard.isSuccess) {
                        futureResultsSuccess.add(richCard)
                    }
                    futureResults.add(richCard)
                }
                if (futureResultsSuccess.isNotEmpty()) {
                    messagesProcessedWithSuccessResults++
                }
                // Every source is marked finished, so no completion test for this id waits on a
                // request that is never made.
                hasFinishCampaign[messageItem.id] = true
                hasFinishWolfram[messageItem.id] = true
                hasFinishSmartLinks[messageItem.id] = true
                hasFinishGoogle[messageItem.id] = true
                hasFinishGoogleNews[messageItem.id] = true
                messagesProcessed++
                messagesProcessedWithResults++
                myHandler.onDone()
            } else {
                // Each entry is split on "@-". The first part is the keyword, the second is the
                // address to preview, and an optional third part is previewed as well. Every entry
                // is tested without stopping, so when several keywords match, the link and text
                // action of the last matching entry are used.
                val smartLinkList = activity!!.getResources().getStringArray(R.array.smart_link_list).toList()
                var isSmartLink = false
                var link = ""
                var textAction = ""
                smartLinkList.forEach { it ->
                    val linkParts = it.split("@-").toTypedArray()
                    val containsTextAction = linkParts.size > 2
                    // The keyword must stand as a whole word, in any case: the keyword "pay"
                    // matches "Please PAY now" but not "payday". Pattern.quote keeps the keyword's
                    // characters from acting as regex syntax.
                    val pattern = Pattern.compile(".*\\b" + Pattern.quote(linkParts[0]) + "\\b.*", Pattern.CASE_INSENSITIVE)
                    if (pattern.matcher(query).find()) {
                        link = linkParts[1]
                        if (containsTextAction) textAction = linkParts[2]
                        Log.d(TAG, "Smart link match: $query")
                        isSmartLink = true
                    }
                }
                var isPoll = false
                var campaignType: String? = null
                var pollId = -1L
                var isPollOpen = false
                Log.d(TAG,"pollItemsArrayList.size: "+pollItemsArrayList.size)
                // A campaign match ends the search; a poll match can still be replaced by a later item.
                val iterator = pollItemsArrayList.iterator()
                while (iterator.hasNext()) {
                    val pollItem = iterator.next()
                    val itemCampaignType = pollItem.getCampaignType()
                    // A poll item is matched on its description only, and only when the
                    // description has more than 2 characters. A poll match does not stop the scan,
                    // so a later poll or campaign match replaces it.
                    if (itemCampaignType == "poll" && pollItem.getDescription().length > 0 && pollItem.getDescription().length > 2) {
                        val pattern = Pattern.compile(".*\\b" + Pattern.quote(pollItem.getDescription()) + "\\b.*", Pattern.CASE_INSENSITIVE)
                        if (pattern.matcher(query).find()) {
                            isPoll = true
                            // The open status, compared without case, later selects which poll URL
                            // is requested.
                            isPollOpen = pollItem.getStatus().equals("open", true)
                            Log.d(TAG, "pollMatch: $query")
                            pollId = pollItem.getPollId().toLong()
                            campaignType = pollItem.getCampaignType()
                        }
                    } else if (itemCampaignType == "campaign" &&
                            pollItem.getTitle().length > 0 &&
                            pollItem.getTitle().length > 2) {
                        // A campaign title match ends the scan, so this campaign wins over every
                        // later item.
                        val pattern = Pattern.compile(".*\\b" + Pattern.quote(pollItem.getTitle()) + "\\b.*", Pattern.CASE_INSENSITIVE)
                        if (pattern.matcher(query).find()) {
                            isPoll = true
                            isPollOpen = pollItem.getStatus().equals("open", true)
                            Log.d(TAG, "pollMatch: $query")
                            pollId = pollItem.getPollId().toLong()
                            campaignType = pollItem.getCampaignType()
                            break
                        }
                    } else if (itemCampaignType == "campaign" &&
                            pollItem.getDescription().length > 0 &&
                            pollItem.getDescription().length > 2 ) {
                        // Reached only for a campaign whose title has 2 characters or fewer. A
                        // longer title enters the branch above even when it does not match, so
                        // that campaign's description is never tried.
                        val pattern = Pattern.compile(".*\\b" + Pattern.quote(pollItem.getDescription()) + "\\b.*", Pattern.CASE_INSENSITIVE)
                        if (pattern.matcher(query).find()) {
                            isPoll = true
                            isPollOpen = pollItem.getStatus().equals("open", true)
                            Log.d(TAG, "pollMatch: $query")
                            pollId = pollItem.getPollId().toLong()
                            campaignType = pollItem.getCampaignType()
                            break
                        }
                    }
                }
                // The first source. Its callback sets the card's query, then stores the card or
                // marks the message. It counts the message as finished only if the four other
                // sources have already reported, and it sets its own flag only after that test.
                GetRequestTask(activity!!.applicationContext, StreamService.getFeedServicesUrl(), StreamService.getFeedServicesRequestParams(query, "wolfram"), "wolfram", query, null, StreamResponseListener {
                    it.setQuery(query)
                    if (it.isSuccess) {
                        futureResultsSuccess.add(it)
                        insertRichCard(it, messageItem)
                    } else markMessageAsStreamCardProcessed(messageItem)
                    futureResults.add(it)
                    try {
                        // When this is the last source of the message to report, the message
                        // counts as having results. It also counts as a success if any source,
                        // this one included, found a card.
                        if (hasFinishSmartLinks[messageItem.id] && hasFinishCampaign[messageItem.id] && hasFinishGoogle[messageItem.id] && hasFinishGoogleNews[messageItem.id]) {
                            messagesProcessedWithResults++
                            if (futureResultsSuccess.isNotEmpty()) {
                                messagesProcessedWithSuccessResults++
                            }
                        }
                        hasFinishWolfram[messageItem.id] = true
                    } catch (e: NullPointerException) {
                        messagesProcessedWithResults++
                        if (futureResultsSuccess.isNotEmpty()) {
                            messagesProcessedWithSuccessResults++
                        }
                        hasFinishWolfram[messageItem.id] = true
                    }

                })
                // Same pattern as the first source, for the google_search type.
                GetRequestTask(activity!!.applicationContext, StreamService.getFeedServicesUrl(), StreamService.getFeedServicesRequestParams(query, "google_search"), "google_search", query, null, StreamResponseListener {
                    it.setQuery(query)
                    if (it.isSuccess) {
                        futureResultsSuccess.add(it)
                        insertRichCard(it, messageItem)
                    } else markMessageAsStreamCardProcessed(messageItem)
                    futureResults.add(it)
                    try {
                        if (hasFinishSmartLinks[messageItem.id] && hasFinishCampaign[messageItem.id] && hasFinishWolfram[messageItem.id] && hasFinishGoogleNews[messageItem.id]) {
                            messagesProcessedWithResults++
                            if (futureResultsSuccess.isNotEmpty()) {
                                messagesProcessedWithSuccessResults++
                            }
                        }
                        hasFinishGoogle[messageItem.id] = true
                    } catch (e: NullPointerException) {
                        messagesProcessedWithResults++
                        if (futureResultsSuccess.isNotEmpty()) {
                            messagesProcessedWithSuccessResults++
                        }
                        hasFinishGoogle[messageItem.id] = true
                    }
                })

                // google_news takes a feed URL built from the query and sends no request
                // parameters.
                GetRequestTask(activity!!.applicationContext, StreamService.getGoogleNewsUrl(query), null, "google_news", query, null, StreamResponseListener {
                    it.setQuery(query)
                    if (it.isSuccess) {
                        futureResultsSuccess.add(it)
                        Log.d(TAG, "Google New to insert: " + it.title)
                        insertRichCard(it, messageItem)
                    } else markMessageAsStreamCardProcessed(messageItem)
                    futureResults.add(it)
                    try {
                        if (hasFinishSmartLinks[messageItem.id] && hasFinishWolfram[messageItem.id] && hasFinishGoogle[messageItem.id] && hasFinishCampaign[messageItem.id]) {
                            messagesProcessedWithResults++
                            if (futureResultsSuccess.isNotEmpty()) {
                                messagesProcessedWithSuccessResults++
                            }
                        }
                        hasFinishGoogleNews[messageItem.id] = true
                    } catch (e: NullPointerException) {
                        messagesProcessedWithResults++
                        if (futureResultsSuccess.isNotEmpty()) {
                            messagesProcessedWithSuccessResults++
                        }
                        hasFinishGoogleNews[messageItem.id] = true
                    }
                })

                // A campaign or poll lookup runs only when a poll item matched. The query passed
                // is the poll id, and the matched item's campaign type later selects the card
                // type.
                if (isPoll) {
                    GetRequestTask(activity!!.applicationContext, StreamService.getPollUrl(isPollOpen), StreamService.getPollRequestParams(pollId), "campaign", pollId.toString(), campaignType, StreamResponseListener {
                        it.setQuery(query)
                        if (it.isSuccess) {
                            futureResultsSuccess.add(it)
                            Log.d(TAG, "Poll RichCard success to insert: " + it.title)
                            insertRichCard(it, messageItem)
                        } else markMessageAsStreamCardProcessed(messageItem)
                        futureResults.add(it)
                        try {
                            if (hasFinishSmartLinks[messageItem.id] && hasFinishWolfram[messageItem.id] && hasFinishGoogle[messageItem.id] && hasFinishGoogleNews[messageItem.id]) {
                                messagesProcessedWithResults++
                                if (futureResultsSuccess.isNotEmpty()) {
                                    messagesProcessedWithSuccessResults++
                                }
                            }
                            hasFinishCampaign[messageItem.id] = true
                        } catch (e: NullPointerException) {
                            messagesProcessedWithResults++
                            if (futureResultsSuccess.isNotEmpty()) {
                                messagesProcessedWithSuccessResults++
                            }
                            hasFinishCampaign[messageItem.id] = true
                        }
                    })
                } else {
                    // No poll matched: this source is marked finished at once, so the completion
                    // tests do not wait for a request that is never made.
                    hasFinishCampaign[messageItem.id] = true
                }

                if (isSmartLink) {
                    // The matched link itself is previewed. Unlike the other sources, this
                    // callback sets its own flag before testing the other four.
                    GetRequestTask(activity!!.applicationContext, link, null, "smartlink", link, null, StreamResponseListener {
                        it.setQuery(query)
                        if (it.isSuccess) {
                            futureResultsSuccess.add(it)
                            insertRichCard(it, messageItem)
                            Log.d(TAG, "Smart Link RichCard success to insert: " + it.title)
                        } else markMessageAsStreamCardProcessed(messageItem)
                        futureResults.add(it)
                        try {
                            hasFinishSmartLinks[messageItem.id] = true
                            if (hasFinishCampaign[messageItem.id] && hasFinishWolfram[messageItem.id] && hasFinishGoogle[messageItem.id] && hasFinishGoogleNews[messageItem.id]) {
                                messagesProcessedWithResults++
                                if (futureResultsSuccess.isNotEmpty()) {
                                    messagesProcessedWithSuccessResults++
                                }
                            }
                        } catch (e: NullPointerException) {
                            messagesProcessedWithResults++
                            if (futureResultsSuccess.isNotEmpty()) {
                                messagesProcessedWithSuccessResults++
                            }
                            hasFinishSmartLinks[messageItem.id] = true
                        }
                    })
                    // The optional third part is previewed as an extra card. A success is stored,
                    // but nothing is counted, no flag is set, and a failure does not mark the
                    // message.
                    if (textAction.isNotEmpty()) {
                        GetRequestTask(activity!!.applicationContext, textAction, null, "smartlink", textAction, null, StreamResponseListener {
                            it.setQuery(query)
                            if (it.isSuccess) {
                                insertRichCard(it, messageItem)
                                Log.d(TAG, "Smart Link RichCard success to insert: " + it.title)
                            }
                        })
                    }
                } else hasFinishSmartLinks[messageItem.id] = true
                // After every request has been issued, this test counts the message when all five
                // flags are already true, which holds when every callback ran before its request
                // call returned. messagesProcessed is raised and the walk moves on here either
                // way, without waiting for callbacks that are still pending.
                try {
                    if (hasFinishCampaign[messageItem.id] && hasFinishWolfram[messageItem.id] && hasFinishGoogle[messageItem.id] && hasFinishSmartLinks[messageItem.id] && hasFinishGoogleNews[messageItem.id]) {
                        messagesProcessedWithResults++
                        if (futureResultsSuccess.isNotEmpty()) {
                            messagesProcessedWithSuccessResults++
                        }
                    }
                    messagesProcessed++
                    myHandler.onDone()

                } catch (e: NullPointerException) {
                    messagesProcessedWithResults++
                    if (futureResultsSuccess.isNotEmpty()) {
                        messagesProcessedWithSuccessResults++
                    }
                    messagesProcessed++
                    myHandler.onDone()
                }

            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            messagesProcessed++
            myHandler.onDone()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            messagesProcessed++
            myHandler.onDone()
        }
    }

    /**
     * Reads the stored list, appends the card and writes it back, one card at a time. On the
     * loader's worker thread it is written before the batch reports done, so the reload that
     * follows shows it; from the main thread it is written on a new thread.
     */
    private fun insertRichCard(richCard: RichCard, messageItem: Message) {
        // The lock is the class object, shared by every loader. Two cards for the same message
        // therefore cannot both read the old list and then overwrite each other's addition.
        val write = Runnable { synchronized(StreamListLoader::class.java) {
            // Missing stored data reads as an empty JSON list, and a null parse result becomes a
            // new list, so the first card of a message starts a fresh list.
            var richCards = Gson().fromJson<ArrayList<RichCard>>(DataSource.getStreamCards(activity!!.applicationContext, messageItem.id) ?: "[]", object : TypeToken<ArrayList<RichCard>>() {}.type) ?: ArrayList()
            richCards.add(richCard)
            var richCardsStr = Gson().toJson(richCards, ArrayList::class.java)
            DataSource.updateMessageStreamCardsData(activity!!.applicationContext, messageItem.id, richCardsStr!!)
        } }
        if (Looper.myLooper() != Looper.getMainLooper()) write.run() else Thread(write).start()
    }

    /**
     * Runs the database update on a new thread, so the calling callback returns at once. The
     * update can therefore finish after the caller has moved on to the next message or batch.
     */
    private fun markMessageAsStreamCardProcessed(messageItem: Message) {
        Thread {
            DataSource.markMessageAsStreamCardProcessed(activity!!.applicationContext, messageItem.id)
        }.start()
    }

    /**
     * Constructing the task is enough to start the lookup: the init block builds a GetRequestWork,
     * runs call() straight away and keeps the card it returns. Callers never read the task, so
     * results arrive only through the listener.
     */
    class GetRequestTask(mContext: Context, url: String, params: RequestParams?, type: String, query: String, pollType: String?, listener: StreamResponseListener) {
        private val work: GetRequestWork

        init {
            work = GetRequestWork(mContext, url, params, type, query, pollType, listener)
            work.richCard = work.call()
        }
    }

    /**
     * A map by name is made only for a title that lists several names joined with ", ". "Ann, Bob"
     * is mapped, while "Ann" or a null title gives an empty map. Any exception from the mapping
     * also gives an empty map, so loadMessages always gets a usable result.
     */
    private fun fillMapByName(title: String?, contactsByNames: List<Contact>): Map<String, Contact> {
        return try {
            if (title == null) HashMap()
            else if (!title.contains(", ")) HashMap()
            else ContactUtils.getMessageFromMappingByTitle(title, contactsByNames)
        } catch (e: Exception) {
            HashMap()
        }
    }

    /**
     * Maps the participant numbers to contacts. Any failure, including a missing activity, gives
     * an empty map instead of aborting loadMessages.
     */
    private fun fillMapByNumber(participants: String, contacts: List<Contact>): Map<String, Contact> {
        return try {
            ContactUtils.getMessageFromMapping(participants, contacts, DataSource, activity!!)
        } catch (e: Exception) {
            HashMap()
        }
    }

    /**
     * Performs one lookup for one source and reports a RichCard to callback.onDone. The type
     * string chooses the source. query is the text looked up, the poll id for a campaign lookup,
     * or the address to preview for any other type.
     */
    class GetRequestWork(
        val mContext: Context,
        val url: String,
        private val params: RequestParams?,
        private val type: String,
        private val query: String,
        val pollType: String?,
        val callback: StreamResponseListener
    ) {
        /**
         * Chosen by thread: off the main looper the syncHttpClient2 client is used, and on the
         * main thread the asyncHttpClient2 one.
         */
        private var client: AsyncHttpClient? = null
        /**
         * Set by call(). The google_search handler can replace it with a card from the response,
         * and the callback receives whatever object it holds at that point.
         */
        lateinit var richCard: RichCard

        init {
            client = if (Looper.myLooper() != Looper.getMainLooper()) CACompatActivity.syncHttpClient2
            else CACompatActivity.asyncHttpClient2
        }

        /**
         * Starts from a new RichCard, runs the branch for type (compared without case) and returns
         * the field. A callback that runs after call() returns fills the card only after it was
         * returned. Any type not listed below is handled as a link preview of query.
         */
        fun call(): RichCard {
            richCard = RichCard()
            when {
                type.equals("wolfram", ignoreCase = true) -> {
                    // Both preferences must be on: third-party APIs and the logged-in flag.
                    // Otherwise the source reports failure at once without a request.
                    if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_THIRD_PARTY_APIS)
                        && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    ) {
                        Log.d(TAG, "run: param=$params")
                        client?.get(url, params, object : JsonHttpResponseHandler() {
                            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                                super.onSuccess(statusCode, headers, response)
                                try {
                                    // All four keys must be present; a missing one throws
                                    // JSONException, which reports a failure below.
                                    val state = response.getString("state")
                                    val message = response.getString("message")
                                    val result = response.getString("data")
                                    val errorCode = response.getInt("errorCode")

                                    if (state == "Success") {
                                        // Only this exact error code is taken as a result; any
                                        // other code with state Success reports failure.
                                        if (errorCode == 121) {
                                            // data is itself a JSON string that holds the answer
                                            // under result.
                                            val resultObject = JSONObject(result)
                                            val r = resultObject.getString("result")
                                            richCard.isSuccess = true
                                            richCard.title = query
                                            // An empty answer leaves content unset, but the card
                                            // still counts as a success.
                                            if (r.isNotEmpty()) {
                                                richCard.content = r
                                            }
                                            try {
                                                richCard.footer = "Source: Wolfram|Alpha"
                                                // The query is URL-encoded as UTF-8 into the footer
                                                // link; if encoding fails, the link carries no
                                                // query.
                                                richCard.footerUrlAction = "https://www.wolframalpha.com/input/?i=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString()) + "/?utm_source=chatapp.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting"
                                            } catch (e: UnsupportedEncodingException) {
                                                richCard.footer = "Source: Wolfram|Alpha"
                                                richCard.footerUrlAction = "https://www.wolframalpha.com//?utm_source=chatapp.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting"
                                            }

                                            richCard.richCardType = "wolfram_type"
                                            callback.onDone(richCard)
                                        } else {
                                            richCard.isSuccess = false
                                            callback.onDone(richCard)
                                        }
                                    } else if (state == "Fail") {
                                        richCard.isSuccess = false
                                        callback.onDone(richCard)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    richCard.isSuccess = false
                                    callback.onDone(richCard)
                                }
                            }

                            // Both failure callbacks, with a text body or a JSON body, report a
                            // failed card.
                            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String, throwable: Throwable) {
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }

                            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }
                        })
                    } else {
                        richCard?.setSuccess(false)
                        callback.onDone(richCard)
                    }
                }
                type.equals("google_search", ignoreCase = true) -> {
                    if (CAPreferences.getBoolean(CAPreference.IS_ENABLED_THIRD_PARTY_APIS)
                        && CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)
                    ) {
                        Log.d(TAG, "run: param=$params")
                        // Same response envelope as the wolfram branch, but here result is a JSON
                        // array of cards.
                        client?.get(url, params, object : JsonHttpResponseHandler() {
                            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                                super.onSuccess(statusCode, headers, response)
                                try {
                                    val state = response.getString("state")
                                    val message = response.getString("message")
                                    val result = response.getString("data")
                                    val errorCode = response.getInt("errorCode")

                                    if (state == "Success") {
                                        if (errorCode == 121) {
                                            val resultObject = JSONObject(result)
                                            val r = resultObject.getString("result")
                                            val streamCardListTypeToken = object : TypeToken<ArrayList<RichCard>>() {}.type
                                            val googleCards = Gson().fromJson<ArrayList<RichCard>>(resultObject.getString("result"), streamCardListTypeToken)

                                            // The first successful card in the array replaces
                                            // richCard and gets its type; failures before it only
                                            // mark the default card failed. Example: [failed, ok,
                                            // ok] reports the second card, while an all-failed
                                            // array reports the default card with isSuccess false.
                                            for (googleCard in googleCards) {
                                                if (!googleCard.isSuccess) {
                                                    richCard.isSuccess = false
                                                } else {
                                                    richCard = googleCard
                                                    richCard.richCardType = "google_search_type"
                                                    break
                                                }
                                            }
                                            callback.onDone(richCard)
                                        } else {
                                            richCard.isSuccess = false
                                            callback.onDone(richCard)
                                        }
                                    } else if (state == "Fail") {
                                        richCard.isSuccess = false
                                        callback.onDone(richCard)
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                    richCard.isSuccess = false
                                    callback.onDone(richCard)
                                }
                            }

                            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String, throwable: Throwable) {
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }

                            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }
                        })
                    } else {
                        richCard?.setSuccess(false)
                        callback.onDone(richCard)
                    }
                }
                type.equals("google_news", ignoreCase = true) -> {
                    // News is fetched only for queries longer than 4 characters. Shorter ones
                    // report a failure at once. Off the main looper the download runs on the caller's
                    // thread, as the blocking client's requests do, so its callback comes before
                    // call() returns; on the main thread it runs on a new thread.
                    if (query.length > 4) {
                        val fetch = Runnable {
                            try {
                                // The file name has one-second precision and this fetch's own thread,
                                // so two fetches in the same second write files of their own.
                                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                                val fileName = "chatapp_news_" + timeStamp + "_" + Thread.currentThread().id + ".xml"
                                // Written to app-private storage; the downloader streams the feed
                                // into it, and the parser then reads it back by name.
                                val fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE)
                                Downloader.DownloadFromUrl(url, fos, object : GeneralResponseListener {
                                    override fun onSuccess(response: String?) {
                                        try {
                                            val articles = StreamNewsXmlParser.getNewsModelFromFile(mContext, fileName)
                                            // Only the first article becomes the card; an empty
                                            // feed reports failure.
                                            if (articles.size > 0) {
                                                var titleStr = ""
                                                // A title with a dash is cut before its last dash
                                                // and the character in front of it. "Rain expected -
                                                // Daily Post" has its last dash at index 14 and
                                                // becomes "Rain expected". A dash at index 0 keeps
                                                // the whole title.
                                                if (articles[0].title.contains("-")) {
                                                    var title = articles[0].title
                                                    val index = articles[0].title.lastIndexOf("-")
                                                    titleStr = if (index > 0) title.substring(0, index - 1) else title
                                                } else {
                                                    titleStr = articles[0].title
                                                }
                                                // Leftover list and line-break markup is stripped
                                                // from the first article's content, and then two
                                                // regex clean-ups follow.
                                                val content = articles[0].content.replace("/><br>", "").replace("</li>", "")

                                                richCard.title = titleStr
                                                richCard.content = content.replace("(</font>).(<a href=[.]*)".toRegex(), "<a").replace("<a href=[.]*?(>Full Coverage</a>)".toRegex(), "Full Coverage")
                                                richCard.footerUrlAction = articles[0].footerUrlAction
                                                richCard.footer = "Google News"
                                                richCard.richCardType = "google_news_type"
                                                richCard.isSuccess = true

                                                callback.onDone(richCard)
                                            } else {
                                                richCard.isSuccess = false
                                                callback.onDone(richCard)
                                            }
                                        } catch (e: Exception) {
                                            richCard.isSuccess = false
                                            callback.onDone(richCard)
                                        }

                                    }

                                    override fun onFailure(errorMessage: String?) {
                                        richCard.isSuccess = false
                                        callback.onDone(richCard)
                                    }
                                })
                            } catch (e: IOException) {
                                e.printStackTrace()
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }
                        }
                        if (Looper.myLooper() != Looper.getMainLooper()) fetch.run() else Thread(fetch).start()
                    } else {
                        richCard.setSuccess(false)
                        callback.onDone(richCard)
                    }
                }
                // Campaign and poll lookups need only the logged-in preference, not the
                // third-party setting.
                type.equals("campaign", ignoreCase = true) -> {
                    if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                        Log.d(TAG, "run: param=$params")
                        client?.get(url, params, object : JsonHttpResponseHandler() {
                            override fun onSuccess(statusCode: Int, headers: Array<Header>, response: JSONObject) {
                                Log.d(TAG, "Success Fetch Poll -> $query")
                                Log.d(TAG, response.toString())
                                // StreamService.isPollOpen reads the requested URL to tell which
                                // response shape to parse: an open poll's question and choices
                                // here, or a closed poll's results in the else branch.
                                if (StreamService.isPollOpen(url)) {
                                    try {
                                        val str = response.toString()
                                        // The body is checked as text for an "error" key before
                                        // parsing, and any such key reports failure.
                                        if (str.contains("\"error\":")) {
                                            Log.d(TAG, "Poll Fetch Error -> $response")
                                            richCard.isSuccess = false
                                            callback.onDone(richCard)
                                            return
                                        }
                                        richCard.isSuccess = true
                                        val cws = Gson().fromJson<Poll>(response.toString(), Poll::class.java)
                                        // Only the first question of the poll is shown; its
                                        // picture, if any, becomes the card's thumbnail.
                                        if ((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.isQuestionHasPicture()!!) {
                                            richCard.linkThumbnail = (cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionPictureUrl()
                                        }
                                        if (cws.getPollTitle().length > 0) {
                                            richCard.title = cws.getPollTitle()
                                        }
                                        if ((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionText().length > 0) {
                                            richCard.content = (cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionText()
                                        }
                                        richCard.footer = mContext!!.getString(R.string.community_user)
                                        richCard.footerUrlAction = "https://www.chatapp.example/?utm_source=chatapp.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting"
                                        val choices = (cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getChoices()
                                        val richCardsActions = ArrayList<RichCardsActions>()
                                        // One choice with a picture is enough to take the branch
                                        // that also copies each choice's picture to its action.
                                        // The other branch builds the actions the same way,
                                        // without thumbnails.
                                        var havePicture = false
                                        for (choices1 in choices) {
                                            if (choices1!!.isChoiceHasPicture()) {
                                                havePicture = true
                                                break
                                            }
                                        }
                                        if (havePicture) {
                                            for (choices1 in choices) {
                                                val richCardsActionTemp = RichCardsActions()
                                                // A link inside the choice text becomes the action's
                                                // web target and is removed from the label; a label
                                                // left empty falls back to the link itself. The
                                                // label's first character is upper-cased in both
                                                // cases, so "yes" becomes "Yes".
                                                val url = extractLink(choices1?.getChoiceText())
                                                var choiceText: String?
                                                if (url == null || url.length == 0) {
                                                    choiceText = choices1!!.getChoiceText()!!.substring(0, 1).uppercase(Locale.ROOT) + choices1.getChoiceText()!!.substring(1)
                                                    richCardsActionTemp.textAction = choiceText
                                                } else {
                                                    choiceText = choices1.getChoiceText()!!.replace(url, "")
                                                    if (choiceText.isEmpty()) choiceText = url
                                                    richCardsActionTemp.urlToWebAction = url
                                                    choiceText = String.format("%s%s", choiceText.substring(0, 1).uppercase(Locale.ROOT), choiceText.substring(1))
                                                    richCardsActionTemp.textAction = choiceText
                                                }
                                                // Typed prefixes refine the action: a compose action
                                                // gets the number to message, a dialer action the
                                                // number to call, and a URL action the link. For
                                                // callto: and urlto: texts, the label becomes what
                                                // remains after the prefix and target, trimmed and
                                                // capitalised.
                                                val richCardActionType = StreamService.extractType(choices1!!.getChoiceText())
                                                if (richCardActionType != null) {
                                                    if (richCardActionType == RCSActionType.composeAction) {
                                                        val number = StreamService.extractNumber(choices1.getChoiceText())
                                                        richCardsActionTemp.numberToMessageAction = number
                                                        if (choices1.getChoiceText()!!.startsWith("smsto:") && choices1.getChoiceText()!!.replace("smsto:" + number, "").isNotBlank()) {
                                                            // The "smsto:" prefix and the number are removed,
                                                            // and what remains is capitalised and used as the
                                                            // button label, when any text remains.
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("smsto:" + number, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    } else if (richCardActionType == RCSActionType.dialerAction) {
                                                        val number = StreamService.extractNumber(choices1.getChoiceText())
                                                        richCardsActionTemp.numberToCallAction = number
                                                        if (choices1.getChoiceText()!!.startsWith("callto:")) {
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("callto:" + number, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    } else if (richCardActionType == RCSActionType.urlAction) {
                                                        val link = extractLink(choices1.getChoiceText())
                                                        richCardsActionTemp.urlToWebAction = extractLink(choices1.getChoiceText())
                                                        if (choices1.getChoiceText()!!.startsWith("urlto:")) {
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("urlto:" + link, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    }
                                                }
                                                // Only a non-empty picture URL is copied to the
                                                // action.
                                                if (choices1.getChoicePictureUrl() != null && choices1.getChoicePictureUrl()!!.length != 0)
                                                    richCardsActionTemp.thumbnailLink = choices1.getChoicePictureUrl()
                                                // Each action carries the poll, question and choice
                                                // ids and orders, plus whether the choice ends the
                                                // poll, so a tap can be tied back to the answer.
                                                richCardsActionTemp.setPollId(cws.getPollId())
                                                richCardsActionTemp.setEndPoll(choices1.isEndPoll())
                                                richCardsActionTemp.setChoiceId(choices1.getChoiceId())
                                                richCardsActionTemp.setChoiceOrder(choices1.getChoiceOrder())
                                                richCardsActionTemp.setQuestionId((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionId())
                                                richCardsActionTemp.setQuestionOrder((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionOrder())
                                                richCardsActions.add(richCardsActionTemp)
                                            }
                                            richCard.setActions(richCardsActions)
                                        } else {
                                            for (choices1 in choices) {
                                                val richCardsActionTemp = RichCardsActions()
                                                val choiceUrl = extractLink(choices1?.getChoiceText())
                                                if (choiceUrl != null && choiceUrl.length > 0) {
                                                    var choiceText = choices1!!.getChoiceText()!!.replace(choiceUrl, "")
                                                    if (choiceText.isEmpty()) choiceText = choiceUrl
                                                    richCardsActionTemp.urlToWebAction = choiceUrl
                                                    choiceText = String.format("%s%s", choiceText.substring(0, 1).uppercase(Locale.ROOT), choiceText.substring(1))
                                                    richCardsActionTemp.textAction = choiceText
                                                } else {
                                                    val choiceText = choices1!!.getChoiceText()!!.substring(0, 1).uppercase(Locale.ROOT) + choices1.getChoiceText()!!.substring(1)
                                                    richCardsActionTemp.textAction = choiceText
                                                }
                                                val richCardActionType = StreamService.extractType(choices1.getChoiceText())
                                                if (richCardActionType != null) {
                                                    if (richCardActionType == RCSActionType.composeAction) {
                                                        val number = StreamService.extractNumber(choices1.getChoiceText())
                                                        richCardsActionTemp.numberToMessageAction = number
                                                        if (choices1.getChoiceText()!!.startsWith("smsto:") && choices1.getChoiceText()!!.replace("smsto:" + number, "").isNotBlank()) {
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("smsto:" + number, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    } else if (richCardActionType == RCSActionType.dialerAction) {
                                                        val number = StreamService.extractNumber(choices1.getChoiceText())
                                                        richCardsActionTemp.numberToCallAction = number
                                                        if (choices1.getChoiceText()!!.startsWith("callto:")) {
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("callto:" + number, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    } else if (richCardActionType == RCSActionType.urlAction) {
                                                        val link = extractLink(choices1.getChoiceText())
                                                        richCardsActionTemp.urlToWebAction = extractLink(choices1.getChoiceText())
                                                        if (choices1.getChoiceText()!!.startsWith("urlto:")) {
                                                            var choiceTextWithoutNumber = choices1.getChoiceText()!!.replace("urlto:" + link, "").trim { it <= ' ' }
                                                            choiceTextWithoutNumber = String.format("%s%s", choiceTextWithoutNumber.substring(0, 1).uppercase(Locale.ROOT), choiceTextWithoutNumber.substring(1))
                                                            richCardsActionTemp.textAction = choiceTextWithoutNumber
                                                        }
                                                    }
                                                }
                                                richCardsActionTemp.setPollId(cws.getPollId())
                                                richCardsActionTemp.setEndPoll(choices1.isEndPoll())
                                                richCardsActionTemp.setChoiceId(choices1.getChoiceId())
                                                richCardsActionTemp.setChoiceOrder(choices1.getChoiceOrder())
                                                richCardsActionTemp.setQuestionId((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionId())
                                                richCardsActionTemp.setQuestionOrder((cws.getQuestions() as java.util.List<Questions?>).get(0)!!.getQuestionOrder())
                                                richCardsActions.add(richCardsActionTemp)
                                            }
                                            richCard.setActions(richCardsActions)
                                        }
                                        // A matched campaign yields stream_card_type; anything
                                        // else, including a null type, yields poll_open_type.
                                        val RichCardType: String? = if (pollType.equals("campaign", ignoreCase = true)) "stream_card_type" else "poll_open_type"
                                        richCard.setRichCardType(RichCardType)
                                        callback.onDone(richCard)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                        richCard.isSuccess = false
                                        callback.onDone(richCard)
                                    }
                                } else {
                                    // Closed poll: the results are shown instead of the question.
                                    val str = response.toString()
                                    if (str.contains("\"error\":")) {
                                        Log.d(TAG, "Poll Fetch Error -> $response")
                                        richCard.isSuccess = false
                                        callback.onDone(richCard)
                                        return
                                    }
                                    val pollResult = Gson().fromJson<PollResult>(response.toString(), PollResult::class.java)
                                    val questionItem: QuestionsItem? = (pollResult.getQuestions() as java.util.List<QuestionsItem?>).get(0)
                                    val resultType = pollResult.getResultType()
                                    richCard.isSuccess = true
                                    richCard.title = questionItem!!.getQuestionText()
                                    if (questionItem.isHasQuestionPicture()) richCard.linkThumbnail = questionItem.getQuestionPictureUrl()
                                    // With choices, a detailed result gathers every respondent of
                                    // every choice, tagged with the index of that choice. The
                                    // fragment's helpers then fill in the card and compute counts
                                    // and percentages, and the choices are sorted in place.
                                    if (questionItem.choices != null && questionItem.choices.size > 0) {
                                        val choicePositions = ArrayList<Any>()
                                        if (resultType.equals("detailed", ignoreCase = true)) {
                                            if (questionItem.choices == null || questionItem.choices.size <= 0) {
                                                val textAnswersItems = questionItem.textAnswers
                                                var i = 0
                                                while (i < textAnswersItems.size) {
                                                    textAnswersItems[i].choicePosition = i
                                                    i++
                                                }
                                                choicePositions.addAll(textAnswersItems)
                                            } else {
                                                for (i in questionItem.choices.indices) {
                                                    val respondentItems = questionItem.choices[i].respondents
                                                    for (respondentsItem in respondentItems) {
                                                        respondentsItem.choicePosition = i
                                                    }
                                                    choicePositions.addAll(respondentItems)
                                                }
                                            }
                                        }
                                        StreamListFragment.setComplementaryData(mContext, questionItem, pollResult, choicePositions, richCard)
                                        StreamListFragment.setCountAndPercent(pollResult, choicePositions, questionItem)
                                        questionItem.choices.sort()
                                    } else {
                                        // Without choices, the text answers are used instead; for
                                        // a detailed result, each is tagged with its index.
                                        if (questionItem.textAnswers != null && questionItem.textAnswers.size > 0) {
                                            val textAnswersItems = ArrayList<Any>()
                                            if (resultType.equals("detailed", ignoreCase = true)) {
                                                val nnimTextAnswersItems = questionItem.textAnswers
                                                var i = 0
                                                while (i < nnimTextAnswersItems.size) {
                                                    nnimTextAnswersItems[i].choicePosition = i
                                                    i++
                                                }
                                                textAnswersItems.addAll(nnimTextAnswersItems)
                                            }
                                            StreamListFragment.setComplementaryData(mContext, questionItem, pollResult, textAnswersItems, richCard)
                                        }
                                    }

                                    // A choice question stores the question as extra data and a
                                    // poll summary (id, status, title, SMS flag) as second extra
                                    // data, and its card type depends on whether the item was a
                                    // campaign. Any other question type becomes a free-text
                                    // result.
                                    if ("choice" == questionItem.questionType) {
                                        val RichCardType: String? = if (pollType.equals("campaign", ignoreCase = true)) "stream_card_closed_type" else "poll_result_type"
                                        richCard.richCardType = RichCardType
                                        richCard.setRichCardExtraData(Gson().toJson(questionItem, QuestionsItem::class.java))
                                        val pollItem = com.zenrilor.poll.models.PollItem()
                                        pollItem.pollId = pollResult.getPollId()
                                        pollItem.status = pollResult.getStatus()
                                        pollItem.title = pollResult.getTitle()
                                        pollItem.isSmsType = pollResult.isSmsType
                                        richCard.setRichCardExtraData2(Gson().toJson(pollItem, com.zenrilor.poll.models.PollItem::class.java))
                                    } else {
                                        richCard.setRichCardType("poll_result_type_free_text")
                                        val pollItem = com.zenrilor.poll.models.PollItem()
                                        pollItem.setPollId(pollResult.getPollId())
                                        pollItem.setStatus(pollResult.getStatus())
                                        pollItem.setTitle(pollResult.getTitle())
                                        pollItem.isSmsType = pollResult.isSmsType
                                        richCard.setRichCardExtraData(Gson().toJson(pollItem, com.zenrilor.poll.models.PollItem::class.java))
                                        val freeTextAnswers: MutableList<String> = ArrayList<String>()
                                        // Up to four text answers are joined with " | ": 3 answers
                                        // give all 3, while 6 answers give only the first 4.
                                        if (questionItem.getTextAnswers().size <= 4) {
                                            for (textAnswersItem in questionItem.getTextAnswers()) {
                                                freeTextAnswers.add(textAnswersItem.getText())
                                            }
                                            richCard.setRichCardExtraData2(TextUtils.join(" | ", freeTextAnswers))
                                        } else {
                                            for (i in 0..3) {
                                                freeTextAnswers.add(questionItem.textAnswers[i].getText())
                                            }
                                            richCard.setRichCardExtraData2(TextUtils.join(" | ", freeTextAnswers))
                                        }
                                    }
                                    richCard.isSuccess = true
                                    callback.onDone(richCard)
                                }
                            }

                            // The error text is only logged; the card reports failure.
                            override fun onFailure(statusCode: Int, headers: Array<Header?>?, throwable: Throwable, errorResponse: JSONObject?) {
                                super.onFailure(statusCode, headers, throwable, errorResponse)
                                val errorMessage: String = ApiErrorUtils().getErrorMessage(throwable, statusCode)
                                richCard!!.isSuccess = false
                                callback!!.onDone(richCard)
                                Log.d(TAG, "Failed Poll Fetching -> $errorMessage")
                            }
                        })
                    } else {
                        // Not logged in: failure at once, with no request.
                        richCard?.setSuccess(false)
                        callback?.onDone(richCard)
                    }
                }
                else -> {
                    // Any other type previews query as a web address. A preview is a success only
                    // when it is not null, has a final URL and reports success.
                    val cp: LinkPreviewCallback = object : LinkPreviewCallback {
                        override fun onPos(source: SourceContent, isNull: Boolean) {
                            if (!isNull && source.finalUrl != "" && source.isSuccess) {
                                richCard.isSuccess = true
                                if (source.images.size > 0) {
                                    // An image-only preview is kept without reporting back.
                                    if (source.description.length == 0 && source.title.length == 0) {
                                        richCard.linkThumbnail = source.images[0] as String?
                                        return
                                    } else richCard.linkThumbnail = source.images[0] as String?
                                }
                                // Only a non-empty title or description is copied, so an empty one
                                // leaves that field of the card unset.
                                if (source.title.length != 0) {
                                    richCard.title = source.title
                                }
                                if (source.description.length != 0) {
                                    richCard.content = source.description
                                }
                                // The canonical URL becomes the footer, and the footer link is the
                                // page URL with tracking parameters appended.
                                if (source.cannonicalUrl.length != 0) {
                                    richCard.footer = source.cannonicalUrl
                                    richCard.footerUrlAction = source.url + "/?utm_source=chatapp.example&utm_medium=search_rank_one&utm_campaign=contact_us_to_keep_promoting"
                                }

                                richCard.richCardType = "smart_link_type"
                                callback.onDone(richCard)
                            } else {
                                richCard.isSuccess = false
                                callback.onDone(richCard)
                            }
                        }

                        override fun onPre() {}
                    }
                    val link: TextCrawler = TextCrawler()
                    link.makePreview(cp, query, 1)
                }
            }
            return richCard
        }
        
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every loader in the process: while one
         * loader is loading, loadMessages on any other loader returns at once.
         */
        private var isRunning = false
        val TAG: String = StreamListLoader::class.java.simpleName
    }
}
