/*
 * Exercises the autopilot view models over a repository built by hand from AutopilotAPI. In the
 * first test, a config saved while signed in with an empty id fails and waits in the
 * autopilot_pending_config shared preferences under its contact key. After a proper signIn,
 * building a new view model sends the queued config, which can then be loaded back. The second
 * test saves a privacy layer for one contact and reads it back, while another contact still gets
 * the default MAPrivacyLayerConfig.
 */
package com.zenrilor.messaging.ui.autopilot

import android.app.Application
import android.content.Context
import com.zenrilor.api.apis.AutopilotAPI
import com.zenrilor.awaitMain
import com.zenrilor.data.datasource.autopilot.AutopilotDataSource
import com.zenrilor.data.repositories.AutopilotRepositoryImpl
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.models.autopilot.MAPrivacyLayerConfig
import com.zenrilor.domain.usecases.autopilot.FaqKnowledgeUseCase
import com.zenrilor.domain.usecases.autopilot.GetAutopilotConfigUseCase
import com.zenrilor.domain.usecases.autopilot.GetPrivacyLayerUseCase
import com.zenrilor.domain.usecases.autopilot.SaveAutopilotConfigUseCase
import com.zenrilor.domain.usecases.autopilot.SavePrivacyLayerUseCase
import com.zenrilor.manualRetrofit
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutopilotSettingsViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Being lazy, the repository is made only the first time a test uses it, which is after that
     * test's signIn.
     */
    private val repository by lazy { AutopilotRepositoryImpl(AutopilotDataSource(manualRetrofit().create(AutopilotAPI::class.java))) }

    /**
     * The view model and its AutopilotConfigSyncer share one SaveAutopilotConfigUseCase, so a
     * queued config goes out through the same save path.
     */
    private fun settings(): AutopilotSettingsViewModel {
        val save = SaveAutopilotConfigUseCase(repository)
        return AutopilotSettingsViewModel(save, GetAutopilotConfigUseCase(repository), FaqKnowledgeUseCase(repository),
            AutopilotConfigSyncer(app, save))
    }

    @Test
    fun aConfigSavedWithoutCredentialsIsQueuedAndSentOnceTheyExist() {
        signIn("")
        val queue = app.getSharedPreferences("autopilot_pending_config", Context.MODE_PRIVATE)
        var saved: Boolean? = null
        settings().saveConfig("contact-bo", MAAutopilotConfig(enabled = true, mode = "autonomous", tone = "formal")) { saved = it }
        // The test needs both the callback's result and the contact key in the queue before it
        // goes on.
        awaitMain { saved != null && queue.contains("contact-bo") }
        assertFalse(saved!!)

        signIn("user-autopilot")
        val vm = settings() // a new screen flushes the queue
        // Only construction has run here, so the key leaving the queue shows that the new view
        // model sent the config with no other call.
        awaitMain { !queue.contains("contact-bo") }
        var loaded: MAAutopilotConfig? = null
        vm.loadConfig("contact-bo") { loaded = it }
        awaitMain { loaded != null }
        assertTrue(loaded!!.enabled)
        assertEquals("autonomous", loaded!!.mode)
        assertEquals("formal", loaded!!.tone)
    }

    @Test
    fun thePrivacyLayerOfAContactIsSavedAndReadBack() {
        signIn("user-autopilot-privacy")
        val vm = PrivacyLayerViewModel(SavePrivacyLayerUseCase(repository), GetPrivacyLayerUseCase(repository))
        var saved: Boolean? = null
        vm.saveConfig(MAPrivacyLayerConfig(addresses = true, opinions = false, calendar = "off", useGlobal = false), "contact-cy") { saved = it }
        awaitMain { saved != null }
        assertTrue(saved!!)

        var loaded: MAPrivacyLayerConfig? = null
        vm.loadConfig("contact-cy") { loaded = it }
        awaitMain { loaded != null }
        assertTrue(loaded!!.addresses)
        assertFalse(loaded!!.opinions)
        assertEquals("off", loaded!!.calendar)
        // another contact keeps the defaults
        loaded = null
        vm.loadConfig("contact-other") { loaded = it }
        awaitMain { loaded != null }
        assertEquals(MAPrivacyLayerConfig(), loaded)
    }
}
