/*
 * Converts FaqKnowledgeResponse to and from JSON with keys knowledge, status and id, each
 * nullable. toJson writes the three keys in a fixed order. fromJson fills locals and tracks
 * present keys in mask. It then builds the object through the primary constructor or, when any key
 * was absent, through a reflected constructor that applies defaults.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FaqKnowledgeResponseJsonAdapter(moshi: Moshi) : JsonAdapter<FaqKnowledgeResponse>() {
  @Volatile
  private var constructorRef: Constructor<FaqKnowledgeResponse>? = null

  /**
   * Positions 0, 1 and 2 match the when branches and the bits 1, 2 and 4 that are cleared in mask.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("knowledge", "status", "id")

  private val nullableListOfFaqQaAdapter: JsonAdapter<List<FaqQa>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FaqQa::class.java), emptySet(), "knowledge")

  /**
   * Shared by status and id, since both are nullable strings.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("FaqKnowledgeResponse").append(')')
  }

  override fun toJson(writer: JsonWriter, value: FaqKnowledgeResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("knowledge")
    nullableListOfFaqQaAdapter.toJson(writer, value.knowledge)
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): FaqKnowledgeResponse {
    var knowledge: List<FaqQa>? = null
    var status: String? = null
    var id: String? = null
    // A cleared bit marks a field that was present in the JSON
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
          0 -> {
              knowledge = nullableListOfFaqQaAdapter.fromJson(reader)
              // A repeated key overwrites the earlier value; clearing the same bit again leaves
              // mask unchanged.
              mask = mask and 1.inv()
          }
          1 -> {
              status = nullableStringAdapter.fromJson(reader)
              mask = mask and 2.inv()
          }
          2 -> {
              id = nullableStringAdapter.fromJson(reader)
              mask = mask and 4.inv()
          }
          -1 -> {
              reader.skipName()
              reader.skipValue()
          }
      }
    }
    reader.endObject()
    // For example, JSON with all three keys, even when they are set to null, ends at -8 and skips
    // reflection.
    if (mask == -8) {
      return FaqKnowledgeResponse(
          knowledge,
          status,
          id,
      )
    }
    // Some fields were absent: use the synthetic constructor so their defaults apply
    val constructor = this.constructorRef ?: FaqKnowledgeResponse::class.java.getDeclaredConstructor(
        List::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER,
    ).also { this.constructorRef = it }
    // Missing keys keep their bits set. For example, {} leaves mask at -1, so all three fields
    // take their defaults. The final null fills the DEFAULT_CONSTRUCTOR_MARKER slot.
    return constructor.newInstance(knowledge, status, id, mask, null)
  }
}
