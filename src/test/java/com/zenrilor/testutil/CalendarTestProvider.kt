/*
 * Holds calendar events in a map keyed by ids it hands out, so code that writes and reads the
 * device calendar runs under Robolectric; install registers it under CalendarContract's authority.
 * Insert stores a copy of the values, update merges values into that copy, and delete drops it. A
 * query on any uri other than calendars reads the last two path segments as a from and to time and
 * lists the overlapping events.
 */
package com.zenrilor.testutil

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric

/**
 * The phone's calendar for tests (Robolectric has none): one calendar, and events in memory that
 * content://com.android.calendar/events inserts, updates and deletes and /instances/when/from/to lists.
 */
class CalendarTestProvider : ContentProvider() {
    val events = ConcurrentHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // The calendars uri returns one row, id 1 named Phone. Rows are positional, so the
            // projection must name exactly as many columns as a row holds: 2 for calendars and 4
            // for events.
            if (uri.pathSegments[0] == "calendars") return@apply addRow(arrayOf(1L, "Phone"))
            val (from, to) = uri.pathSegments.takeLast(2).map { it.toLong() }
            // An event is listed when it starts before to and ends after from, so an event that
            // only touches the range at an edge is left out.
            events.filter { it.value.getAsLong(Events.DTSTART) < to && it.value.getAsLong(Events.DTEND) > from }.forEach {
                addRow(arrayOf(it.key, it.value.getAsString(Events.TITLE), it.value.getAsLong(Events.DTSTART), it.value.getAsLong(Events.DTEND)))
            }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, nextId++.also { events[it] = ContentValues(values) })

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        events[ContentUris.parseId(uri)]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): CalendarTestProvider =
            Robolectric.setupContentProvider(CalendarTestProvider::class.java, CalendarContract.AUTHORITY)
    }
}
