/*
 * Loads and saves the privacy layer configuration through the two use cases, passing the user ids
 * from MeiCredentials. When those credentials are not usable, both calls report failure at once,
 * without launching anything. A thrown exception is printed and turned into the same failure
 * value. Work runs in viewModelScope, so a call still running when the view model is cleared is
 * cancelled and its callback never runs.
 */
package com.zenrilor.messaging.ui.autopilot

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.usecases.autopilot.GetPrivacyLayerUseCase
import com.zenrilor.domain.usecases.autopilot.SavePrivacyLayerUseCase
import com.zenrilor.messaging.common.MeiCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * What the autopilot may share (privacy layer), for one contact or, with no contact, for all of
 * them. Null from a load and false from a save both mean the server could not be used.
 */
class PrivacyLayerViewModel(
    private val savePrivacyLayerUseCase: SavePrivacyLayerUseCase,
    private val getPrivacyLayerUseCase: GetPrivacyLayerUseCase,
) : ViewModel() {

    fun loadConfig(contactHash: String?, onResult: (MAPrivacyLayerConfig?) -> Unit) {
        // This early result runs synchronously on the caller's thread.
        if (!MeiCredentials.areUsable()) { onResult(null); return }
        viewModelScope.launch {
            val config = try {
                // A null contact is sent as an empty hash.
                getPrivacyLayerUseCase(MeiCredentials.hashedUserId(), MeiCredentials.encryptedUserId(), contactHash ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // Runs on the main thread, the default dispatcher of viewModelScope.
            onResult(config)
        }
    }

    /** [onResult] runs on an IO thread. */
    fun saveConfig(config: MAPrivacyLayerConfig, contactHash: String?, onResult: (Boolean) -> Unit) {
        if (!MeiCredentials.areUsable()) { onResult(false); return }
        // The save and its callback both run on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            val ok = try {
                savePrivacyLayerUseCase(MeiCredentials.hashedUserId(), MeiCredentials.encryptedUserId(), config, contactHash ?: "")
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            onResult(ok)
        }
    }
}
