/*
 * Sends a JSON body as one HTTP POST to the fixed base URL and returns the parsed JSON reply. It
 * returns null on any non-200 status or any exception. The user-id supplier is called on every
 * request, so each request reads its current value. The connection is wrapped for Firebase
 * Performance monitoring and is disconnected in a finally block once it is opened.
 */
package com.zenrilor.data.datasource.smartcompose

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts a SmartCompose draft request to [baseUrl] via [HttpURLConnection]
 */
class SmartComposeDataSource(
    private val baseUrl: String,
    private val mobileKey: String,
    private val encryptedUserId: () -> String
) {

    fun postDraft(body: JSONObject): JSONObject? {
        return try {
            // The body is encoded to bytes first so that its exact length is known for
            // fixed-length streaming.
            val postData = body.toString().toByteArray(Charsets.UTF_8)
            val urlConnection =
                FirebasePerfUrlConnection.instrument(URL(baseUrl).openConnection()) as HttpURLConnection
            try {
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8"
                )
                urlConnection.setRequestProperty("X-MEI-Mobile-Key", mobileKey)
                // An empty id leaves the header out rather than sending a blank value.
                encryptedUserId().takeIf { it.isNotEmpty() }?.let {
                    urlConnection.setRequestProperty("X-MEI-Encrypted-User-Id", it)
                }
                urlConnection.connectTimeout = 10_000
                urlConnection.readTimeout = 30_000
                urlConnection.doOutput = true
                // Fixed-length mode sends the body without buffering it, so the bytes written must
                // equal postData.size exactly.
                urlConnection.setFixedLengthStreamingMode(postData.size)
                urlConnection.outputStream.use { it.write(postData) }

                // Only 200 counts as success, so a 201 or a 204 takes the error branch and returns
                // null.
                if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject(urlConnection.inputStream.bufferedReader().readText())
                } else {
                    // The error stream can be null, in which case an empty string is logged.
                    val err = urlConnection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    Log.w(TAG, "postDraft HTTP ${urlConnection.responseCode}: $err")
                    null
                }
            } finally {
                urlConnection.disconnect()
            }
        } catch (e: Exception) {
            // Timeouts, I/O errors and malformed JSON all land here, so callers cannot tell them
            // apart from an HTTP failure.
            Log.w(TAG, "postDraft failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "SmartComposeDataSource"
    }
}
