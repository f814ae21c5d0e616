/*
 * Keeps the calendar level per contact in its own private preferences; a contact without a level
 * falls back to the global one, and that falls back to "freebusy". buildAgenda reads the next
 * fourteen days of event occurrences and returns them as JSON, and buildPayload adds the meeting
 * fields to it. writeEvent inserts into the calendar that primaryCalendar picks, and
 * updateEventTime and deleteEvent work on an event id. Incoming times are ISO strings read by
 * parseIso. Each provider call is wrapped, so a failure gives null, false or an empty list rather
 * than an exception.
 */
package com.zenrilor.messaging.autopilot

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/**
 * The device calendar as Mei and the autopilot use it: what may be shared per contact (the
 * calendar level: "off", "freebusy", "context" or "booking_link"), the agenda sent with a
 * request, and writing, moving and deleting events.
 */
object AutopilotCalendar {

    data class CalendarInfo(val id: Long, val name: String)

    /**
     * start and end are epoch millis of one occurrence; eventId is the event the occurrence
     * belongs to.
     */
    data class AgendaEvent(val eventId: Long, val title: String, val start: Long, val end: Long)

    /**
     * The id of the inserted event and the display name of the calendar it went into.
     */
    data class Written(val eventId: Long, val calendarName: String)

    private const val PREFS = "autopilot_calendar"
    private const val KEY_GLOBAL_LEVEL = "level_global"
    private const val KEY_ONBOARDING_SEEN = "onboarding_seen"
    /**
     * Length of the agenda window; buildAgenda turns it into 1_209_600_000 ms from now.
     */
    private const val WINDOW_DAYS = 14

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasReadPermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    fun hasWritePermission(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /** Connected = the calendar can be read and holds at least one calendar. */
    fun isConnected(context: Context): Boolean = hasReadPermission(context) && primaryCalendar(context) != null

    fun isOnboardingSeen(context: Context): Boolean = prefs(context).getBoolean(KEY_ONBOARDING_SEEN, false)

    fun markOnboardingSeen(context: Context) {
        prefs(context).edit().putBoolean(KEY_ONBOARDING_SEEN, true).apply()
    }

    /** The level for a contact (its own when set, else the global one), or the global level for null. */
    fun effectiveLevel(context: Context, contactHash: String?): String {
        val p = prefs(context)
        // Before any global level is cached, agendas go out with start and end times only, because
        // titles need "context".
        val global = p.getString(KEY_GLOBAL_LEVEL, null) ?: "freebusy"
        // A null or empty hash never reads a per-contact key.
        if (contactHash.isNullOrEmpty()) return global
        // Per-contact keys are "level_" plus the hash; a missing key means the global level
        // applies.
        return p.getString("level_$contactHash", null) ?: global
    }

    /** Caches a contact's own level; null means the contact follows the global level. */
    fun cacheContactLevel(context: Context, contactHash: String, level: String?) {
        prefs(context).edit().apply {
            // Removing the key, rather than storing a value, is what makes effectiveLevel fall
            // back to the global level.
            if (level == null) remove("level_$contactHash") else putString("level_$contactHash", level)
        }.apply()
    }

    fun cacheGlobalLevel(context: Context, level: String) {
        prefs(context).edit().putString(KEY_GLOBAL_LEVEL, level).apply()
    }

    /**
     * The next two weeks of the agenda for a request about this contact, or null when the level is
     * "off" or the calendar can't be read. Titles are sent only at the "context" level.
     */
    fun buildAgenda(context: Context, contactHash: String?): JSONObject? {
        val level = effectiveLevel(context, contactHash)
        // Every level other than "off" builds an agenda, including "booking_link" and any unknown
        // string.
        if (level == "off" || !hasReadPermission(context)) return null
        val now = System.currentTimeMillis()
        val events = JSONArray()
        // The window runs from now to 14 × 86_400_000 ms later, and events come in ascending start
        // order from queryAgendaEvents.
        queryAgendaEvents(context, now, now + WINDOW_DAYS * 86_400_000L).forEach {
            // Times are written with the device zone's offset, in the form parseIso's first branch
            // reads back.
            val o = JSONObject().put("start", isoOf(it.start)).put("end", isoOf(it.end))
            if (level == "context") o.put("title", it.title)
            events.put(o)
        }
        // The events array is empty, not missing, when nothing falls in the window.
        return JSONObject()
            .put("timezone", TimeZone.getDefault().id)
            .put("window_days", WINDOW_DAYS)
            .put("level", level)
            .put("events", events)
    }

    /**
     * The calendar part of an autopilot reply request for scheduling a meeting: the agenda plus
     * the wanted duration and working hours (minutes since midnight).
     */
    fun buildPayload(context: Context, contactHash: String?, durationMinutes: Int, hoursStart: Int, hoursEnd: Int): JSONObject? {
        // A null agenda means no calendar part at all; otherwise the meeting fields are added to
        // the same object.
        val agenda = buildAgenda(context, contactHash) ?: return null
        return agenda
            .put("duration_min", durationMinutes)
            .put("hours_start_min", hoursStart)
            .put("hours_end_min", hoursEnd)
    }

    fun queryAgendaEvents(context: Context, fromMillis: Long, toMillis: Long): List<AgendaEvent> {
        if (!hasReadPermission(context)) return emptyList()
        // The Instances URI takes the range as two appended path segments, so a repeating event
        // shows up once per occurrence in the range.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, fromMillis)
            ContentUris.appendId(it, toMillis)
        }.build()
        val out = mutableListOf<AgendaEvent>()
        // A provider failure is swallowed, and whatever rows were read before it are still
        // returned.
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.BEGIN, CalendarContract.Instances.END),
                null, null, CalendarContract.Instances.BEGIN + " ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Column indices follow the projection order; a missing title becomes an empty
                    // string.
                    out.add(AgendaEvent(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getLong(3)))
                }
            }
        }
        return out
    }

    /** Writes an event into the primary calendar; null without permission or calendar. */
    fun writeEvent(
        context: Context,
        startIso: String,
        durationMin: Int,
        title: String?,
        description: String?,
        typeLabel: String?,
    ): Written? {
        if (!hasWritePermission(context)) return null
        val calendar = primaryCalendar(context) ?: return null
        // An unreadable start returns null before anything is inserted.
        val start = parseIso(startIso) ?: return null
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar.id)
            // A missing title falls back to typeLabel, and then to an empty string.
            put(CalendarContract.Events.TITLE, title ?: typeLabel ?: "")
            description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            put(CalendarContract.Events.DTSTART, start)
            // The end is the start plus the duration, so 30 minutes adds 1_800_000 ms and a zero
            // duration gives an event that ends when it starts.
            put(CalendarContract.Events.DTEND, start + durationMin * 60_000L)
            // The calendar provider requires a time zone on insert, and the device zone is used.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // Both a thrown error and a null result from insert end in null.
        val uri = runCatching { context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) }
            .getOrNull() ?: return null
        // parseId reads the new event's id from the last path segment of the returned URI.
        return Written(ContentUris.parseId(uri), calendar.name)
    }

    fun deleteEvent(context: Context, eventId: Long): Boolean {
        // An id of zero or less is never sent to the provider.
        if (eventId <= 0 || !hasWritePermission(context)) return false
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        // True only when at least one row was removed; an error counts as false.
        return runCatching { context.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)
    }

    fun updateEventTime(context: Context, eventId: Long, newStartIso: String, durationMin: Int): Boolean {
        if (eventId <= 0 || !hasWritePermission(context)) return false
        val start = parseIso(newStartIso) ?: return false
        // Only the start and end change; the title, calendar and description stay as they were.
        val values = ContentValues().apply {
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, start + durationMin * 60_000L)
        }
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        return runCatching { context.contentResolver.update(uri, values, null, null) > 0 }.getOrDefault(false)
    }

    /** Opens the calendar app at the given time; null when the time can't be read. */
    fun viewEventIntent(startIso: String): Intent? {
        val start = parseIso(startIso) ?: return null
        // Appending the start millis to the "time" path gives a URI that calendar apps open at
        // that moment.
        val uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time").also {
            ContentUris.appendId(it, start)
        }.build()
        return Intent(Intent.ACTION_VIEW).setData(uri)
    }

    /**
     * Sorting IS_PRIMARY descending brings a primary calendar to the first row when one is marked;
     * otherwise the first row the provider returns is used. No rows, or a failed query, gives
     * null.
     */
    fun primaryCalendar(context: Context): CalendarInfo? = runCatching {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
            null, null, CalendarContract.Calendars.IS_PRIMARY + " DESC"
        )?.use { c -> if (c.moveToFirst()) CalendarInfo(c.getLong(0), c.getString(1) ?: "") else null }
    }.getOrNull()

    /** Reads "2026-05-01T10:30" style local times (offset or zone allowed) as epoch millis. */
    private fun parseIso(iso: String): Long? {
        if (iso.isBlank()) return null
        // First tries a string with an offset or zone; that reading is exact and ignores the
        // device zone.
        return runCatching { ZonedDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching {
                // Otherwise reads at most 19 characters as a local time in the device zone; a
                // 16-character minute form such as the one above gets ":00" added first.
                LocalDateTime.parse(iso.take(19).let { if (it.length == 16) "$it:00" else it })
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()
    }

    private fun isoOf(millis: Long): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        )
}
