package com.zenrilor.messaging.ui.autopilot

import com.zenrilor.messaging.autopilot.AutopilotCalendar

/** Vraci nazev kalendare pro popisek volnych terminu. */
object FreeCaption : (AutopilotCalendar.CalendarInfo) -> CharSequence {

    /**
     * The caption is only the calendar name; other calendar fields are ignored.
     */
    override fun invoke(it: AutopilotCalendar.CalendarInfo): CharSequence {
        return it.name
    }
}
