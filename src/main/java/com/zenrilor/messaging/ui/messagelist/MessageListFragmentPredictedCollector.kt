/*
 * Feeds predicted-reply states into the fragment. Every emission first stops the loading
 * animation. Success then shows the predictions, Error shows the exception, and any other state
 * only stops the animation.
 */
package com.zenrilor.messaging.ui.messagelist

import kotlinx.coroutines.flow.FlowCollector

internal class MessageListFragmentPredictedCollector<T>(
    private val fragment: MessageListFragment,
) : FlowCollector<MessageListViewModel.PredictedUiState> {
    override suspend fun emit(value: MessageListViewModel.PredictedUiState) {
        fragment.stopBallLineAnimation()
        when (value) {
            is MessageListViewModel.PredictedUiState.Success -> {
                fragment.showPredictedReply(value.predictedList)
            }
            is MessageListViewModel.PredictedUiState.Error -> {
                fragment.showError(value.exception)
            }
            else -> Unit
        }
    }
}
