/*
 * Maps each command family to a lowercase wire string and resolves incoming strings back to a
 * family.
 */
package com.zenrilor.domain.models.meicommand

enum class MAMeiCommandFamily(val wire: String) {
    DRAFT("draft"),
    DIRECT("direct"),
    TEACH("teach"),
    THINK("think"),
    REMINDER("reminder"),
    CALENDAR("calendar");

    companion object {
        /**
         * Exact, case-sensitive match, so "draft" gives DRAFT while "Draft", null or unknown
         * strings give null.
         */
        fun fromWire(value: String?): MAMeiCommandFamily? = entries.firstOrNull { it.wire == value }
    }
}
