/*
 * Turns a JSON object with optional "start" and "end" strings into an AutopilotProposedSlot and
 * back. fromJson reads keys through the options table and records in a bit mask which of the two
 * were present. If both were present it calls the constructor directly. If either was absent it
 * uses a cached reflective constructor that fills the missing field with its default. toJson
 * always writes both names.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AutopilotProposedSlotJsonAdapter(moshi: Moshi) : JsonAdapter<AutopilotProposedSlot>() {
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "start")

  @Volatile
  private var constructorRef: Constructor<AutopilotProposedSlot>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("AutopilotProposedSlot").append(')') }

  override fun fromJson(reader: JsonReader): AutopilotProposedSlot {
    var start: String? = null
    var end: String? = null
    // Every bit starts set, and each key found clears its own bit (start is bit 0, end is bit 1),
    // so a bit still set means "use the default". With only "start" given, -1 and 0xfffffffe
    // leaves 0xfffffffe, so bit 1 is still set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // start
          start = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // end
          end = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits cleared means every field came from JSON, explicit nulls included, so no default
    // is needed.
    if (mask0 == 0xfffffffc.toInt()) {
      return AutopilotProposedSlot(
        start = start,
        end = end
      )
    }
    val localConstructor = constructorRef ?:
        AutopilotProposedSlot::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER
    ).also {
      constructorRef = it
    }
    return localConstructor.newInstance(
        start,
        end,
        mask0,
        null
        )
  }

  override fun toJson(writer: JsonWriter, value_: AutopilotProposedSlot?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("start")
    nullableStringAdapter.toJson(writer, value_.start)
    writer.name("end")
    nullableStringAdapter.toJson(writer, value_.end)
    writer.endObject()
  }
}
