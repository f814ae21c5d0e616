/*
 * Converts AutopilotConfigRequest to and from a JSON object with snake_case keys through Moshi.
 * The adapters built in the constructor are fixed per field type and are used for both reading and
 * writing. fromJson reads each key into a local variable and records in mask0 which of the three
 * nullable fields appeared. It then builds the object either directly or through a constructor
 * found by reflection that fills in defaults. toJson writes all ten keys in a fixed order.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AutopilotConfigRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AutopilotConfigRequest>() {
  /**
   * The index of each name here is what selectName returns, so it must match the when branches in
   * fromJson; adding a key needs a branch with the same index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contact_hash", "enabled", "mode",
      "objective", "objective_params", "tone", "max_exchanges", "active_hours", "language",
      "scheduled_delay")

  /**
   * This one String adapter serves five fields: contact_hash, mode, objective, tone and language.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contactHash")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "enabled")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "objectiveParams")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "maxExchanges")

  private val nullableAutopilotActiveHoursAdapter: JsonAdapter<AutopilotActiveHours?> =
      moshi.adapter(AutopilotActiveHours::class.java, emptySet(), "activeHours")

  private val nullableAutopilotScheduledDelayAdapter: JsonAdapter<AutopilotScheduledDelay?> =
      moshi.adapter(AutopilotScheduledDelay::class.java, emptySet(), "scheduledDelay")

  /**
   * Caches the defaults constructor after its first lookup. Volatile makes a stored value visible
   * to other threads; calls made before any value is stored simply repeat the reflection.
   */
  @Volatile
  private var constructorRef: Constructor<AutopilotConfigRequest>? = null

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AutopilotConfigRequest").append(')') }

  /**
   * Required fields that arrive as JSON null fail at once through unexpectedNull; those that never
   * appear fail through missingProperty after endObject. A repeated key overwrites its earlier
   * value.
   */
  override fun fromJson(reader: JsonReader): AutopilotConfigRequest {
    var contactHash: String? = null
    var enabled: Boolean? = null
    var mode: String? = null
    var objective: String? = null
    var objectiveParams: Map<String, String>? = null
    var tone: String? = null
    var maxExchanges: Int? = null
    var activeHours: AutopilotActiveHours? = null
    var language: String? = null
    var scheduledDelay: AutopilotScheduledDelay? = null
    // Every bit starts set. Bits 4, 7 and 9 match the parameter positions of objectiveParams,
    // activeHours and scheduledDelay, and each is cleared when its key is read, even when the JSON
    // value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> contactHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contactHash",
            "contact_hash", reader)
        1 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
            "enabled", reader)
        2 -> mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode",
            reader)
        3 -> objective = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("objective",
            "objective", reader)
        4 -> {
          objectiveParams = nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> tone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tone", "tone",
            reader)
        6 -> maxExchanges = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxExchanges",
            "max_exchanges", reader)
        7 -> {
          activeHours = nullableAutopilotActiveHoursAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> language = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("language",
            "language", reader)
        9 -> {
          scheduledDelay = nullableAutopilotScheduledDelayAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Names not in options are skipped together with their values, so unknown input keys are
          // ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffd6f is -1 with bits 4, 7 and 9 cleared, meaning all three optional keys were present.
    // For example, if only scheduled_delay was given, mask0 stays 0xfffffdff with bits 4 and 7
    // still set, so the else branch runs and the class's own defaults are used for objectiveParams
    // and activeHours.
    if (mask0 == 0xfffffd6f.toInt()) {
      // All parameters with defaults are non-null, we can call the constructor
      return AutopilotConfigRequest(
        contactHash = contactHash ?: throw Util.missingProperty("contactHash", "contact_hash",
            reader),
        enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        mode = mode ?: throw Util.missingProperty("mode", "mode", reader),
        objective = objective ?: throw Util.missingProperty("objective", "objective", reader),
        objectiveParams = objectiveParams,
        tone = tone ?: throw Util.missingProperty("tone", "tone", reader),
        maxExchanges = maxExchanges ?: throw Util.missingProperty("maxExchanges", "max_exchanges",
            reader),
        activeHours = activeHours,
        language = language ?: throw Util.missingProperty("language", "language", reader),
        scheduledDelay = scheduledDelay
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AutopilotConfigRequest> =
          constructorRef ?: AutopilotConfigRequest::class.java.getDeclaredConstructor(String::class.java,
          Boolean::class.javaPrimitiveType, String::class.java, String::class.java, Map::class.java,
          String::class.java, Int::class.javaPrimitiveType, AutopilotActiveHours::class.java,
          String::class.java, AutopilotScheduledDelay::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // The arguments follow the parameter list passed to getDeclaredConstructor: the ten fields,
      // then mask0 as the defaults bitmask, then null in the marker slot.
      return localConstructor.newInstance(
        contactHash ?: throw Util.missingProperty("contactHash", "contact_hash", reader),
        enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        mode ?: throw Util.missingProperty("mode", "mode", reader),
        objective ?: throw Util.missingProperty("objective", "objective", reader),
        objectiveParams,
        tone ?: throw Util.missingProperty("tone", "tone", reader),
        maxExchanges ?: throw Util.missingProperty("maxExchanges", "max_exchanges", reader),
        activeHours,
        language ?: throw Util.missingProperty("language", "language", reader),
        scheduledDelay,
        mask0,
        null
      )
    }
  }

  /**
   * A null value_ is rejected with NullPointerException. Otherwise every key is written in the
   * same order as options, and null optional fields are handed to their adapters as null.
   */
  override fun toJson(writer: JsonWriter, value_: AutopilotConfigRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contact_hash")
    stringAdapter.toJson(writer, value_.contactHash)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("mode")
    stringAdapter.toJson(writer, value_.mode)
    writer.name("objective")
    stringAdapter.toJson(writer, value_.objective)
    writer.name("objective_params")
    nullableMapOfStringStringAdapter.toJson(writer, value_.objectiveParams)
    writer.name("tone")
    stringAdapter.toJson(writer, value_.tone)
    writer.name("max_exchanges")
    intAdapter.toJson(writer, value_.maxExchanges)
    writer.name("active_hours")
    nullableAutopilotActiveHoursAdapter.toJson(writer, value_.activeHours)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("scheduled_delay")
    nullableAutopilotScheduledDelayAdapter.toJson(writer, value_.scheduledDelay)
    writer.endObject()
  }
}
