/*
 * Room access to mei_command_history: inserts rows, reads them per contact hash oldest first,
 * rewrites one row's outcome by id, trims each contact to its newest rows and fails stale pending
 * rows.
 */
package com.zenrilor.messaging.ui.mei.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MeiCommandDao {

    @Insert
    fun insert(entry: MeiCommandEntry): Long

    @Query("SELECT * FROM mei_command_history WHERE contactHash = :hash ORDER BY createdAt ASC")
    fun entriesFor(hash: String): List<MeiCommandEntry>

    /** Rows of the given request; several rows may share one requestId. */
    @Query("SELECT * FROM mei_command_history WHERE requestId = :requestId AND contactHash = :hash")
    fun byRequestId(hash: String, requestId: String): List<MeiCommandEntry>

    @Query(
        """
        UPDATE mei_command_history
        SET status = :status, family = :family, text = :text, payloadJson = :payload
        WHERE id = :id
        """
    )
    /**
     * Returns how many rows changed; 0 means no row has that id.
     */
    fun resolve(id: Long, status: String, family: String?, text: String, payload: String?): Int

    /**
     * Deletes all but the keep newest rows of one contact by createdAt; keep 0 deletes every row
     * of that contact.
     */
    @Query("DELETE FROM mei_command_history WHERE contactHash = :hash AND id NOT IN (SELECT id FROM mei_command_history WHERE contactHash = :hash ORDER BY createdAt DESC LIMIT :keep)")
    fun prune(hash: String, keep: Int): Int

    /**
     * Marks rows that are still pending and were created before [cutoff] as failed.
     */
    @Query("UPDATE mei_command_history SET status = '${MeiCommandStatuses.ERROR}' WHERE status = '${MeiCommandStatuses.PENDING}' AND createdAt < :cutoff")
    fun failStalePending(cutoff: Long): Int

    @Query("SELECT * FROM mei_command_history WHERE id = :id LIMIT 1")
    fun byId(id: Long): MeiCommandEntry?
}
