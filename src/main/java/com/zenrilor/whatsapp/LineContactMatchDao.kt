/*
 * Room access to that table: inserting a row whose lineUri already exists replaces it, and each
 * query returns one column for a given lineUri, with spaced names bracketed.
 */
package com.zenrilor.whatsapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LineContactMatchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(pLineContactMatch: LineContactMatch)

    @Query("select [line nickname] from [Line Contact Match] where lineUri = :lineUri")
    fun getLineNickname(lineUri: String): String

    @Query("select [phone number] from [Line Contact Match] where lineUri = :lineUri ")
    fun getPhoneNumber(lineUri: String): String
}
