/*
 * Reads and writes Date as a JSON object with year, month and day keys, all decoded and encoded
 * through one shared nullable Int adapter. fromJson tracks which keys are present in a bitmask. It
 * builds the result directly when all three keys appeared, and otherwise through a defaults
 * constructor found by reflection and cached in constructorRef.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DateJsonAdapter(moshi: Moshi) : JsonAdapter<Date>() {
  private val options: JsonReader.Options = JsonReader.Options.of("year", "month", "day")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, 
      emptySet(), "year")

  @Volatile
  private var constructorRef: Constructor<Date>? = null

  /**
   * The capacity of 26 matches the label: 21 prefix characters, 4 for Date, and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Date").append(')') }

  override fun fromJson(reader: JsonReader): Date {
    var year: Int? = null
    var month: Int? = null
    var day: Int? = null
    // The low three bits mark year, month and day as still missing; reading a key clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys are skipped along with their values, and a repeated key keeps its last value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          year = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          month = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          day = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -1 with bits 0 to 2 cleared. Example: if only year is present, the mask is
    // 0xfffffffe, so month and day come from their defaults, which are null in Date.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Date(
        year,
        month,
        day
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<Date>? = constructorRef
      if (localConstructor == null) {
        localConstructor = Date::class.java.getDeclaredConstructor(
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.javaObjectType,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Bits still set in mask0 make the constructor use the declared default instead of the null
      // that is passed.
      return localConstructor!!.newInstance(
          year,
          month,
          day,
          mask0,
          /* No args for Synthetic Constructor marker */null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Date?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("year")
    nullableIntAdapter.toJson(writer, value_.year)
    writer.name("month")
    nullableIntAdapter.toJson(writer, value_.month)
    writer.name("day")
    nullableIntAdapter.toJson(writer, value_.day)
    writer.endObject()
  }
}
