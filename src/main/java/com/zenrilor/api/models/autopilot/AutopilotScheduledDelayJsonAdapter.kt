/*
 * Reads and writes AutopilotScheduledDelay as a JSON object with two required integer keys, min
 * and max. Because neither has a default, fromJson needs no bit mask or reflective constructor and
 * calls the primary constructor once both values are known. Unknown keys are skipped, and a
 * repeated key keeps its last value.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AutopilotScheduledDelayJsonAdapter(moshi: Moshi) : JsonAdapter<AutopilotScheduledDelay>() {
  private val options: JsonReader.Options = JsonReader.Options.of("min", "max")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "min")

  /**
   * Capacity 45 is the exact length: 21 characters of "GeneratedJsonAdapter(", 23 of the class
   * name and one closing parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("AutopilotScheduledDelay").append(')') }

  override fun fromJson(reader: JsonReader): AutopilotScheduledDelay {
    var min: Int? = null
    var max: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> min = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("min", "min",
            reader)
        1 -> max = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("max", "max",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key holding JSON null has already failed in the loop. Here, the absence of either key
    // throws missingProperty.
    return AutopilotScheduledDelay(
        min = min ?: throw Util.missingProperty("min", "min", reader),
        max = max ?: throw Util.missingProperty("max", "max", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AutopilotScheduledDelay?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("min")
    intAdapter.toJson(writer, value_.min)
    writer.name("max")
    intAdapter.toJson(writer, value_.max)
    writer.endObject()
  }
}
