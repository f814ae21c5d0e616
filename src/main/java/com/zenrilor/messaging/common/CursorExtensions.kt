package com.zenrilor.messaging.common

import android.database.Cursor

/** Closes the cursor if it is open. */
fun Cursor.closeSilent() = CursorUtil.closeSilent(this)
