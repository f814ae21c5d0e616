/*
 * Room entity for the "Line Contact Match" table, with one row per lineUri holding a phone number
 * and a nickname; the spaced column names need brackets in queries.
 */
package com.zenrilor.whatsapp

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Line Contact Match")
data class LineContactMatch(@PrimaryKey
                        val lineUri: String,
                        @ColumnInfo(name = "phone number")
                        val phoneNumber: String,
                        @ColumnInfo(name = "line nickname")
                        val lineNickname: String)
