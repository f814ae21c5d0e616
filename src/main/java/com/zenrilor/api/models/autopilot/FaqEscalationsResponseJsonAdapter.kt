/*
 * Reads and writes FaqEscalationsResponse as a JSON object with keys escalations, status and
 * kb_id, all nullable. fromJson records in a bitmask which keys appeared. When all three did, it
 * calls the plain constructor. Otherwise it calls the defaults-aware constructor, found by
 * reflection and cached in constructorRef.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FaqEscalationsResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FaqEscalationsResponse>() {
  @Volatile
  private var constructorRef: Constructor<FaqEscalationsResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("escalations", "status", "kb_id")

  private val nullableListOfFaqEscalationAdapter: JsonAdapter<List<FaqEscalation>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FaqEscalation::class.java), emptySet(), "escalations")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

  override fun toString(): String = buildString(44) {
    append("GeneratedJsonAdapter(").append("FaqEscalationsResponse").append(')')
  }

  override fun toJson(writer: JsonWriter, value: FaqEscalationsResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    // Null values are handed to the writer as well; whether they appear in the output depends on
    // the writer's null setting.
    writer.name("escalations")
    nullableListOfFaqEscalationAdapter.toJson(writer, value.escalations)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("kb_id")
    nullableStringAdapter.toJson(writer, value.kbId)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): FaqEscalationsResponse {
    var escalations: List<FaqEscalation>? = null
    var status: String? = null
    var kbId: String? = null
    // A cleared bit marks a field that was present in the JSON
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
          0 -> {
              escalations = nullableListOfFaqEscalationAdapter.fromJson(reader)
              mask = mask and 1.inv()
          }
          1 -> {
              status = nullableStringAdapter.fromJson(reader)
              mask = mask and 2.inv()
          }
          2 -> {
              kbId = nullableStringAdapter.fromJson(reader)
              mask = mask and 4.inv()
          }
          -1 -> {
              reader.skipName()
              reader.skipValue()
          }
      }
    }
    reader.endObject()
    // The value -8 means bits 0, 1 and 2 are all cleared: -1 & ~1 & ~2 & ~4 is binary ...11111000,
    // so every key was present.
    if (mask == -8) {
      return FaqEscalationsResponse(
          escalations,
          status,
          kbId,
      )
    }
    // Some fields were absent: use the synthetic constructor so their defaults apply
    val constructor = this.constructorRef ?: FaqEscalationsResponse::class.java.getDeclaredConstructor(
        List::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER,
    ).also { this.constructorRef = it }
    // Set bits in mask tell the constructor which parameters take their default. For example, JSON
    // {"status":"x"} leaves mask at -3, so escalations and kbId take their defaults while status
    // is used. The trailing null fills the marker parameter.
    return constructor.newInstance(escalations, status, kbId, mask, null)
  }
}
