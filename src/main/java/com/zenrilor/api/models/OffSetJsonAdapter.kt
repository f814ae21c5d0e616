/*
 * Converts OffSet to and from a one-key JSON object, using the same mask scheme as
 * NumberJsonAdapter with a single bit. fromJson records whether totalSeconds was seen, then calls
 * either the plain constructor or a cached reflective one that applies the default. toJson always
 * writes the key.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class OffSetJsonAdapter(
  moshi: Moshi
) : JsonAdapter<OffSet>() {
  private val options: JsonReader.Options = JsonReader.Options.of("totalSeconds")

  /**
   * Boxed Int so that a JSON null decodes to null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "totalSeconds")

  @Volatile
  private var constructorRef: Constructor<OffSet>? = null

  override fun toString(): String = buildString(28) { append("GeneratedJsonAdapter(").append("OffSet")
      .append(')') }

  override fun fromJson(reader: JsonReader): OffSet? {
    var totalSeconds: Int? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          totalSeconds = nullableIntAdapter.fromJson(reader)
          // Sets the mask outright instead of clearing bit 0; since there is only one key, the
          // result is the same: -1 with bit 0 cleared.
          mask0 = 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return if (mask0 == 0xfffffffe.toInt()) {
      OffSet(
          totalSeconds = totalSeconds
      )
    }
    else {
      // Reached only when totalSeconds was absent, so mask0 is still -1 and the constructor
      // applies the default null. The lookup result is cached in constructorRef for later calls.
      val localConstructor: Constructor<OffSet> = this.constructorRef ?:
          OffSet::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }

      localConstructor.newInstance(
          totalSeconds,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: OffSet?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("totalSeconds")
    nullableIntAdapter.toJson(writer, value_.totalSeconds)
    writer.endObject()
  }
}
