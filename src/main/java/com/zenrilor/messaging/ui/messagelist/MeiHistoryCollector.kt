/*
 * Pushes each emitted list of Mei command entries into the fragment's Mei panel.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.ui.mei.history.MeiCommandEntry
import kotlinx.coroutines.flow.FlowCollector

internal class MeiHistoryCollector(
    private val fragment: MessageListFragment
) : FlowCollector<List<MeiCommandEntry>> {
    override suspend fun emit(value: List<MeiCommandEntry>) {
        // When meiPanel is null at emit time, the list is dropped rather than kept for later.
        fragment.meiPanel?.setHistory(value)
    }
}
