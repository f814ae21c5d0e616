package com.zenrilor

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the stand-in answers on its own threads). */
fun awaitMain(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The app's plain Retrofit client as the Dagger component builds it, pointed at the stand-in. */
fun manualRetrofit(): retrofit2.Retrofit {
    standin.StandInServer.start()
    val module = com.zenrilor.data.di.DataModule()
    val configuration = com.zenrilor.data.di.AppConfigurationModule().providesConfiguration()
    return module.provideManualRetrofitClient(module.providesMeiMoshi(), configuration)
}

/** Stores the user's credentials as sign-in does. */
fun signIn(user: String) {
    com.zenrilor.messaging.common.CAPreferences.init(org.robolectric.RuntimeEnvironment.getApplication())
    com.zenrilor.messaging.common.CAPreferences.setString(com.zenrilor.messaging.enums.CAPreference.HASHED_USER_ID, user)
    com.zenrilor.messaging.common.CAPreferences.setString(com.zenrilor.messaging.enums.CAPreference.ENCRYPTED_USER_ID, "enc-$user")
}
