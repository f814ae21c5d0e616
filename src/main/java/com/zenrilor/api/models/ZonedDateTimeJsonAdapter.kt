/*
 * Converts a ZonedDateTime to and from a JSON object with keys dateTime, offset and zone, handing
 * each value to the Moshi adapter for its type. fromJson records which keys appeared in a bit mask
 * and picks a constructor from it, caching the reflective one in constructorRef.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ZonedDateTimeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ZonedDateTime>() {
  /**
   * Key order fixes the indexes selectName returns, so it must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("dateTime", "offset",
      "zone")

  private val nullableDateTimeAdapter: JsonAdapter<DateTime?> =
      moshi.adapter(DateTime::class.java, emptySet(), "dateTime")

  private val nullableOffSetAdapter: JsonAdapter<OffSet?> =
      moshi.adapter(OffSet::class.java, emptySet(), "offset")

  private val nullableZoneAdapter: JsonAdapter<Zone?> =
      moshi.adapter(Zone::class.java, emptySet(), "zone")

  @Volatile
  private var constructorRef: Constructor<ZonedDateTime>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ZonedDateTime").append(')')
  }

  override fun fromJson(reader: JsonReader): ZonedDateTime {
    var dateTime: DateTime? = null
    var offset: OffSet? = null
    var timeZone: Zone? = null
    // Starts with all bits set, and each key read clears its bit even for a JSON null, so an
    // explicit null overrides the default. If a key repeats, the last value wins.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          dateTime = nullableDateTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          offset = nullableOffSetAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          timeZone = nullableZoneAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
      }
    }
    reader.endObject()

    // This is equal only when the low three bits are clear, meaning every key appeared. With only
    // dateTime present, the mask is 0xfffffffe, so offset and zone take their defaults through the
    // other constructor.
    return if (mask0 == 0xfffffff8.toInt()) {
      ZonedDateTime(
        dateTime,
        offset,
        timeZone
      )
    } else {
      // Concurrent first calls may each look this up, and the last write is kept.
      val localConstructor = constructorRef ?:
          ZonedDateTime::class.java.getDeclaredConstructor(DateTime::class.java, OffSet::class.java,
              Zone::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it }
      localConstructor.newInstance(
        dateTime,
        offset,
        timeZone,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: ZonedDateTime?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("dateTime")
    nullableDateTimeAdapter.toJson(writer, value.dateTime)
    writer.name("offset")
    nullableOffSetAdapter.toJson(writer, value.offset)
    writer.name("zone")
    nullableZoneAdapter.toJson(writer, value.zone)
    writer.endObject()
  }
}
