/*
 * Sends one JSON command per call to a fixed backend URL over HttpURLConnection and returns the
 * HTTP status with the parsed reply. Each request carries the mobile key and, when non-empty, the
 * encrypted user id.
 */
package com.zenrilor.data.datasource.meicommand

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs a command payload to the backend, authenticated with the mobile key
 * and, when available, the encrypted user id.
 */
class MeiCommandDataSource(
    private val baseUrl: String,
    private val mobileKey: String,
    private val encryptedUserId: () -> String
) {

    /**
     * json is non-null only when code is 200. Any exception in postCommand is reported as code -1
     * with null json.
     */
    data class Response(val code: Int, val json: JSONObject?)

    /** Synchronous: callers must be off the main thread (read timeout is 45 s).
     *  Returns code -1 when the request itself fails. */
    fun postCommand(body: JSONObject): Response {
        return try {
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            val conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-MEI-Mobile-Key", mobileKey)
                // The provider is called on every request, so a changed user id takes effect on
                // the next call. An empty result leaves the header off.
                val userId = encryptedUserId()
                if (userId.isNotEmpty()) {
                    setRequestProperty("X-MEI-Encrypted-User-Id", userId)
                }
                connectTimeout = 10000
                readTimeout = 45000
                doOutput = true
                // The length is taken from the UTF-8 bytes, not the characters, so a body
                // containing "é" counts two bytes for it.
                setFixedLengthStreamingMode(bytes.size)
            }
            try {
                conn.outputStream.use { it.write(bytes) }
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    // errorStream can be null, so the log falls back to an empty string.
                    Log.w(TAG, "postCommand HTTP $code: ${conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""}")
                    return Response(code, null)
                }
                // A 200 reply whose body is not a JSON object throws here and ends up as code -1
                // in the catch.
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                Response(code, json)
            } finally {
                // This runs on the early non-200 return too, so the connection is released on
                // every path after it opens.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "postCommand failed: ${e.message}")
            Response(-1, null)
        }
    }

    private companion object {
        const val TAG = "MeiCommandDataSource"
    }
}
