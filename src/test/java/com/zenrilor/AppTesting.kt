/*
 * Shared setup for the Robolectric tests. awaitMain spins the main looper while other threads do
 * their work. signIn and phoneWithPermissions prepare preferences and the phone's SMS store, and
 * openThread combines them with StandInServer to bring up a MessageListActivity. typeInComposer
 * then edits the composer of the screen that openThread returns.
 */
package com.zenrilor

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the stand-in answers on its own threads). */
fun awaitMain(timeoutMs: Long = 5_000, done: () -> Boolean) {
    // This runs before every wait so that a poster stuck after an earlier test cannot hold back
    // the events this wait depends on.
    eventBusPostsToMain()
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // With the default 5000 ms, a condition that is still false after about five seconds of
        // real time fails with an IllegalStateException saying "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the other threads time to post their results before the looper is
        // idled again.
        Thread.sleep(5)
    }
}

/**
 * EventBus's one main-thread poster outlives each test's main looper: when a test ends with the
 * poster's message still queued, the looper's reset drops it and the poster waits for it ever after,
 * so events posted from other threads never reach the screens. It is let go here.
 */
fun eventBusPostsToMain() {
    val poster = org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("mainThreadPoster")
        .apply { isAccessible = true }.get(org.greenrobot.eventbus.EventBus.getDefault())
    // With handlerActive false, the poster's next enqueue sends a fresh message to the current
    // main looper instead of waiting for the one that was dropped.
    synchronized(poster) { poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false) }
}

/** The app's plain Retrofit client as the Dagger component builds it, pointed at the stand-in. */
fun manualRetrofit(): retrofit2.Retrofit {
    standin.StandInServer.start()
    val module = com.zenrilor.data.di.DataModule()
    val configuration = com.zenrilor.data.di.AppConfigurationModule().providesConfiguration()
    // Moshi and the configuration come from the modules' own provider methods, so the client is
    // built the same way the component would build it.
    return module.provideManualRetrofitClient(module.providesMeiMoshi(), configuration)
}

/** Stores the user's credentials as sign-in does. */
fun signIn(user: String) {
    // init must come before the setString calls, which write through the initialized preferences.
    com.zenrilor.messaging.common.CAPreferences.init(org.robolectric.RuntimeEnvironment.getApplication())
    com.zenrilor.messaging.common.CAPreferences.setString(com.zenrilor.messaging.enums.CAPreference.HASHED_USER_ID, user)
    // Both ids come from the same user string, so any name gives a consistent pair.
    com.zenrilor.messaging.common.CAPreferences.setString(com.zenrilor.messaging.enums.CAPreference.ENCRYPTED_USER_ID, "enc-$user")
}

/** The phone's SMS store with the app's permissions granted, initialized as MessagingApp does at start once they are. */
fun phoneWithPermissions() {
    com.zenrilor.testutil.TelephonyTestProvider.install()
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.READ_PHONE_STATE)
    // This runs only after the grants, as the app does once its permissions are granted.
    com.zenrilor.messaging.utils.InitializerHelper(app).initializerAll(app)
}

/** Opens the thread with [number] as the conversation list opens it, signed in as [user] with the AI features on. */
fun openThread(user: String, number: String): com.zenrilor.messaging.ui.messagelist.MessageListActivity {
    standin.StandInServer.start()
    phoneWithPermissions()
    signIn(user)
    com.zenrilor.messaging.common.CAPreferences.setBoolean(com.zenrilor.messaging.enums.CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true)
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    // Within one test, the same number always maps to the same thread id.
    val threadId = android.provider.Telephony.Threads.getOrCreateThreadId(app, number)
    // The plain Activity serves only as the caller for launch(); the intent that launch() starts
    // is then read back from its shadow.
    val list = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    com.zenrilor.messaging.ui.messagelist.MessageListActivity.launch(list,
        com.zenrilor.messaging.database.model.Conversation(id = threadId, title = "Ana", phoneNumbers = number),
        -1L, null, true, null, false, -1L, "")
    val screen = org.robolectric.Robolectric.buildActivity(com.zenrilor.messaging.ui.messagelist.MessageListActivity::class.java,
        shadowOf(list).nextStartedActivity).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500)) // the screen's delayed setup
    return screen
}

/** Types [text] into the thread's composer key by key. */
fun typeInComposer(screen: android.app.Activity, text: String) {
    val input = screen.findViewById<android.widget.EditText>(com.zenrilor.R.id.messageEditText)
    // Each character goes in at the cursor, so text watchers fire once per key; selectionEnd is -1
    // when there is no selection, which becomes position 0.
    text.forEach { input.text.insert(input.selectionEnd.coerceAtLeast(0), it.toString()) }
}
