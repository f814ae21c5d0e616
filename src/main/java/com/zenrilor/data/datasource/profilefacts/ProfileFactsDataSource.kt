/*
 * Fetches and edits per-contact profile facts at one backend URL. get sends both hashes as query
 * parameters and parses a JSON object reply, returning null on any non-200 status or exception. op
 * POSTs a JSON body with the hashes merged in and reports only whether the status was 200. Both
 * methods send the same auth headers and are blocking, with a 10 s connect timeout and a 15 s read
 * timeout.
 */
package com.zenrilor.data.datasource.profilefacts

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Reads and edits the per-contact profile facts on the backend, authenticated
 * with the mobile key and, when available, the encrypted user id.
 */
class ProfileFactsDataSource(
    private val baseUrl: String,
    private val mobileKey: String,
    private val encryptedUserId: () -> String
) {

    /** GET the facts for a user and contact. Synchronous: call off-main. */
    fun get(userHash: String, contactHash: String): JSONObject? {
        return try {
            // Form encoding keeps hash values from breaking the query: "&" becomes "%26" and a
            // space becomes "+". The query is appended after "?", so baseUrl must not already
            // carry one.
            val qs = "user_hash=${URLEncoder.encode(userHash, "UTF-8")}" +
                "&contact_hash=${URLEncoder.encode(contactHash, "UTF-8")}"
            val conn = (URL("$baseUrl?$qs").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("X-MEI-Mobile-Key", mobileKey)
                val userId = encryptedUserId()
                if (userId.isNotEmpty()) {
                    setRequestProperty("X-MEI-Encrypted-User-Id", userId)
                }
                connectTimeout = 10000
                readTimeout = 15000
            }
            try {
                // A non-200 status and a thrown exception both yield null, so callers cannot tell
                // them apart.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "get HTTP ${conn.responseCode}")
                    return null
                }
                // A reply that is not a JSON object throws JSONException, which the outer catch
                // turns into null.
                JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "get failed: ${e.message}")
            null
        }
    }

    /**
     * Any non-GET op. The JSON body carries the edit payload; `user_hash` and
     * `contact_hash` are added to it as top-level fields. Returns true on HTTP 200.
     */
    fun op(userHash: String, contactHash: String, body: JSONObject): Boolean {
        return try {
            // These puts change the caller's JSONObject in place and overwrite any user_hash or
            // contact_hash keys it already held.
            body.put("user_hash", userHash)
            body.put("contact_hash", contactHash)
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            val conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-MEI-Mobile-Key", mobileKey)
                val userId = encryptedUserId()
                if (userId.isNotEmpty()) {
                    setRequestProperty("X-MEI-Encrypted-User-Id", userId)
                }
                connectTimeout = 10000
                readTimeout = 15000
                doOutput = true
                setFixedLengthStreamingMode(bytes.size)
            }
            try {
                conn.outputStream.use { it.write(bytes) }
                val code = conn.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    // optString gives "" when the body has no "op" key, so the log still prints.
                    Log.w(TAG, "op ${body.optString("op")} HTTP $code")
                }
                // Only exactly 200 counts as success. 201 or 204 returns false.
                code == HttpURLConnection.HTTP_OK
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Failures before a status is received, such as timeouts or bad URLs, also come back
            // as false.
            Log.w(TAG, "op failed: ${e.message}")
            false
        }
    }

    private companion object {
        const val TAG = "ProfileFactsDataSource"
    }
}
