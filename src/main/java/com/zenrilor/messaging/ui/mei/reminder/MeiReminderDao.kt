/*
 * Room generates the queries for the mei_reminders table. insert returns the new row id, and the
 * two updates return how many rows changed, which is zero for an unknown id. The literal
 * 'scheduled' in scheduled() has to match MeiReminderScheduler.STATUS_SCHEDULED and the entry's
 * default status.
 */
package com.zenrilor.messaging.ui.mei.reminder

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MeiReminderDao {
    @Insert
    fun insert(entry: MeiReminderEntry): Long

    @Query("SELECT * FROM mei_reminders WHERE id = :id LIMIT 1")
    fun byId(id: Long): MeiReminderEntry?

    @Query("SELECT * FROM mei_reminders WHERE status = 'scheduled' ORDER BY remindAtMillis ASC")
    fun scheduled(): List<MeiReminderEntry>

    @Query("UPDATE mei_reminders SET status = :status WHERE id = :id")
    fun setStatus(id: Long, status: String): Int

    @Query("UPDATE mei_reminders SET calendarEventId = :eventId WHERE id = :id")
    fun setCalendarEventId(id: Long, eventId: Long): Int
}
