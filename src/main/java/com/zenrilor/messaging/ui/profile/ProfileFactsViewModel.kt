package com.zenrilor.messaging.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.profilefacts.MAProfileFacts
import com.zenrilor.domain.usecases.profilefacts.ProfileFactsUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads the profile facts from [ProfileFactsUseCase] for the
 * caller-supplied `(userHash, contactHash)` pair and re-emits the snapshot
 * after every successful write. A failed write briefly sets [error].
 */
class ProfileFactsViewModel(
    private val useCase: ProfileFactsUseCase,
) : ViewModel() {

    /**
     * Stays null until the first load finishes, so collectors must handle a missing snapshot.
     */
    private val _facts = MutableStateFlow<MAProfileFacts?>(null)
    val facts: StateFlow<MAProfileFacts?> = _facts

    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error
    /**
     * Set only by init, and every load and write reads them, so init must run before any other
     * call.
     */
    private var userHash: String = ""
    private var contactHash: String = ""

    fun init(userHash: String, contactHash: String) {
        this.userHash = userHash
        this.contactHash = contactHash
        load()
    }

    /** The load in flight: a newer load cancels it, so an older snapshot never replaces a newer one. */
    private var loadJob: Job? = null

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _facts.value = useCase.get(userHash, contactHash)
        }
    }

    fun addFact(text: String) = mutate { useCase.addFact(userHash, contactHash, text) }
    fun updateFact(id: String, text: String) =
        mutate { useCase.updateFact(userHash, contactHash, id, text) }
    fun deleteFact(id: String) = mutate { useCase.deleteFact(userHash, contactHash, id) }
    fun setBasics(basics: Map<String, String>) =
        mutate { useCase.setBasics(userHash, contactHash, basics) }

    fun setUseInAutopilot(value: Boolean) =
        mutate { useCase.setUseInAutopilot(userHash, contactHash, value) }

    /**
     * Every write runs in its own coroutine, so rapid calls are not queued behind each other.
     */
    private fun mutate(block: suspend () -> Boolean) {
        viewModelScope.launch {
            val ok = block()
            if (!ok) {
                _error.value = true
                // Reset right away so the flag is a one-shot signal.
                _error.value = false
            } else {
                // Re-reads the whole snapshot instead of patching it locally, so facts matches
                // what the use case stores.
                load()
            }
        }
    }
}
