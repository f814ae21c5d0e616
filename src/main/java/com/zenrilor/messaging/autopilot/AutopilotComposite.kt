package com.zenrilor.messaging.autopilot

/**
 * Maps the enabled autopilot capabilities ("taps") to a string-valued `autopilot_params` map plus an
 * `autopilot_tier`, and reads stored params back.
 *
 * Pure: functions map toggles → strings and back. No Android dependencies.
 *
 * Each enabled capability's config is emitted both as **namespaced** `{capName}.{key}` entries and as
 * the bare keys, so readers of either shape find it.
 *
 * Selected caps are always emitted in [ALL_CAPS] order, whatever order they were requested in.
 */
object AutopilotComposite {

    /**
     * Canonical capability names, in the order selected caps are emitted.
     */
    val ALL_CAPS: List<String> = listOf("schedule", "negotiate", "faq")

    /**
     * @param caps the enabled taps (any subset of [ALL_CAPS]).
     * @param businessPreset the business_preset flag.
     * @param keepWarm the keep_warm pace flag.
     * @param declinePolitely the decline_politely cold-DM handling flag.
     * @param schedule scheduling config (emitted if the schedule cap is on).
     * @param negotiate listed items (JSON) + currency + role (emitted if the negotiate cap is on).
     * @param faq specialty text (emitted if the faq cap is on and it is non-blank).
     * @return the `autopilot_tier` ("business" when any cap is on, else "free") and the params map
     *         (null ⇒ nothing enabled, omit `autopilot_params` entirely).
     */
    fun build(
        caps: Set<String>,
        businessPreset: Boolean,
        keepWarm: Boolean,
        declinePolitely: Boolean,
        negotiate: Negotiate,
        schedule: Schedule,
        faq: Faq,
    ): Pair<String, Map<String, String>?> {
        // Keep only requested caps, in canonical order.
        val orderedCaps = ALL_CAPS.filter { it in caps }

        // LinkedHashMap keeps insertion order, so the caps, then the flags, then the cap config
        // always come out in the same order.
        val params = LinkedHashMap<String, String>()
        // An empty caps key is never written; parseCaps reads its absence as the empty set.
        if (orderedCaps.isNotEmpty()) params["caps"] = orderedCaps.joinToString(",")
        // App-level flags (bare keys).
        params["business_preset"] = bit(businessPreset)
        params["keep_warm"] = bit(keepWarm)
        params["decline_politely"] = bit(declinePolitely)

        // Namespaced cap config, with bare-key mirrors.
        if ("negotiate" in orderedCaps) {
            // Multi-item catalog + the legacy single-item keys so readers of the flat shape
            // still see a configured item.
            putNs(params, "negotiate", "items", negotiate.itemsJson)
            putNs(params, "negotiate", "currency", negotiate.currency)
            // position and unlisted_rule are written even when blank, so a stored blank overrides
            // nothing on read and the parsers fall back to "selling" and "notify".
            putNs(params, "negotiate", "position", negotiate.side, always = true)
            putNs(params, "negotiate", "unlisted_rule", negotiate.unlistedRule, always = true)
            // Keep the bare `side` for back-compat.
            put(params, "side", negotiate.side, always = true)
            // Legacy single-item mirror: set only when exactly one item is listed.
            val items = AutopilotCatalogStore.parseItems(negotiate.itemsJson)
            // With zero or several items there is no single price to mirror, so the flat
            // item/min_price/max_price keys are left out entirely.
            if (items.size == 1) {
                val it = items[0]
                // The floor falls back to the list price when the item is not negotiable or has no
                // floor. For example, price "50" with no floor gives min_price = max_price = "50".
                val floor = if (it.negotiable && it.floor.isNotBlank()) it.floor else it.price
                put(params, "item", it.name)
                put(params, "min_price", floor, always = true)
                put(params, "max_price", it.price, always = true)
                put(params, "currency", negotiate.currency)
                putNs(params, "negotiate", "item", it.name)
                putNs(params, "negotiate", "min_price", floor, always = true)
                putNs(params, "negotiate", "max_price", it.price, always = true)
            }
        }
        // Schedule fields are forced (always = true), so an empty string is stored as is and still
        // shadows the bare key on read.
        if ("schedule" in orderedCaps) {
            put(params, "type", schedule.type, always = true)
            put(params, "duration", schedule.duration, always = true)
            put(params, "write_mode", schedule.writeMode, always = true)
            put(params, "propose_mode", schedule.proposeMode, always = true)
            putNs(params, "schedule", "type", schedule.type, always = true)
            putNs(params, "schedule", "duration", schedule.duration, always = true)
            putNs(params, "schedule", "write_mode", schedule.writeMode, always = true)
            putNs(params, "schedule", "propose_mode", schedule.proposeMode, always = true)
        }
        // A blank specialty writes no FAQ keys even when the faq cap is on; caps still lists
        // "faq".
        if ("faq" in orderedCaps && faq.specialty.isNotBlank()) {
            // `specialty` is the free-text "what you're best at" FAQ source.
            put(params, "specialty", faq.specialty, always = true)
            putNs(params, "faq", "specialty", faq.specialty, always = true)
        }

        // Omit the params entirely when nothing is enabled.
        val nothingEnabled = orderedCaps.isEmpty() && !businessPreset && !keepWarm && !declinePolitely
        // The tier depends only on caps; the flags never raise it to "business".
        val tier = if (orderedCaps.isNotEmpty()) "business" else "free"
        return Pair(tier, if (nothingEnabled) null else params)
    }

