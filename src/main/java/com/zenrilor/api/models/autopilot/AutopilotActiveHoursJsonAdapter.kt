/*
 * Converts AutopilotActiveHours to and from a JSON object with keys start and end, reading and
 * writing both through one shared nullable String adapter. fromJson clears one mask bit per key it
 * sees, then uses the plain constructor when both keys came or the cached constructor that takes
 * defaults otherwise. toJson writes both keys every time.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AutopilotActiveHoursJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AutopilotActiveHours>() {
  private val options: JsonReader.Options = JsonReader.Options.of("start", "end")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "start")

  @Volatile
  private var constructorRef: Constructor<AutopilotActiveHours>? = null

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AutopilotActiveHours").append(')')
  }

  override fun fromJson(reader: JsonReader): AutopilotActiveHours {
    var start: String? = null
    var end: String? = null
    // Bit 0 tracks start and bit 1 tracks end, and a key with a JSON null still clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          start = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          end = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
      }
    }
    reader.endObject()

    // 0xfffffffc has both low bits clear. If only end appears, the mask is 0xfffffffe, so bit 0
    // stays set and start takes its default.
    return if (mask0 == 0xfffffffc.toInt()) {
      AutopilotActiveHours(
        start,
        end
      )
    } else {
      // Found once through reflection with the extra mask and marker parameters, then cached in
      // the volatile field.
      val localConstructor = constructorRef ?:
          AutopilotActiveHours::class.java.getDeclaredConstructor(String::class.java, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it }
      localConstructor.newInstance(
        start,
        end,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AutopilotActiveHours?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start")
    nullableStringAdapter.toJson(writer, value.start)
    writer.name("end")
    nullableStringAdapter.toJson(writer, value.end)
    writer.endObject()
  }
}
