/*
 * Converts FaqEscalationResolveRequest to and from a JSON object with keys "id" and "answer".
 * Reading matches each name against a fixed option list, and writing emits both fields in that
 * order. Reading fails when either key is missing or its value is null.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FaqEscalationResolveRequestJsonAdapter(moshi: Moshi) : JsonAdapter<FaqEscalationResolveRequest>() {
  /**
   * The index order here is the order that fromJson's when branches test: 0 for id, 1 for answer.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "answer")

  /**
   * One String adapter serves both fields; in fromJson a null result from it is turned into an
   * error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  override fun toString(): String = buildString(49) {
    append("GeneratedJsonAdapter(").append("FaqEscalationResolveRequest").append(')')
  }

  override fun toJson(writer: JsonWriter, value: FaqEscalationResolveRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("answer")
    stringAdapter.toJson(writer, value.answer)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): FaqEscalationResolveRequest {
    var id: String? = null
    var answer: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
          0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          1 -> answer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("answer", "answer", reader)
          -1 -> {
              // Unknown keys, such as an extra field, are skipped together with their values.
              reader.skipName()
              reader.skipValue()
          }
      }
    }
    reader.endObject()
    return FaqEscalationResolveRequest(
        id ?: throw Util.missingProperty("id", "id", reader),
        answer ?: throw Util.missingProperty("answer", "answer", reader),
    )
  }
}
