/*
 * Pairs one Message with a mutable selection flag that starts false for every new wrapper.
 */
package com.zenrilor.messaging.ui.gallery

import com.zenrilor.messaging.database.model.Message

/**
 * A media message shown in the gallery grid, with whether it is selected for sharing or deleting.
 */
class MediaMessage(val message: Message) {
    var selected: Boolean = false
}
