/*
 * Talks to a remote service to start a Calendly OAuth link, read the user's Calendly connection
 * status and drop the connection, and keeps the last known status in local SharedPreferences. Each
 * network call first needs the hashed user id from CAPreferences, and returns null or false
 * without opening a connection if it is absent. Requests share the headers and timeouts from
 * applyAuthHeaders, block the calling thread, and catch any Exception so that failures come back
 * as null or false. refreshAndCache passes the result of status() to cacheStatus, so
 * cachedConnected and cachedSchedulingUrl reflect the last successful fetch.
 */
package com.zenrilor.messaging.autopilot

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object CalendlyConnect {

    private const val KEY = "YOUR_MOBILE_KEY"
    private const val BASE = "https://botsettings.example/mei/calendly"

    /**
     * Built only from a 200 response. Missing JSON fields default to false and an empty string.
     */
    data class Status(
        val connected: Boolean,
        val configured: Boolean,
        val schedulingUrl: String
    )

    /**
     * Treats a missing stored hash and an empty one the same, so callers can bail out with an
     * elvis return.
     */
    private fun selfHash(): String? =
        CAPreferences.getString(CAPreference.HASHED_USER_ID).takeIf { !it.isNullOrEmpty() }

    /**
     * Empty when nothing is stored. applyAuthHeaders then leaves the encrypted id header out
     * rather than sending an empty value.
     */
    private fun encUserId(): String =
        CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID) ?: ""

    /**
     * Must run before the body is written or responseCode is read, because request properties
     * can't be set once the connection is open. The connect timeout is 10 s and the read timeout
     * is 15 s.
     */
    private fun applyAuthHeaders(conn: HttpURLConnection) {
        conn.setRequestProperty("X-MEI-Mobile-Key", KEY)
        val enc = encUserId()
        if (enc.isNotEmpty()) conn.setRequestProperty("X-MEI-Encrypted-User-Id", enc)
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
    }

    /** Requests a Calendly OAuth authorize URL for this user. Returns null on failure. */
    @JvmStatic
    fun oauthStartUrl(): String? {
        val hash = selfHash() ?: return null
        return try {
            val body = JSONObject().put("user_hash", hash).toString().toByteArray(Charsets.UTF_8)
            val conn = (FirebasePerfUrlConnection.instrument(URL("$BASE/oauth/start").openConnection()) as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                applyAuthHeaders(conn)
                conn.doOutput = true
                // The length is the count of UTF-8 bytes, not characters, so non-ASCII hashes
                // still match the declared size.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                // Reading responseCode sends the request. Any status other than 200, including
                // other 2xx codes, counts as failure.
                if (conn.responseCode != 200) {
                    Log.w("CalendlyConnect", "oauthStart HTTP ${conn.responseCode}")
                    // This early return still runs the finally block, so the connection is closed.
                    return null
                }
                val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                // optString gives "" for a missing key, so a 200 body without authorize_url yields
                // null just like an HTTP failure.
                JSONObject(resp).optString("authorize_url").takeIf { it.isNotEmpty() }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("CalendlyConnect", "oauthStart failed: ${e.message}")
            null
        }
    }

    /** Fetches the current Calendly connection status for this user. Returns null on failure. */
    @JvmStatic
    fun status(): Status? {
        val hash = selfHash() ?: return null
        return try {
            // The hash goes into the query string, so it is URL-encoded as UTF-8.
            val url = URL("$BASE/status?user_hash=${URLEncoder.encode(hash, "UTF-8")}")
            val conn = (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection)
            try {
                conn.requestMethod = "GET"
                applyAuthHeaders(conn)
                if (conn.responseCode != 200) {
                    Log.w("CalendlyConnect", "status HTTP ${conn.responseCode}")
                    return null
                }
                val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                val json = JSONObject(resp)
                Status(
                    connected = json.optBoolean("connected", false),
                    configured = json.optBoolean("configured", false),
                    schedulingUrl = json.optString("scheduling_url", "")
                )
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("CalendlyConnect", "status failed: ${e.message}")
            null
        }
    }

    /** Persists the latest known status locally. */
    @JvmStatic
    fun cacheStatus(context: Context, status: Status?) {
        // A failed fetch leaves the previously cached values untouched instead of clearing them.
        if (status == null) return
        context.getSharedPreferences("autopilot_calendly", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("connected", status.connected)
            .putString("scheduling_url", if (status.connected) status.schedulingUrl else "")
            .apply()
    }

    /**
     * Returns false until a status has been cached.
     */
    @JvmStatic
    fun cachedConnected(context: Context): Boolean =
        context.getSharedPreferences("autopilot_calendly", Context.MODE_PRIVATE)
            .getBoolean("connected", false)

    /**
     * The trailing elvis covers the nullable platform return of getString.
     */
    @JvmStatic
    fun cachedSchedulingUrl(context: Context): String =
        context.getSharedPreferences("autopilot_calendly", Context.MODE_PRIVATE)
            .getString("scheduling_url", "") ?: ""

    /** Fetches status from the network and caches it. Returns the fetched status (null on failure). */
    @JvmStatic
    fun refreshAndCache(context: Context): Status? {
        // The status is cached before it is returned, so the cache is updated even if the caller
        // ignores the result.
        val s = status()
        cacheStatus(context, s)
        return s
    }

    /** Asks the server to disconnect Calendly for this user. Returns true if the server call succeeded. */
    @JvmStatic
    fun disconnect(): Boolean {
        val hash = selfHash() ?: return false
        return try {
            val body = JSONObject().put("user_hash", hash).toString().toByteArray(Charsets.UTF_8)
            val conn = (FirebasePerfUrlConnection.instrument(URL("$BASE/disconnect").openConnection()) as HttpURLConnection)
            try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                applyAuthHeaders(conn)
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                // Only 200 counts as success, and the response body is never read. The local cache
                // keeps its old values until cacheStatus or refreshAndCache runs.
                conn.responseCode == 200
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("CalendlyConnect", "disconnect failed: ${e.message}")
            false
        }
    }
}
