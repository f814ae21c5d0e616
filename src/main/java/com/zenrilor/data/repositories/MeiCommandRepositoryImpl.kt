/*
 * Sends a command request through the data source and turns the reply into a domain result.
 * sendCommand serializes the request with toBody and checks the status code. It hands a 200 JSON
 * body to mapFromRestToDomain, which picks the result type from the "family" field. That mapping
 * uses toStringMap, toIgnoredList and localIsoToEpochMillis for nested fields. Most missing fields
 * fall back to empty, false or zero defaults rather than failing.
 */
package com.zenrilor.data.repositories

import com.zenrilor.data.datasource.meicommand.MeiCommandDataSource
import com.zenrilor.domain.models.meicommand.MAMeiCommandRequest
import com.zenrilor.domain.models.meicommand.MAMeiCommandResult
import com.zenrilor.domain.repositories.MeiCommandRepository
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MeiCommandRepositoryImpl(
    private val dataSource: MeiCommandDataSource
) : MeiCommandRepository {

    /**
     * Both the network call and the parsing run on Dispatchers.IO, so callers may invoke this from
     * the main thread.
     */
    override suspend fun sendCommand(request: MAMeiCommandRequest): MAMeiCommandResult =
        withContext(Dispatchers.IO) {
            val response = dataSource.postCommand(request.toBody())
            // Rate limiting is checked first, so a 429 yields RATE_LIMITED whatever the body
            // contains.
            if (response.code == 429) {
                return@withContext MAMeiCommandResult.Failure(MAMeiCommandResult.Failure.FailureKind.RATE_LIMITED)
            }
            // A code of -1 marks a transport failure.
            if (response.code == -1) {
                return@withContext MAMeiCommandResult.Failure(MAMeiCommandResult.Failure.FailureKind.NETWORK)
            }
            val json = response.json
            // Only a 200 with a parsed body reaches the family mapping; any other code, or a 200
            // without JSON, is reported as SERVER.
            if (response.code == 200 && json != null) {
                mapFromRestToDomain(json)
            } else {
                MAMeiCommandResult.Failure(MAMeiCommandResult.Failure.FailureKind.SERVER)
            }
        }

    // Convert JSONObject to Map<String, String>
    private fun toStringMap(json: JSONObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.opt(key)
            // Arrays are flattened to comma-joined strings, so ["a","b"] becomes "a,b"; other
            // values use toString, and a missing value becomes an empty string.
            val stringValue = when (value) {
                is JSONArray -> (0 until value.length()).joinToString(",") { value.optString(it) }
                else -> value?.toString() ?: ""
            }
            map[key] = stringValue
        }
        return map
    }

    // ── JSON serialization ─────────────────────────────────────────────────────

    private fun MAMeiCommandRequest.toBody(): JSONObject = JSONObject().apply {
        put("text", text)
        put("messages",
            JSONArray().also { arr -> messages.forEach {
                arr.put(JSONObject().put("role", it.role).put("content", it.content))
            }})
        put("user_hash", userHash)
        put("contact_hash", contactHash)
        // Optional fields are left out of the body entirely rather than sent as null, and a blank
        // contact name is also omitted.
        contactName?.takeIf { it.isNotBlank() }?.let { put("contact_name", it) }
        if (userLocalTime != null) put("user_local_time", userLocalTime)
        calendar?.let { put("calendar", JSONObject(it)) }
        commandHint?.wire?.let { put("command_hint", it) }
        // panel_context is sent only when non-empty, whereas messages is always sent, even as an
        // empty array.
        if (panelContext.isNotEmpty()) {
            put("panel_context", JSONArray().also { arr ->
                panelContext.forEach {
                    arr.put(JSONObject().put("role", it.role).put("content", it.content))
                }
            })
        }
        userPersonality?.takeIf { it.isNotEmpty() }?.let { put("user_personality", JSONArray(it)) }
        contactPersonality?.takeIf { it.isNotEmpty() }?.let { put("contact_personality", JSONArray(it)) }
        put("client_request_id", clientRequestId)
    }

    private fun mapFromRestToDomain(json: JSONObject): MAMeiCommandResult {
        // An absent family reads as an empty string and falls to the else branch, giving
        // Unsupported("unrecognized").
        return when (json.optString("family")) {
            "direct" -> MAMeiCommandResult.Direct(
                applied = json.optJSONObject("applied")?.let { toStringMap(it) } ?: emptyMap(),
                ignored = json.optJSONArray("ignored")?.let { toIgnoredList(it) } ?: emptyList(),
                enabledNow = json.optBoolean("enabled_now", false),
                capsNow = json.optString("caps_now", ""),
                rearmed = json.optBoolean("rearmed", false),
                newRun = json.optBoolean("new_run", false)
            )
            "reminder" -> {
                // A missing reminder object is replaced by an empty one, so every field takes its
                // default and remindAtMillis becomes 0.
                val r = json.optJSONObject("reminder") ?: JSONObject()
                MAMeiCommandResult.Reminder(
                    remindAtMillis = localIsoToEpochMillis(r.optString("remind_at", "")),
                    remindAtIso = r.optString("remind_at", ""),
                    text = r.optString("text", ""),
                    hasTime = r.optBoolean("has_time", false)
                )
            }
            "calendar" -> {
                when (json.optString("action")) {
                    "create" -> {
                        val e = json.optJSONObject("event") ?: JSONObject()
                        val startRaw = e.optString("start_iso", "")
                        // A create without start_iso is rejected as Unsupported, unlike move and
                        // cancel, whose missing times simply map to 0.
                        if (startRaw.isEmpty()) return MAMeiCommandResult.Unsupported("calendar_action")
                        MAMeiCommandResult.CalendarCreate(
                            startMillis = localIsoToEpochMillis(startRaw),
                            startIso = startRaw,
                            durationMin = e.optInt("duration_min", 0),
                            title = e.optString("title", ""),
                            type = e.optString("type", "")
                        )
                    }
                    "move", "cancel" -> {
                        val t = json.optJSONObject("target") ?: JSONObject()
                        // action keeps the raw string, so it is "move" or "cancel" here; a cancel
                        // without new_start gets newStartMillis 0 and an empty newStartIso.
                        MAMeiCommandResult.CalendarManage(
                            action = json.optString("action"),
                            whenMillis = localIsoToEpochMillis(t.optString("when", "")),
                            whenIsDay = t.optBoolean("when_is_day", false),
                            titleHint = t.optString("title_hint", ""),
                            newStartMillis = localIsoToEpochMillis(json.optString("new_start", "")),
                            newStartIso = json.optString("new_start", "")
                        )
                    }
                    else -> MAMeiCommandResult.Unsupported("calendar_action")
                }
            }
            "teach" -> {
                val f = json.optJSONObject("fact") ?: JSONObject()
                MAMeiCommandResult.Teach(
                    factId = f.optString("id", ""),
                    factText = f.optString("text", ""),
                    globalScope = json.optString("scope") == "global"
                )
            }
            "think" -> MAMeiCommandResult.Think(answer = json.optString("answer", ""))
            "draft" -> MAMeiCommandResult.Draft(draft = json.optString("draft", ""))
            "unsupported" -> MAMeiCommandResult.Unsupported(json.optString("reason", "unrecognized"))
            else -> MAMeiCommandResult.Unsupported("unrecognized")
        }
    }

    // Reads the date and optional time fields as local wall time; returns 0 when
    // nothing matches or parsing fails.
    private fun localIsoToEpochMillis(iso: String): Long {
        // find matches anywhere in the string, so a seconds part or zone offset after the minutes
        // is ignored, and the wall time is read in the device's default time zone.
        val match = Regex("""(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2}))?""").find(iso)
            ?: return 0L
        return try {
            // Without a time part the hour and minute groups are empty and default to midnight;
            // the month is reduced by one because Calendar months start at 0.
            val (y, mo, d, hh, mm) = match.destructured
            // Calendar is lenient by default, so out-of-range values such as month 13 roll into
            // the next year instead of throwing.
            Calendar.getInstance().apply {
                set(y.toInt(), mo.toInt() - 1, d.toInt(),
                    hh.ifEmpty { "0" }.toInt(), mm.ifEmpty { "0" }.toInt(), 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        } catch (_: Exception) { 0L }
    }

    private fun toIgnoredList(arr: JSONArray): List<MAMeiCommandResult.Direct.IgnoredChange> {
        val list = mutableListOf<MAMeiCommandResult.Direct.IgnoredChange>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped silently.
            val obj = arr.optJSONObject(i) ?: continue
            list.add(MAMeiCommandResult.Direct.IgnoredChange(
                key = obj.optString("key", ""),
                reason = obj.optString("reason", "")
            ))
        }
        return list
    }
}
