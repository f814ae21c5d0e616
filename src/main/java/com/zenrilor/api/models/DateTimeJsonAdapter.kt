/*
 * Maps DateTime to and from a JSON object with date and time keys, handing each nested value to
 * the Date or Time adapter taken from Moshi. fromJson records in a bitmask which of the two keys
 * appeared. It builds DateTime directly when both did, and otherwise calls a cached defaults
 * constructor looked up by reflection. toJson writes both keys in that same order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DateTimeJsonAdapter(moshi: Moshi) : JsonAdapter<DateTime>() {
  private val options: JsonReader.Options = JsonReader.Options.of("date", "time")

  private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, 
      emptySet(), "date")

  private val nullableTimeAdapter: JsonAdapter<Time?> = moshi.adapter(Time::class.java, 
      emptySet(), "time")

  @Volatile
  private var constructorRef: Constructor<DateTime>? = null

  /**
   * The capacity of 30 fits the label exactly: 21 prefix characters, 8 for DateTime, and the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("DateTime").append(')') }

  override fun fromJson(reader: JsonReader): DateTime {
    var date: Date? = null
    var time: Time? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys other than date and time are skipped together with their whole nested value, and a
      // repeated key keeps the last value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          date = nullableDateAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          time = nullableTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // Clearing both low bits gives 0xfffffffc. With only date present the mask is 0xfffffffe, and
    // time takes its default, which is null.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DateTime(
        date,
        time
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<DateTime>? = constructorRef
      if (localConstructor == null) {
        // The arguments must mirror the two fields, then the int mask and the marker type, or the
        // lookup throws NoSuchMethodException.
        localConstructor = DateTime::class.java.getDeclaredConstructor(
            Date::class.java,
            Time::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor!!.newInstance(
          date,
          time,
          mask0,
          /* No args for Synthetic Constructor marker */null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: DateTime?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    nullableDateAdapter.toJson(writer, value_.date)
    writer.name("time")
    nullableTimeAdapter.toJson(writer, value_.time)
    writer.endObject()
  }
}
