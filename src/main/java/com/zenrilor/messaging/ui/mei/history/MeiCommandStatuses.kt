/*
 * Status strings for history rows; changing one means changing every query text compared against
 * it.
 */
package com.zenrilor.messaging.ui.mei.history

/**
 * The status values of a history row that SQL in [MeiCommandDao] names.
 */
object MeiCommandStatuses {
    const val PENDING = "pending"
    const val ERROR = "error"
}
