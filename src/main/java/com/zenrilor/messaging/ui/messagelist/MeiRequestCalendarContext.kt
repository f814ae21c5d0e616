/*
 * Answers a request text with a calendar JSON string, or null when the text does not look
 * calendar-related. When no agenda can be built, a cached Calendly connection still yields an
 * empty agenda; otherwise the result is null.
 */
package com.zenrilor.messaging.ui.messagelist

import android.content.Context
import com.zenrilor.messaging.autopilot.AutopilotCalendar
import com.zenrilor.messaging.autopilot.CalendlyConnect
import com.zenrilor.messaging.ui.mei.CalendarIntent
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

internal class MeiRequestCalendarContext(
    private val appContext: Context,
    private val contactHash: String,
) : (String) -> String? {
    override fun invoke(requestText: String): String? {
        if (!CalendarIntent.looksCalendarRelated(requestText)) return null
        val calendarJson = AutopilotCalendar.buildAgenda(appContext, contactHash)
            ?: if (CalendlyConnect.cachedConnected(appContext)) {
                // The fallback has the shape {"timezone":<default zone
                // id>,"window_days":14,"events":[]}.
                JSONObject()
                    .put("timezone", TimeZone.getDefault().id)
                    .put("window_days", 14)
                    .put("events", JSONArray())
            } else {
                null
            }
        return calendarJson?.toString()
    }
}
