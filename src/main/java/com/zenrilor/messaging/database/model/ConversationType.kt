/*
 * Gives each of two item kinds a fixed integer, 0 and 1.
 */
package com.zenrilor.messaging.database.model

enum class ConversationType(val value: Int) {
    CONVERSATION_ITEM_VIEW_TYPE(0),
    UNIFIED_NATIVE_AD_VIEW_TYPE(1)
}