    /** Parses `caps` back into a filtered set (drops unknown names). */
    fun parseCaps(params: Map<String, String>?): Set<String> {
        val raw = params?.get("caps") ?: return emptySet()
        // Entries are trimmed, so "schedule, faq" parses the same as "schedule,faq"; unknown names
        // and duplicates are dropped.
        return raw.split(",").map { it.trim() }.filter { it in ALL_CAPS }.toSet()
    }

    /**
     * Only the exact string "1" is true; a missing map, missing key or any other value reads as
     * false.
     */
    fun flag(params: Map<String, String>?, key: String): Boolean = params?.get(key) == "1"

    /**
     * Reads a tunable, preferring the NAMESPACED `{capName}.{key}` (written by [build]) and falling
     * back to the BARE key.
     */
    fun param(params: Map<String, String>?, cap: String, key: String): String? =
        params?.get("$cap.$key") ?: params?.get(key)

    /**
     * The multi-item catalog JSON from the stored params, migrating a pre-multi-item single item
     * (`negotiate.item`/`min_price`/`max_price`) to a one-element list. Blank ⇒ no item listed.
     */
    fun parseNegotiateItems(params: Map<String, String>?): String {
        // An explicit non-blank catalog wins; a blank or missing one falls through to migrating
        // the flat keys, which read namespaced first and then bare.
        params?.get("negotiate.items")?.let { if (it.isNotBlank()) return it }
        return AutopilotCatalogStore.serializeItems(
            AutopilotCatalogStore.migrateFlat(
                param(params, "negotiate", "item").orEmpty(),
                param(params, "negotiate", "min_price").orEmpty(),
                param(params, "negotiate", "max_price").orEmpty(),
            ),
        )
    }

    /** The role stance, checking namespaced `negotiate.position` → bare `side`, else `selling`. */
    fun parseNegotiatePosition(params: Map<String, String>?): String =
        (params?.get("negotiate.position") ?: params?.get("side"))?.takeIf { it.isNotBlank() } ?: "selling"

    /** The unlisted-query rule, or `notify` when unset or blank. */
    fun parseNegotiateUnlisted(params: Map<String, String>?): String =
        params?.get("negotiate.unlisted_rule").let { if (it.isNullOrBlank()) "notify" else it }

    // `autopilot_params` is string-valued: flags encode as "1"/"0".
    private fun bit(on: Boolean): String = if (on) "1" else "0"

    /** Emit the bare key only when non-empty (or forced). */
    private fun put(p: MutableMap<String, String>, key: String, value: String, always: Boolean = false) {
        // Without always, an empty value is skipped, so an earlier entry under the same key is
        // left in place rather than cleared.
        if (always || value.isNotEmpty()) p[key] = value
    }

    /** Same, but namespaced `cap.key`. */
    private fun putNs(
        p: MutableMap<String, String>,
        cap: String,
        key: String,
        value: String,
        always: Boolean = false,
    ) {
        if (always || value.isNotEmpty()) p["$cap.$key"] = value
    }

    data class Schedule(
        val type: String = "video",
        val duration: String = "30",
        val writeMode: String = "ask",
        val proposeMode: String = "propose",
    )

    /**
     * The negotiate config. [itemsJson] is the multi-item catalog (see [AutopilotCatalogStore]);
     * [currency] applies to all; [side] is the role stance; [unlistedRule] the unlisted-query
     * default. The single-item `item`/`min_price`/`max_price` keys are derived inside [build].
     */
    data class Negotiate(
        val itemsJson: String = "",
        val currency: String = "",
        val side: String = "selling",
        val unlistedRule: String = "notify",
    )

    data class Faq(val specialty: String = "")
}
