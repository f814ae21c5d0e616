/*
 * Backs the autopilot settings screen: it loads and saves a contact's autopilot config and lists,
 * saves, deletes and resolves FAQ entries and escalations. Every operation runs in viewModelScope
 * and reports through a callback, turning any failure into null or false. The user ids come from
 * CAPreferences on each call. Config saves go through configSyncer, whose pending changes are
 * flushed once when the ViewModel is created.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.models.autopilot.MAFaqEscalation
import com.zenrilor.domain.models.autopilot.MAFaqQa
import com.zenrilor.domain.usecases.autopilot.FaqKnowledgeUseCase
import com.zenrilor.domain.usecases.autopilot.GetAutopilotConfigUseCase
import com.zenrilor.domain.usecases.autopilot.SaveAutopilotConfigUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.MeiCredentials
import com.zenrilor.messaging.enums.CAPreference
import kotlinx.coroutines.launch

class AutopilotSettingsViewModel(
    private val saveAutopilotConfigUseCase: SaveAutopilotConfigUseCase,
    private val getAutopilotConfigUseCase: GetAutopilotConfigUseCase,
    private val faqKnowledgeUseCase: FaqKnowledgeUseCase,
    private val configSyncer: AutopilotConfigSyncer,
) : ViewModel() {

    init {
        // Re-issue any autopilot-config changes still pending in the syncer.
        configSyncer.flushPending()
    }

    fun loadConfig(contactHash: String, onResult: (MAAutopilotConfig?) -> Unit) {
        // Unusable credentials return null at once, without launching a coroutine, so the caller
        // sees the same null as for a failed fetch.
        if (!MeiCredentials.areUsable()) { onResult(null); return }
        viewModelScope.launch {
            val config = try {
                val hashedId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                val encryptedId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                getAutopilotConfigUseCase(hashedId, encryptedId, contactHash)
            } catch (e: Exception) {
                // A failed fetch is logged and becomes null, not rethrown.
                e.printStackTrace()
                null
            }
            onResult(config)
        }
    }

    fun saveConfig(contactHash: String, config: MAAutopilotConfig, onResult: (Boolean) -> Unit) {
        // Saving is delegated to the syncer, which reports the outcome.
        configSyncer.save(contactHash, config, onResult)
    }

    // FAQ Knowledge Methods
    private val hashedId get() = CAPreferences.getString(CAPreference.HASHED_USER_ID)
    /**
     * These getters reread preferences on every access, so each FAQ call uses the ids stored at
     * that moment.
     */
    private val encryptedId get() = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)

    fun loadFaqKnowledge(onResult: (List<MAFaqQa>?) -> Unit) {
        viewModelScope.launch {
            // Null means the call failed, while an empty list means there are no entries.
            onResult(runCatching { faqKnowledgeUseCase.list(hashedId, encryptedId) }.getOrNull())
        }
    }

    fun saveFaqQa(question: String, answer: String, id: String?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Success means the use case returned a non-null value; a null result counts as
            // failure, the same as an exception.
            onResult(runCatching {
                faqKnowledgeUseCase.save(hashedId, encryptedId, question, answer, id)
            }.getOrNull() != null)
        }
    }

    fun deleteFaqQa(id: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The use case's Boolean is passed through, and an exception becomes false.
            onResult(runCatching { faqKnowledgeUseCase.delete(hashedId, encryptedId, id) }
                .getOrDefault(false))
        }
    }

    fun loadFaqEscalations(onResult: (List<MAFaqEscalation>?) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { faqKnowledgeUseCase.listEscalations(hashedId, encryptedId) }.getOrNull())
        }
    }

    fun resolveFaqEscalation(id: String, answer: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            onResult(runCatching { faqKnowledgeUseCase.resolve(hashedId, encryptedId, id, answer) }
                .getOrDefault(false))
        }
    }
}
