/*
 * Converts DraftAITag objects to and from JSON objects with the keys type and value. Reading
 * requires a non-null type when that key is present and records its presence in bit 0 of a mask.
 * When type is absent, reading falls back to the cached Kotlin defaults constructor, so type takes
 * its declared default. Writing names both keys in order.
 */
package com.zenrilor.api.models.draftai

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DraftAITagJsonAdapter(moshi: Moshi) : JsonAdapter<DraftAITag>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "value")

  /**
   * The read result is checked against null explicitly.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "value")

  @Volatile
  private var constructorRef: Constructor<DraftAITag>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DraftAITag").append(')') }

  override fun fromJson(reader: JsonReader): DraftAITag {
    var type: String? = null
    var value_: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for type is rejected with an error naming the field; it is not replaced by
          // the default.
          type = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("type", "type", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          value_ = nullableStringAdapter.fromJson(reader)
          // $mask isn't changed to mark the field as assigned, because it's assigned to null by default.
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Bit 0 cleared means type was read, so the primary constructor can run. For example,
    // {"type":"tag","value":"x"} leaves 0xfffffffe.
    if (mask0 == 0xfffffffe.toInt()) {
      return DraftAITag(
        type = type!!,
        value = value_
      )
    } else {
      // Reached when type was absent, as in {"value":"x"}. mask0 stays -1, and its set bit 0 makes
      // the constructor use the default "tag" for type.
      val localConstructor: Constructor<DraftAITag> = this.constructorRef ?:
          DraftAITag::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
        type,
        value_,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DraftAITag?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("value")
    nullableStringAdapter.toJson(writer, value_.value)
    writer.endObject()
  }
}
