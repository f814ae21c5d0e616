/*
 * Parcelable wrapper for a message list that defaults to empty but accepts null.
 */
package com.zenrilor.messaging.database.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UIMessages(val messages: List<Message>? = listOf()) : Parcelable
