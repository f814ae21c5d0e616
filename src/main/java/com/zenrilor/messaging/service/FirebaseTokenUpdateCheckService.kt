/*
 * Fetches the current FCM registration token, compares it with the copy cached in the app's
 * private preferences, and acts only when the two differ. A failed fetch or an unchanged or null
 * token leads to no writes. On a change, the preferences are updated first. A new thread then
 * stores the token with a millisecond timestamp for the active user in the contacts database. Only
 * for a positive user ID does it also send the token to the registration server, and to the AI
 * server when the analytics preference is on.
 */
package com.zenrilor.messaging.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.zenrilor.MessagingApp
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.firebase.CFirebaseMessagingService

class FirebaseTokenUpdateCheckService : IntentService("FirebaseTokenRefresh") {
    companion object {
        private val TAG = FirebaseTokenUpdateCheckService::class.java.simpleName
    }

    override fun onHandleIntent(intent: Intent?) {
        val sharedPreferences = getSharedPreferences("crushh-data-messaging-pref", Context.MODE_PRIVATE)
        // Null when no token has been cached yet, so the first successful fetch always counts as a
        // change.
        val deviceFcmToken = sharedPreferences.getString("fcm_token", null)

        // The token arrives in an asynchronous completion listener, so everything below can run
        // after onHandleIntent has already returned.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val newFcmToken = task.result

                if (newFcmToken != null && newFcmToken != deviceFcmToken) {
                    // The cache is written before the database and server calls, so a later
                    // failure on the thread below still stops the same token from being handled
                    // again on the next check.
                    sharedPreferences.edit().putString("fcm_token", newFcmToken).apply()
                    // Task listeners run on the main thread by default, so the database and
                    // network work is moved to a new thread.
                    Thread{
                        val db = ContactsDatabase(MessagingApp.getApplication().applicationContext)
                        val currentActiveUserInfo = db.myActiveUserInfo
                        // This update runs even when userID is not positive; only the server calls
                        // below depend on it.
                        db.updateActiveUserToken(currentActiveUserInfo.userID, newFcmToken, "${System.currentTimeMillis()}")
                        if (currentActiveUserInfo.userID > 0) {
                            CFirebaseMessagingService.sendRegistrationToServer(newFcmToken, currentActiveUserInfo)
                            if (CAPreferences.getBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES)) {
                                CFirebaseMessagingService.sendRegistrationToAIServer(newFcmToken)
                            }
                        }
                    }.start()
                }
            }
    }
}
