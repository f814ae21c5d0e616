/*
 * Maps a JSON object with optional "id" and "question" strings to FaqEscalation and back. fromJson
 * clears one mask bit per key seen and, when both were seen, calls the constructor directly.
 * Otherwise it uses a default-argument constructor looked up once by reflection and kept in
 * constructorRef. toJson writes both names every time.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FaqEscalationJsonAdapter(moshi: Moshi) : JsonAdapter<FaqEscalation>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "question")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "id")

  @Volatile
  private var constructorRef: Constructor<FaqEscalation>? = null

  /**
   * 35 equals 21 characters of the prefix, 13 of the class name and the closing parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("FaqEscalation").append(')') }

  override fun fromJson(reader: JsonReader): FaqEscalation {
    var id: String? = null
    var question: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // id
          id = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so an explicit null is kept
          // rather than replaced by the default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // question
          question = nullableStringAdapter.fromJson(reader)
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
    if (mask0 == 0xfffffffc.toInt()) {
      return FaqEscalation(
        id = id,
        question = question
      )
    }
    // With only "question" present, mask0 is 0xfffffffe, and the set bit 0 makes the constructor
    // put its default in id.
    val localConstructor = constructorRef ?:
        FaqEscalation::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER
    ).also {
      constructorRef = it
    }
    return localConstructor.newInstance(
        id,
        question,
        mask0,
        null
        )
  }

  override fun toJson(writer: JsonWriter, value_: FaqEscalation?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("question")
    nullableStringAdapter.toJson(writer, value_.question)
    writer.endObject()
  }
}
