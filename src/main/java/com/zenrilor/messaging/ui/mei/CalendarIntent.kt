/*
 * Flags free text as probably about schedules or availability by lowercasing it and testing
 * whether it contains any of the Spanish or English keywords as a substring.
 */
package com.zenrilor.messaging.ui.mei

import java.util.Locale

object CalendarIntent {

  /**
   * Spanish + English schedule/availability vocabulary. Lowercased substring match.
   */
  private val KEYWORDS = listOf(
      // Spanish
      "agenda", "calendario", "calendar", "libre", "ocupad", "disponib",
      "reunion", "reunión", "cita", "evento", "compromiso", "pendiente",
      "semana", "hoy", "mañana", "manana", "ayer",
      "lunes", "martes", "miercoles", "miércoles", "jueves", "viernes",
      "sabado", "sábado", "domingo", "fin de semana", "proxima semana",
      "próxima semana", "que tengo", "qué tengo", "que hay", "qué hay",
      // English
      "schedule", "meeting", "appointment", "free", "busy", "available",
      "availability", "event", "today", "tomorrow", "this week", "next week",
      "weekend", "monday", "tuesday", "wednesday", "thursday", "friday",
      "saturday", "sunday", "what do i have", "what's on", "whats on")

  /**
   * True when the text looks like a schedule/availability question.
   */
  @JvmStatic
  fun looksCalendarRelated(text: String?): Boolean {
    // Null counts as unrelated. Matches are plain substrings, so "libre" inside "libreta" also
    // matches, and both accented and unaccented spellings are listed because accents are not
    // folded.
    if (text == null) return false
    val lower = text.lowercase(Locale.getDefault())
    return KEYWORDS.any { lower.contains(it) }
  }
}
