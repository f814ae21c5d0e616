/*
 * Wires a real MessageListViewModel to live use cases, repositories and Retrofit clients, then
 * drives two paths end to end. The first is an AI draft request that lands in myUiState as a
 * Success list. The second is smart-compose ghost text generated from messages stored in a thread.
 * Both tests sign in first and poll the main thread until the asynchronous result arrives, and the
 * second also checks that a suggestion is made only when the thread's last message is incoming.
 */
package com.zenrilor.messaging.ui.messagelist

import android.app.Application
import com.zenrilor.api.apis.DraftAIAPI
import com.zenrilor.api.apis.OpenAiApi
import com.zenrilor.awaitMain
import com.zenrilor.data.Configuration
import com.zenrilor.data.datasource.draftai.DraftAIDataSource
import com.zenrilor.data.datasource.openai.OpenAIDataSource
import com.zenrilor.data.datasource.smartcompose.SmartComposeDataSource
import com.zenrilor.data.di.AppConfigurationModule
import com.zenrilor.data.di.DataModule
import com.zenrilor.data.repositories.DraftAIRepositoryImpl
import com.zenrilor.data.repositories.OpenAIRepositoryImpl
import com.zenrilor.data.repositories.SmartComposeRepositoryImpl
import com.zenrilor.domain.models.draftai.MADraftAIMessage
import com.zenrilor.domain.usecases.autopilot.RequestAutopilotReplyUseCase
import com.zenrilor.domain.usecases.draftai.GetDraftAIUseCase
import com.zenrilor.domain.usecases.openai.CreateCompletionUseCase
import com.zenrilor.domain.usecases.openai.CreateFineTuneCompletionUseCase
import com.zenrilor.domain.usecases.smartcompose.GetSmartComposeDraftUseCase
import com.zenrilor.manualRetrofit
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message
import com.zenrilor.messaging.smartcompose.SmartComposeGenerator
import com.zenrilor.messaging.smartcompose.SmartComposeSource
import com.zenrilor.messaging.smartcompose.SmartComposeSuggestion
import com.zenrilor.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageListViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Lazy and shared: the same draft use case goes to the view model and to its
     * SmartComposeGenerator, so both use one instance per test object.
     */
    private val draftUseCase by lazy {
        GetSmartComposeDraftUseCase(SmartComposeRepositoryImpl(
            SmartComposeDataSource(Configuration.url("https://botsettings.example/mei/draft"), "key", { "" })))
    }

    /**
     * Each call builds a fresh view model with its own OpenAI client from DataModule and the app
     * configuration, while the draft and autopilot clients share one manually built Retrofit
     * instance.
     */
    private fun threadViewModel(): MessageListViewModel {
        val module = DataModule()
        val configuration = AppConfigurationModule().providesConfiguration()
        val openAi = module.provideOpenAIRetrofitClient(module.providesMeiMoshi(), module.providesOpenAIOkHttpClient(configuration), configuration)
            .create(OpenAiApi::class.java)
        val openAiRepository = OpenAIRepositoryImpl(OpenAIDataSource(openAi))
        val manual = manualRetrofit()
        return MessageListViewModel(
            CreateCompletionUseCase(openAiRepository), CreateFineTuneCompletionUseCase(openAiRepository),
            GetDraftAIUseCase(DraftAIRepositoryImpl(DraftAIDataSource(manual.create(DraftAIAPI::class.java)))),
            RequestAutopilotReplyUseCase(com.zenrilor.data.repositories.AutopilotRepositoryImpl(
                com.zenrilor.data.datasource.autopilot.AutopilotDataSource(manual.create(com.zenrilor.api.apis.AutopilotAPI::class.java)))),
            draftUseCase, SmartComposeGenerator(app, draftUseCase),
        )
    }

    @Test
    fun anAiDraftForTheThreadComesFromTheServerIntoTheUiState() {
        signIn("user-draft")
        val vm = threadViewModel()
        // Two messages are passed, the second only whitespace, and the instruction "keep it short"
        // goes in alongside the contact name and id.
        vm.getDraftAIPrediction("keep it short", null, null, null,
            listOf(MADraftAIMessage("Are you coming tonight?", MADraftAIMessage.Role.User, null),
                MADraftAIMessage("  ", MADraftAIMessage.Role.User, null)),
            "Ana", "contact-draft")
        // Waits until the state is Success with a non-empty list; a Success whose list is empty or
        // null keeps the wait going.
        awaitMain { (vm.myUiState.value as? MessageListViewModel.PredictedUiState.Success)?.predictedList?.isNotEmpty() == true }

        // single() also asserts that exactly one draft came back. The check then expects both the
        // real question and the instruction in its text, and a failure message shows the draft.
        val draft = (vm.myUiState.value as MessageListViewModel.PredictedUiState.Success).predictedList!!.single()
        assertTrue(draft, draft.contains("Are you coming tonight?") && draft.contains("keep it short"))
    }

    @Test
    fun ghostTextIsSuggestedForAnIncomingLastMessageOnly() {
        signIn("user-compose")
        val thread = 9042L
        // Each test message is plain text with an explicit timestamp, so the order in the thread
        // is fixed by the times 1000, 2000 and 3000.
        fun message(type: Int, text: String, at: Long) = Message().apply {
            this.type = type; data = text; timestamp = at; mimeType = "text/plain"
        }
        DataSource.insertMessage(app, message(Message.TYPE_SENT, "Lunch tomorrow?", 1_000), thread)
        DataSource.insertMessage(app, message(Message.TYPE_RECEIVED, "Sure, where?", 2_000), thread)

        var result: SmartComposeSuggestion? = null
        var done = false
        // At this point the last message is the received one at 2000, so the callback must get a
        // REACTIVE suggestion that carries its text.
        threadViewModel().smartComposeGenerator.generate(thread, "contact-compose", SmartComposeSource.REACTIVE) { result = it; done = true }
        awaitMain { done }
        assertTrue(result!!.text, result!!.text.contains("Sure, where?"))
        assertEquals(SmartComposeSource.REACTIVE, result!!.source)

        // our own message last: nothing to suggest
        DataSource.insertMessage(app, message(Message.TYPE_SENT, "The usual place", 3_000), thread)
        // The flag is reset so the wait below covers the second run. result still holds the first
        // suggestion, so the null check passes only if the callback really delivered null.
        done = false
        threadViewModel().smartComposeGenerator.generate(thread, "contact-compose", SmartComposeSource.REACTIVE) { result = it; done = true }
        awaitMain { done }
        assertNull(result)
    }
}
