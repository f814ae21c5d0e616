/*
 * Builds a reply draft from a conversation and publishes the result for the UI to observe.
 * getDraftAIPrediction starts a coroutine, reads the hashed user id from preferences, and turns
 * the given messages into a smart-compose request. It then calls getSmartComposeDraftUseCase and
 * writes either a Success holding one draft or an Error into the shared myUiState flow. Callers
 * get no return value; they must collect myUiState to see the outcome.
 */
package com.zenrilor.messaging.ui.messagelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.draftai.MADraftAIMessage
import com.zenrilor.domain.models.draftai.MADraftAITag
import com.zenrilor.domain.usecases.autopilot.RequestAutopilotReplyUseCase
import com.zenrilor.domain.usecases.draftai.GetDraftAIUseCase
import com.zenrilor.domain.usecases.openai.CreateCompletionUseCase
import com.zenrilor.domain.usecases.openai.CreateFineTuneCompletionUseCase
import com.zenrilor.domain.usecases.smartcompose.GetSmartComposeDraftUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.smartcompose.SmartComposeGenerator
import java.util.ArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MessageListViewModel(
    private val createCompletionUseCase: CreateCompletionUseCase,
    private val createFineTuneCompletionUseCase: CreateFineTuneCompletionUseCase,
    private val getDraftAIUseCase: GetDraftAIUseCase,
    private val requestAutopilotReplyUseCase: RequestAutopilotReplyUseCase,
    private val getSmartComposeDraftUseCase: GetSmartComposeDraftUseCase,
    val smartComposeGenerator: SmartComposeGenerator
) : ViewModel() {

    /**
     * Success carries a nullable list, but this class only emits the initial empty list or a list
     * with exactly one draft.
     */
    sealed class PredictedUiState {
        data class Success(val predictedList: List<String>?) : PredictedUiState()
        data class Error(val exception: Throwable) : PredictedUiState()
    }

    /**
     * Starts as an empty Success so collectors see a non-error state before any request. Each call
     * overwrites the value, so with overlapping calls the last one to finish wins.
     */
    private val _myUiState = MutableStateFlow<PredictedUiState>(PredictedUiState.Success(emptyList()))
    val myUiState: StateFlow<PredictedUiState> = _myUiState

    companion object



    fun getDraftAIPrediction(
        instructions: String?,
        tags: List<MADraftAITag>?,
        userPersonality: ArrayList<String>?,
        contactPersonality: ArrayList<String>?,
        messages: List<MADraftAIMessage>?,
        contactName: String?,
        contactHash: String?,
    ) {
        // Runs in viewModelScope, so the work is cancelled when the ViewModel is cleared. The
        // function itself returns at once.
        viewModelScope.launch {
            try {
                android.util.Log.d("DraftAI", "getDraftAIPrediction (direct) called — contactName=$contactName messages=${messages?.size}")

                // A missing preference falls back to an empty string instead of aborting the
                // request.
                val userHash =
                    CAPreferences.getString(com.zenrilor.messaging.enums.CAPreference.HASHED_USER_ID) ?: ""

                // Blank messages are skipped; everything not from the assistant counts as the user
                val mappedMessages = (messages ?: emptyList()).mapNotNull { m ->
                    val text = m.content.trim()
                    // Content is trimmed before the check, so a whitespace-only message such as "
                    // " is dropped. Kept messages are sent trimmed.
                    if (text.isEmpty()) return@mapNotNull null
                    val role =
                        if (m.role == MADraftAIMessage.Role.Assistant) "assistant" else "user"
                    com.zenrilor.domain.models.smartcompose.MASmartComposeMessage(
                        role = role,
                        content = text,
                    )
                }

                // Source is fixed to "manual" here. The final positional argument is passed as
                // false.
                val request = com.zenrilor.domain.models.smartcompose.MASmartComposeRequest(
                    instructions = instructions,
                    userPersonality = userPersonality,
                    contactPersonality = contactPersonality,
                    messages = mappedMessages,
                    userHash = userHash,
                    contactHash = contactHash ?: "",
                    contactName = contactName,
                    source = "manual",
                    false,
                )

                android.util.Log.d("DraftAI", "Calling getSmartComposeDraftUseCase with request: $request")
                val result = getSmartComposeDraftUseCase(request)
                android.util.Log.d("DraftAI", "getSmartComposeDraftUseCase returned: $result")
                // Outer whitespace is trimmed and newlines become spaces; for example " Hi\nthere
                // " becomes "Hi there".
                val draft = result?.draft?.trim()?.replace("\n", " ")

                // A null result, a null draft and a blank draft all end up here as the same "None
                // predictions found" error.
                if (draft.isNullOrEmpty()) {
                    android.util.Log.w("DraftAI", "Empty or null draft returned")
                    _myUiState.value =
                        PredictedUiState.Error(Exception("None predictions found"))
                } else {
                    android.util.Log.d("DraftAI", "DraftAI success: $draft")
                    _myUiState.value = PredictedUiState.Success(listOf(draft))
                }
            } catch (e: Exception) {
                android.util.Log.e("DraftAI", "getDraftAIPrediction exception: ${e.message}", e)
                e.printStackTrace()
                // Any exception from mapping or from the use case is published as Error, so
                // collectors see the failure instead of a stale earlier state.
                _myUiState.value =
                    PredictedUiState.Error(e)
            }
        }
    }

}
