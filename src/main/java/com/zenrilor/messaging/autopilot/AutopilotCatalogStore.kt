package com.zenrilor.messaging.autopilot

import android.content.Context
import android.preference.PreferenceManager

import com.zenrilor.messaging.common.ConversationPrefsHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * The structured price catalog Autopilot negotiates against - a list of the
 * things the user knows the price of. The items are stored as a JSON array in a
 * single string-typed SharedPreferences key, either globally or as a
 * per-conversation override through ConversationPrefsHelper.
 */
object AutopilotCatalogStore {

    /** Cap on how many items are serialized or parsed. */
    private const val MAX_ITEMS = 40

    /**
     * Items are compared by all four fields, so identical entries count as duplicates.
     */
    class Item(
        val name: String = "",
        val price: String = "",
        val negotiable: Boolean = false,
        val floor: String = "",
    ) {
        /**
         * True for a negotiable item with no floor set.
         */
        val floorMissing: Boolean get() = negotiable && floor.isBlank()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Item) return false
            return name == other.name && price == other.price &&
                negotiable == other.negotiable && floor == other.floor
        }

        override fun hashCode(): Int =
            ((name.hashCode() * 31 + price.hashCode()) * 31 + negotiable.hashCode()) * 31 +
                floor.hashCode()

        override fun toString(): String = "Item(name=$name, price=$price, negotiable=$negotiable, floor=$floor)"
    }

    data class Catalog(
        val items: List<Item> = emptyList(),
        val currency: String = "",
        val position: String = "selling",
        val unlistedRule: String = "notify",
        val customized: Boolean = false,
    )

    /**
     * An empty list serializes to "", not "[]", and only the first 40 items are kept.
     */
    fun serializeItems(items: List<Item>): String {
        if (items.isEmpty()) return ""
        val arr = JSONArray()
        for (item in items.take(MAX_ITEMS)) {
            val o = JSONObject()
            o.put("name", item.name)
            o.put("price", item.price)
            o.put("negotiable", item.negotiable)
            // A floor is written only for negotiable items, so a floor on a fixed-price item is
            // lost.
            if (item.negotiable && item.floor.isNotBlank()) o.put("floor", item.floor)
            arr.put(o)
        }
        return arr.toString()
    }

    fun parseItems(json: String?): List<Item> {
        // Null, blank or malformed JSON all give an empty list rather than an error.
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<Item>(arr.length())
            for (i in 0 until Math.min(arr.length(), MAX_ITEMS)) {
                // Entries that are not objects are skipped. The 40-item cap counts skipped entries
                // too.
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name").trim()
                val price = o.optString("price").trim()
                // Drops entries with neither a name nor a price.
                if (name.isEmpty() && price.isEmpty()) continue
                out.add(Item(name, price, o.optBoolean("negotiable", false), o.optString("floor").trim()))
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Number of items marked as negotiable. */
    fun countNegotiable(items: List<Item>): Int = items.count { it.negotiable }

    /** Folds the legacy flat fields into a single negotiable item: the max price
     * (or the min when no max is set) becomes the price, and the min becomes a
     * provisional floor when a max is set. Returns an empty list when neither
     * price is set. */
    fun migrateFlat(item: String, minPrice: String, maxPrice: String): List<Item> {
        val name = item.trim()
        val minV = minPrice.trim()
        val maxV = maxPrice.trim()
        if (minV.isEmpty() && maxV.isEmpty()) return emptyList()
        // With min 5 and max 10 the price is 10 and the floor 5. With only min 5 the price is 5
        // and there is no floor.
        val askingPrice = maxV.ifEmpty { minV }
        val provisionalFloor = if (maxV.isNotEmpty()) minV else ""
        return listOf(Item(name, askingPrice, true, provisionalFloor))
    }

    /** The effective catalog for a chat: the per-chat snapshot if the user opted
     * this chat into a custom catalog, otherwise the catalog built from the
     * legacy flat fields if any are set, otherwise the global catalog. */
    fun effective(context: Context, threadId: Long): Catalog {
        // A per-chat flag wins even when its item list is empty.
        if (threadId > 0 && isCustomized(context, threadId)) {
            val prefs = ConversationPrefsHelper(context, threadId)
            val items = parseItems(prefs.getString("autopilot_catalog_custom_items", ""))
            return Catalog(
                items,
                prefs.getString("autopilot_catalog_custom_currency", "") ?: "",
                prefs.getString("autopilot_catalog_custom_position", "selling") ?: "",
                prefs.getString("autopilot_catalog_custom_unlisted", "notify") ?: "",
                true,
            )
        }
        // Legacy flat fields still take precedence over the global catalog until
        // setCustomized(false) clears them.
        if (threadId > 0) {
            legacyCatalog(context, threadId)?.let { return it }
        }
        return global(context)
    }

    private fun legacyCatalog(context: Context, threadId: Long): Catalog? {
        val prefs = ConversationPrefsHelper(context, threadId)
        val items = migrateFlat(
            prefs.getString("autopilot_negotiate_item", "") ?: "",
            prefs.getString("autopilot_negotiate_min_price", "") ?: "",
            prefs.getString("autopilot_negotiate_max_price", "") ?: "",
        )
        // Null lets effective() fall through to the global catalog.
        if (items.isEmpty()) return null
        return Catalog(
            items,
            prefs.getString("autopilot_negotiate_currency", "") ?: "",
            prefs.getString("autopilot_negotiate_side", "selling") ?: "",
            "notify",
            true,
        )
    }

    /** The global catalog, stored in the default shared preferences. */
    fun global(context: Context): Catalog {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        return Catalog(
            parseItems(p.getString("autopilot_catalog_items", "")),
            p.getString("autopilot_catalog_currency", "") ?: "",
            p.getString("autopilot_catalog_position", "selling") ?: "",
            p.getString("autopilot_catalog_unlisted", "notify") ?: "",
            false,
        )
    }

    /**
     * Thread ids of zero or less are never customized.
     */
    fun isCustomized(context: Context, threadId: Long): Boolean =
        threadId > 0 &&
            ConversationPrefsHelper(context, threadId).getBoolean("autopilot_catalog_customized", false)

    /** Persist a catalog to the global store, or to a chat's custom override when
     * the caller passes customized=true and a threadId. */
    fun write(context: Context, threadId: Long, catalog: Catalog) {
        val json = serializeItems(catalog.items)
        // customized=false, or a threadId of zero or less, writes to the global store even when a
        // thread is given.
        if (threadId > 0 && catalog.customized) {
            val prefs = ConversationPrefsHelper(context, threadId)
            prefs.putBoolean("autopilot_catalog_customized", true)
            prefs.putString("autopilot_catalog_custom_items", json)
            prefs.putString("autopilot_catalog_custom_currency", catalog.currency)
            prefs.putString("autopilot_catalog_custom_position", catalog.position)
            prefs.putString("autopilot_catalog_custom_unlisted", catalog.unlistedRule)
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("autopilot_catalog_items", json)
                .putString("autopilot_catalog_currency", catalog.currency)
                .putString("autopilot_catalog_position", catalog.position)
                .putString("autopilot_catalog_unlisted", catalog.unlistedRule)
                .apply()
        }
    }

    /** Persist an explicit customized flag (used when opting a chat in/out of a
     * custom catalog). When switching on, [current] is snapshotted into the chat's
     * custom slot; when switching off, the custom items and legacy flat fields
     * are cleared. */
    fun setCustomized(context: Context, threadId: Long, customized: Boolean, current: Catalog) {
        if (threadId <= 0) return
        val prefs = ConversationPrefsHelper(context, threadId)
        if (customized) {
            // The items are written before the flag is set to true, so the flag never points at a
            // missing snapshot.
            prefs.putString("autopilot_catalog_custom_items", serializeItems(current.items))
            prefs.putString("autopilot_catalog_custom_currency", current.currency)
            prefs.putString("autopilot_catalog_custom_position", current.position)
            prefs.putString("autopilot_catalog_custom_unlisted", current.unlistedRule)
            prefs.putBoolean("autopilot_catalog_customized", true)
        } else {
            // The currency, position and unlisted keys are left in place, but effective() ignores
            // them while the flag is off.
            prefs.putBoolean("autopilot_catalog_customized", false)
            prefs.putString("autopilot_catalog_custom_items", "")
            // also clear the legacy flat fields so effective() can't fall back to them
            prefs.putString("autopilot_negotiate_item", "")
            prefs.putString("autopilot_negotiate_min_price", "")
            prefs.putString("autopilot_negotiate_max_price", "")
        }
    }

    /** Writes server-restored items to the global catalog, non-customized, but
     * only when the effective catalog for the chat is currently empty, so restore
     * never clobbers a catalog the user already has. Returns true if it restored. */
    fun restoreFromServerIfEmpty(
        context: Context,
        threadId: Long,
        catalog: Catalog,
    ): Boolean {
        // An empty server catalog never overwrites anything.
        if (catalog.items.isEmpty()) return false
        // Any non-empty effective catalog for the chat, whether custom, legacy or global, blocks
        // the restore.
        if (effective(context, threadId).items.isNotEmpty()) return false
        // The write below targets the global store, so a non-empty global catalog also blocks it.
        if (global(context).items.isNotEmpty()) return false
        // Forcing customized=false sends the write to the global store.
        write(context, threadId, Catalog(catalog.items, catalog.currency, catalog.position, catalog.unlistedRule, false))
        return true
    }
}
