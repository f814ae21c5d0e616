/*
 * Saves a contact's autopilot config to the backend on a background IO scope, retrying with waits,
 * and queues it in SharedPreferences keyed by contact hash when every attempt fails. Both save and
 * flushPending go through trySave. save stamps each call with a global sequence number so that
 * only the newest save for a contact writes or clears its queued entry. Queued configs are stored
 * as JSON by toJson and read back by fromJson, which fills defaults for absent fields.
 */
package com.zenrilor.messaging.ui.autopilot

import android.content.Context
import android.util.Log
import com.zenrilor.domain.models.autopilot.MAAutopilotConfig
import com.zenrilor.domain.usecases.autopilot.SaveAutopilotConfigUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.MeiCredentials
import com.zenrilor.messaging.enums.CAPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Guarda la config de autopilot por contacto contra el backend con reintentos y, si
 * aun asi falla, la encola en SharedPreferences para reintentarla con [flushPending].
 */
class AutopilotConfigSyncer(
    private val appContext: Context,
    private val saveAutopilotConfigUseCase: SaveAutopilotConfigUseCase
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling other saves or flushes running on
     * the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val saveSeq = AtomicLong()
    /**
     * Maps a contact hash to the sequence number of its most recent save call. It is overwritten
     * on each call and read when that call finishes.
     */
    private val latestSave = ConcurrentHashMap<String, Long>()

    /** Guarda la config; [onResult] recibe true si el backend la acepto, false si quedo en cola. */
    fun save(contactHash: String, config: MAAutopilotConfig, onResult: (Boolean) -> Unit = {}) {
        val seq = saveSeq.incrementAndGet()
        // Example: save A gets seq 1 and save B gets seq 2 for the same contact. If A fails after
        // B succeeds, A sees 2 here and does not queue its stale config over B.
        latestSave[contactHash] = seq
        scope.launch {
            val ok = trySave(contactHash, config)
            // Only the most recent save for a contact may touch its pending entry.
            val isLatest = latestSave[contactHash] == seq
            if (ok) {
                if (isLatest) removePending(contactHash)
            } else if (isLatest) {
                putPending(contactHash, config)
                Log.w(TAG, "save failed after retries, queued pending for contact=$contactHash")
            }
            // Runs on an IO thread, not the main thread, and runs even when this save was
            // superseded.
            onResult(ok)
        }
    }

    /**
     * Reintenta guardar las configs encoladas; las que se guardan salen de la cola y
     * las que no se pueden leer se descartan.
     */
    fun flushPending() {
        scope.launch {
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The keys are copied first so that removals during the loop do not disturb iteration.
            for (contactHash in prefs.all.keys.toList()) {
                // A key removed after the snapshot reads as null and is skipped.
                val raw = prefs.getString(contactHash, null) ?: continue
                val config = fromJson(raw)
                if (config == null) {
                    removePending(contactHash) // json corrupto, descartar
                    continue
                }
                if (trySave(contactHash, config)) {
                    removePending(contactHash)
                    Log.d(TAG, "flushed pending config for contact=$contactHash")
                }
            }
        }
    }

    private suspend fun trySave(contactHash: String, config: MAAutopilotConfig): Boolean {
        // Without usable credentials the use case is not called. save then queues the config, and
        // flushPending leaves the entry in place.
        if (!MeiCredentials.areUsable()) {
            // Sin credencial usable no se intenta el save; el llamador decide si encolar.
            Log.d(TAG, "sin credencial (anonimo=${MeiCredentials.isAnonymous()}), no se intenta el save")
            return false
        }
        // The first attempt runs at once, the second after 2 s and the third after a further 5 s.
        // A false result and an exception both count as a failed attempt.
        repeat(MAX_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(BACKOFF_MS[attempt - 1])
            try {
                // The IDs are read on each attempt, so values that change during a backoff are
                // used by the next try.
                val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                if (saveAutopilotConfigUseCase(hashedUserId, encryptedUserId, contactHash, config)) return true
            } catch (e: Exception) {
                Log.w(TAG, "save attempt ${attempt + 1} failed: ${e.message}")
            }
        }
        return false
    }

    private fun putPending(contactHash: String, config: MAAutopilotConfig) {
        // A newer config for the same contact replaces the queued one. apply writes
        // asynchronously.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(contactHash, toJson(config)).apply()
    }

    private fun removePending(contactHash: String) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(contactHash).apply()
    }

    private fun toJson(c: MAAutopilotConfig): String {
        val o = JSONObject()
        o.put("enabled", c.enabled)
        o.put("mode", c.mode)
        o.put("objective", c.objective)
        // A null objectiveParams and null active hours are left out of the JSON, and fromJson maps
        // a missing key back to null.
        c.objectiveParams?.let { params ->
            val p = JSONObject()
            // Values are written as-is but read back with optString, so they come back as strings.
            params.forEach { (k, v) -> p.put(k, v) }
            o.put("objectiveParams", p)
        }
        o.put("tone", c.tone)
        o.put("maxExchanges", c.maxExchanges)
        c.activeHoursStartUtc?.let { o.put("activeHoursStartUtc", it) }
        c.activeHoursEndUtc?.let { o.put("activeHoursEndUtc", it) }
        o.put("language", c.language)
        o.put("scheduledDelayMinMinutes", c.scheduledDelayMinMinutes)
        o.put("scheduledDelayMaxMinutes", c.scheduledDelayMaxMinutes)
        return o.toString()
    }

    private fun fromJson(json: String): MAAutopilotConfig? {
        return try {
            val o = JSONObject(json)
            MAAutopilotConfig(
                enabled = o.optBoolean("enabled"),
                mode = o.optString("mode", "ask_first"),
                objective = o.optString("objective", "free"),
                objectiveParams = o.optJSONObject("objectiveParams")?.let { p ->
                    p.keys().asSequence().associateWith { p.optString(it) }
                },
                tone = o.optString("tone", "casual"),
                maxExchanges = o.optInt("maxExchanges", 20),
                activeHoursStartUtc = if (o.has("activeHoursStartUtc")) o.optString("activeHoursStartUtc") else null,
                activeHoursEndUtc = if (o.has("activeHoursEndUtc")) o.optString("activeHoursEndUtc") else null,
                language = o.optString("language", "auto"),
                scheduledDelayMinMinutes = o.optInt("scheduledDelayMinMinutes", 2),
                scheduledDelayMaxMinutes = o.optInt("scheduledDelayMaxMinutes", 10)
            )
        } catch (e: Exception) {
            Log.w(TAG, "fromJson failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "AutopilotConfigSyncer"
        private const val PREFS = "autopilot_pending_config"
        private const val MAX_ATTEMPTS = 3
        /**
         * Indexed by attempt - 1, so it must have MAX_ATTEMPTS - 1 entries.
         */
        private val BACKOFF_MS = longArrayOf(2_000L, 5_000L)
    }
}
