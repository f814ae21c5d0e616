/*
 * Turns the lines of a LINE chat export into LineMessage records by tail recursion, carrying the
 * current day, a same-minute counter and the messages built so far. A line for which
 * parseDateFromLINE returns a date sets the day, and each later line of the form HH:MM, tab, name,
 * tab, body is stamped onto that day.
 */
package com.zenrilor.whatsapp

import java.util.Date

private val timeRegex = """^(\d\d)\:(\d\d)\t(.*)\t(.*)$""".toRegex()

tailrec fun parseLINEChatFileRec(fileAsStringList: List<String>, tmpDate: Date?, epochCounter: Int,resultList: List<LineMessage>): List<LineMessage> {
    return when {
        fileAsStringList.isEmpty() -> {
            resultList
        }
        //LINE messages with the exact same HH:MM will be slightly shifted ahead in time (by 1ms).
        else -> {
            val date = parseDateFromLINE(fileAsStringList.first())
            val remaining = if(fileAsStringList.size == 1) {
                listOf<String>()
            } else {
                fileAsStringList.subList(1, fileAsStringList.size)
            }
            when {
                date == null && tmpDate != null -> {
                    //Linked to a "today" date
                    val matchResult = timeRegex.matchEntire(fileAsStringList.first())
                    // Lines that don't match the time pattern are dropped.
                    if(matchResult == null) {
                        parseLINEChatFileRec(remaining, tmpDate, epochCounter, resultList)
                    } else {
                        val hours = matchResult.groupValues[1].toInt()
                        val minutes = matchResult.groupValues[2].toInt()
                        // Sets these fields on the shared Date in local time; the seconds and
                        // milliseconds it already held carry into the epoch.
                        tmpDate.hours = hours
                        tmpDate.minutes = minutes
                        val messageEpoch = tmpDate.time
                        val maxLineEpoch = if(resultList.isEmpty()) {
                            messageEpoch
                        } else {
                            val lastLineEpoch = resultList.last().messageEpoch
                            when {
                                // Example: three 10:05 lines at epoch T get T, T+1 and T+2 with
                                // counter 0, 1 and 2; a 10:06 line then gets T+60000, and the
                                // counter resets.
                                lastLineEpoch == messageEpoch + epochCounter -> {
                                    messageEpoch + epochCounter + 1
                                }
                                else -> {
                                    messageEpoch
                                }
                            }
                        }
                        val list = listOf(LineMessage(matchResult.groupValues[3], maxLineEpoch, matchResult.groupValues[4]))
                        when (maxLineEpoch) {
                            messageEpoch -> parseLINEChatFileRec(remaining, tmpDate, 0, resultList + list)
                            else -> parseLINEChatFileRec(remaining, tmpDate, epochCounter + 1, resultList + list)
                        }
                    }
                }
                else -> {
                    // A date line, or any line before the first date line, lands here: the day
                    // becomes date, which is still null before the first one, and the counter
                    // resets.
                    parseLINEChatFileRec(remaining, date, 0, resultList)
                }
            }
        }
    }
}
