/*
 * Orders messages by ascending timestamp. Equal timestamps compare as 0, so a stable sort keeps
 * their input order.
 */
package com.zenrilor.messaging.ui.messagelist

import com.zenrilor.messaging.database.model.Message

/**
 * Orders messages by their timestamp.
 */
class MessageListFragmentTimestampComparator : Comparator<Message> {

    override fun compare(lhs: Message, rhs: Message): Int {
        return compareValues(lhs.timestamp, rhs.timestamp)
    }

}
