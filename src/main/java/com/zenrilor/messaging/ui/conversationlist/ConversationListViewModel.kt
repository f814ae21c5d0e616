/*
 * Loads the conversation rows of one list tab into LiveData that the screen observes.
 * fetchInitialData and fetchData start a coroutine in viewModelScope, which does the database work
 * on the IO dispatcher and posts the result back on the main thread. The companion's
 * loadConversations does the reading and filtering, and it needs no view model. It first takes the
 * blocked or the unblocked threads, then narrows them by the unread box, or by the thread ids that
 * ContactsDatabase returns for a folder and label.
 */
package com.zenrilor.messaging.ui.conversationlist

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Conversation
import com.zenrilor.messaging.ui.views.FolderTabLayout2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the threads of one conversation list tab off the main thread: the conversations of the
 * app's database, narrowed to a folder (box) or a label when the tab has one.
 */
class ConversationListViewModel : ViewModel() {

    /**
     * Holds null until the first load delivers, and fetchInitialData reads that null as "never
     * loaded".
     */
    private val _conversationItems = MutableLiveData<List<Conversation>>()
    val conversationItems: LiveData<List<Conversation>> get() = _conversationItems

    private var loadJob: Job? = null

    /** The first load of a tab; a view model that already holds rows (after a rotation) keeps them. */
    fun fetchInitialData(context: Context, folder: Long, label: Long, labelId: Long, showBlocked: Boolean) {
        if (_conversationItems.value != null) return
        fetchData(context, folder, label, labelId, showBlocked)
    }

    /** A new load replaces one still running, so only the latest filter delivers. */
    fun fetchData(context: Context, folder: Long, label: Long, labelId: Long, showBlocked: Boolean) {
        // The coroutine can outlive the screen that called this, so it holds the application
        // context rather than an activity.
        val appContext = context.applicationContext
        loadJob?.cancel()
        // When the job is cancelled while the IO block runs, withContext throws on return, so an
        // older filter never overwrites the rows of a newer one.
        loadJob = viewModelScope.launch {
            val conversations = withContext(Dispatchers.IO) {
                loadConversations(appContext, folder, label, showBlocked)
            }
            // viewModelScope resumes on the main thread here, where setting a LiveData value
            // directly is allowed.
            _conversationItems.value = conversations
        }
    }

    companion object {
        /**
         * The blocked box lists only blocked threads; every other tab only unblocked ones. A folder
         * or label filter keeps the threads that ContactsDatabase files under it (the unread box keeps
         * the unread threads); with neither
         * (-1), all threads are listed.
         */
        fun loadConversations(context: Context, folder: Long, label: Long, showBlocked: Boolean): List<Conversation> {
            // The tab takes exactly one of the two sources, so a blocked thread never appears in
            // an ordinary tab.
            val conversations =
                if (showBlocked) DataSource.getBlockedConversations(context) else DataSource.getConversations(context)
            // The unread box is no folder that ContactsDatabase files threads under: it lists the unread threads.
            if (folder == FolderTabLayout2.UNREAD_TAB_FOLDER_BOX) return conversations.filter { !it.read }
            // A null array means that no folder or label narrows the tab, so the whole source list
            // is returned.
            val threadIds = ContactsDatabase(context).getFilteredThreadArray(arrayOf(label), folder)
                ?: return conversations
            // A hash set makes each membership test constant time. For example, with 2000 threads
            // and 300 ids the filter costs about 2000 lookups instead of 600000 comparisons.
            val filter = threadIds.toHashSet()
            // The rows keep the order of the DataSource list, not the order of the ids.
            return conversations.filter { it.id in filter }
        }
    }
}
