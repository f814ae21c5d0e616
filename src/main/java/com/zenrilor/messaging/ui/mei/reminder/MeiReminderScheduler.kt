/*
 * Keeps reminders in MeiReminderDao and drives alarms for them. schedule inserts a row with status
 * "scheduled" and sets an alarm keyed by its id. The alarm later reaches MeiReminderReceiver,
 * which calls fired to flip the status. cancel and rescheduleAll act on the same id-keyed
 * PendingIntent, so all three must build it identically. Only rows still marked scheduled are
 * re-armed or shown.
 */
package com.zenrilor.messaging.ui.mei.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.zenrilor.messaging.autopilot.AutopilotCalendar

/**
 * Stores "@mei" reminders and sets an alarm for each; [MeiReminderReceiver] shows it when it
 * fires. Without the exact-alarm permission the alarm is set inexact and the outcome says so.
 */
class MeiReminderScheduler(
    private val context: Context,
    private val dao: MeiReminderDao,
) {

    /**
     * ok is true on every path in schedule; the permission flags tell the caller what to ask for
     * next.
     */
    data class Outcome(
        val ok: Boolean,
        val reminderId: Long,
        val calendarAdded: Boolean,
        val neededExactPermission: Boolean,
        val neededCalendarPermission: Boolean,
    )

    fun schedule(
        contactHash: String,
        threadId: Long,
        contactName: String?,
        text: String,
        remindAtMillis: Long,
        remindAtIso: String,
        hasTime: Boolean,
    ): Outcome {
        /**
         * The row is inserted first because its generated id keys both the alarm and the later
         * lookup in fired.
         */
        val id = dao.insert(
            MeiReminderEntry(
                contactHash = contactHash,
                threadId = threadId,
                contactName = contactName,
                text = text,
                remindAtMillis = remindAtMillis,
                remindAtIso = remindAtIso,
                hasTime = hasTime,
            )
        )
        val exact = setAlarm(id, remindAtMillis)
        /**
         * calendarAdded is always false here; a calendar entry is only written by a separate call
         * to addCalendarEvent.
         */
        return Outcome(
            ok = true,
            reminderId = id,
            calendarAdded = false,
            neededExactPermission = !exact,
            neededCalendarPermission = !hasCalendarPermission(),
        )
    }

    fun cancel(reminderId: Long) {
        // Cancels the alarm matching the rebuilt PendingIntent, then marks the row canceled so
        // that fired returns null if the broadcast was already on its way.
        alarmManager().cancel(pendingIntent(reminderId))
        dao.setStatus(reminderId, STATUS_CANCELED)
    }

    /** Writes a scheduled reminder into the device calendar; true when an event was written. */
    fun addCalendarEvent(reminderId: Long): Boolean {
        // An unknown id, a missing permission or a failed write all return false, and in those
        // cases the row is left without an event id.
        val entry = dao.byId(reminderId) ?: return false
        if (!hasCalendarPermission()) return false
        val written = AutopilotCalendar.writeEvent(context, entry.remindAtIso, 30, entry.text, null, null)
            ?: return false
        dao.setCalendarEventId(reminderId, written.eventId)
        return true
    }

    /** Sets the alarms again (after a reboot); reminders whose time has passed fire now. */
    fun rescheduleAll() {
        // Past times are raised to now, so a reminder due at 1000 ms, rescheduled at 5000 ms,
        // fires at once rather than being dropped.
        val now = System.currentTimeMillis()
        for (entry in dao.scheduled()) {
            setAlarm(entry.id, maxOf(entry.remindAtMillis, now))
        }
    }

    /** Marks the reminder fired and returns it, or null when it was canceled meanwhile. */
    fun fired(reminderId: Long): MeiReminderEntry? {
        // Only a scheduled row is returned and marked fired; a canceled or already fired one gives
        // null, so each reminder notifies at most once.
        val entry = dao.byId(reminderId)?.takeIf { it.status == STATUS_SCHEDULED } ?: return null
        dao.setStatus(reminderId, STATUS_FIRED)
        return entry
    }

    private fun setAlarm(id: Long, atMillis: Long): Boolean {
        val am = alarmManager()
        // Below Android 12 exact alarms need no grant; from Android 12 on, canScheduleExactAlarms
        // decides, and an inexact alarm is set when it is false.
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        if (exactAllowed) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent(id))
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent(id))
        }
        return exactAllowed
    }

    /**
     * The request code is the id cut to an Int, which keeps one PendingIntent per reminder;
     * FLAG_UPDATE_CURRENT refreshes the extra when an alarm is set again.
     */
    private fun pendingIntent(id: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id.toInt(),
            Intent(context, MeiReminderReceiver::class.java).putExtra(MeiReminderReceiver.EXTRA_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun alarmManager() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun hasCalendarPermission() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        const val STATUS_SCHEDULED = "scheduled"
        const val STATUS_FIRED = "fired"
        const val STATUS_CANCELED = "canceled"
    }
}
