/*
 * Provides the label list to observers as LiveData. fetchData first takes any fresh result from
 * LabelsPrefetch and otherwise reads ContactsDatabase on an IO thread, posting the result either
 * way.
 */
package com.zenrilor.messaging.ui.slidingtab

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SlidingTabViewModel : ViewModel() {

    private val mutableLabelItems: MutableLiveData<Array<Label>> = MutableLiveData()

    val labelItems : LiveData<Array<Label>>
        get() = mutableLabelItems


    fun fetchData(context: Context) {
        // Use labels prefetched in the background, if still fresh, before querying the database.
        val prefetched = LabelsPrefetch.consume()
        if (prefetched != null) {
            mutableLabelItems.postValue(prefetched)
            return
        }

        // viewModelScope cancels this query if the ViewModel is cleared first.
        viewModelScope.launch {
            val items: Array<Label> = getLabelsSafely(context)
            mutableLabelItems.postValue(items)
        }


    }

    private suspend fun getLabelsSafely(context: Context): Array<Label> {
        // Runs the database read on Dispatchers.IO so the calling thread is not blocked.
        return withContext(Dispatchers.IO) {
            val labels = ContactsDatabase(context).getLabelIDs()
            labels
        }
    }

}
