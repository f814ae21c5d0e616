/*
 * Converts AutopilotConfigResponse to and from a JSON object with twelve snake_case keys, using
 * Moshi. The constructor asks the given Moshi once for one adapter per distinct property type and
 * keeps them for the adapter's life, and fromJson and toJson hand each key's value to the matching
 * one. Reading fills twelve nullable locals, all starting at null, in whatever key order the input
 * uses, and builds the response once at the end, so an absent key and a JSON null both become a
 * null property. Writing emits the twelve keys in one fixed order.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class AutopilotConfigResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AutopilotConfigResponse>() {
  /**
   * Index i of this list is branch i of fromJson's when, so adding, removing or reordering a key
   * means renumbering those branches; for example "tone" sits at index 4 and so lands in the tone
   * local.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "mode", "objective",
      "objective_params", "tone", "max_exchanges", "active_hours", "language", "scheduled_delay",
      "exchanges_used", "objective_result", "objective_state")

  /**
   * Uses the boxed Boolean type so that the adapter can hand back null where the JSON holds null.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "enabled")

  /**
   * One adapter serves mode, objective, tone and language alike; the last argument names only the
   * first of them.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "mode")

  /**
   * Shared by objective_params and objective_result, which are both read as maps from string to
   * string.
   */
  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "objectiveParams")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "maxExchanges")

  private val nullableAutopilotActiveHoursAdapter: JsonAdapter<AutopilotActiveHours?> =
      moshi.adapter(AutopilotActiveHours::class.java, emptySet(), "activeHours")

  private val nullableAutopilotScheduledDelayAdapter: JsonAdapter<AutopilotScheduledDelay?> =
      moshi.adapter(AutopilotScheduledDelay::class.java, emptySet(), "scheduledDelay")

  private val nullableAutopilotObjectiveStateAdapter: JsonAdapter<AutopilotObjectiveState?> =
      moshi.adapter(AutopilotObjectiveState::class.java, emptySet(), "objectiveState")

  /**
   * The capacity 45 is the exact length of the result: 21 characters for the prefix with its
   * opening parenthesis, 23 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AutopilotConfigResponse").append(')') }

  override fun fromJson(reader: JsonReader): AutopilotConfigResponse {
    var enabled: Boolean? = null
    var mode: String? = null
    var objective: String? = null
    var objectiveParams: Map<String, String>? = null
    var tone: String? = null
    var maxExchanges: Int? = null
    var activeHours: AutopilotActiveHours? = null
    var language: String? = null
    var scheduledDelay: AutopilotScheduledDelay? = null
    var exchangesUsed: Int? = null
    var objectiveResult: Map<String, String>? = null
    var objectiveState: AutopilotObjectiveState? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not listed there; a known
      // key that appears twice is read twice, and the later value wins.
      when (reader.selectName(options)) {
        0 -> enabled = nullableBooleanAdapter.fromJson(reader)
        1 -> mode = nullableStringAdapter.fromJson(reader)
        2 -> objective = nullableStringAdapter.fromJson(reader)
        3 -> objectiveParams = nullableMapOfStringStringAdapter.fromJson(reader)
        4 -> tone = nullableStringAdapter.fromJson(reader)
        5 -> maxExchanges = nullableIntAdapter.fromJson(reader)
        6 -> activeHours = nullableAutopilotActiveHoursAdapter.fromJson(reader)
        7 -> language = nullableStringAdapter.fromJson(reader)
        8 -> scheduledDelay = nullableAutopilotScheduledDelayAdapter.fromJson(reader)
        9 -> exchangesUsed = nullableIntAdapter.fromJson(reader)
        10 -> objectiveResult = nullableMapOfStringStringAdapter.fromJson(reader)
        11 -> objectiveState = nullableAutopilotObjectiveStateAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every property defaults to null, so the primary constructor covers absent keys as well.
    return AutopilotConfigResponse(
        enabled = enabled,
        mode = mode,
        objective = objective,
        objectiveParams = objectiveParams,
        tone = tone,
        maxExchanges = maxExchanges,
        activeHours = activeHours,
        language = language,
        scheduledDelay = scheduledDelay,
        exchangesUsed = exchangesUsed,
        objectiveResult = objectiveResult,
        objectiveState = objectiveState
    )
  }

  override fun toJson(writer: JsonWriter, value_: AutopilotConfigResponse?) {
    // A null response is refused rather than written as JSON null; callers that may hold null need
    // the nullSafe wrapper named in the message.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written even when its value is null; with serializeNulls off, Moshi's
    // JsonWriter drops a name that is followed by a null value, so such keys appear in the output
    // only when serializeNulls is on.
    writer.beginObject()
    writer.name("enabled"); nullableBooleanAdapter.toJson(writer, value_.enabled)
    writer.name("mode"); nullableStringAdapter.toJson(writer, value_.mode)
    writer.name("objective"); nullableStringAdapter.toJson(writer, value_.objective)
    writer.name("objective_params"); nullableMapOfStringStringAdapter.toJson(writer, value_.objectiveParams)
    writer.name("tone"); nullableStringAdapter.toJson(writer, value_.tone)
    writer.name("max_exchanges"); nullableIntAdapter.toJson(writer, value_.maxExchanges)
    writer.name("active_hours"); nullableAutopilotActiveHoursAdapter.toJson(writer, value_.activeHours)
    writer.name("language"); nullableStringAdapter.toJson(writer, value_.language)
    writer.name("scheduled_delay"); nullableAutopilotScheduledDelayAdapter.toJson(writer, value_.scheduledDelay)
    writer.name("exchanges_used"); nullableIntAdapter.toJson(writer, value_.exchangesUsed)
    writer.name("objective_result"); nullableMapOfStringStringAdapter.toJson(writer, value_.objectiveResult)
    writer.name("objective_state"); nullableAutopilotObjectiveStateAdapter.toJson(writer, value_.objectiveState)
    writer.endObject()
  }
}
