/*
 * Reads and writes CompletionResult as a JSON object with five keys. A bitmask tracks which keys
 * appeared: a complete object goes through the plain constructor, while missing keys take the data
 * class defaults through the reflectively loaded, cached defaults constructor.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CompletionResultJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CompletionResult>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "object",
      "created", "model", "choices")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * Non-null Long adapter, since created is the one property that cannot be null; a JSON null for
   * it is an error rather than a value.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "created")

  private val nullableListOfCompletionChoiceAdapter: JsonAdapter<List<CompletionChoice>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CompletionChoice::class.java),
      emptySet(), "choices")

  @Volatile
  private var constructorRef: Constructor<CompletionResult>? = null

  /**
   * Capacity 38 is 21 for "GeneratedJsonAdapter(", 16 for the class name and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("CompletionResult").append(')') }

  public override fun fromJson(reader: JsonReader): CompletionResult {
        var id: String? = null
    var `object`: String? = null
    // Seeded with 0L so the created!! below cannot fail; only a non-null value from longAdapter
    // can replace it.
    var created: Long? = 0L
    var model: String? = null
    var choices: List<CompletionChoice>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          `object` = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // A JSON null for created throws via Util.unexpectedNull, naming the property and the
          // reader's path, instead of storing null.
          created = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created",
              "created", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          model = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          choices = nullableListOfCompletionChoiceAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 has only bits 0 to 4 clear, so all five keys must appear. If created is missing,
    // mask0 is 0xfffffffb and bit 2 makes the defaults constructor use created's default of 0.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are provided, evaluate the constructor directly
      return CompletionResult(
        id = id,
        `object` = `object`,
        created = created!!,
        model = model,
        choices = choices
      )
    }
    // Reflectively invoke the synthetic defaults constructor (lazily cached)
    var localConstructor = constructorRef
    // Types follow the generated defaults constructor: the five property types, with created as
    // primitive long, then the Int mask and the DefaultConstructorMarker.
    if (localConstructor == null) {
      @Suppress("UNCHECKED_CAST")
      localConstructor = CompletionResult::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Long::class.javaPrimitiveType, String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    return localConstructor.newInstance(
        id,
        `object`,
        created,
        model,
        choices,
        mask0,
        null
    )
  }

  /**
   * Writes the five keys in options order; a null value throws, so nullable use needs nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CompletionResult?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("object")
    nullableStringAdapter.toJson(writer, value_.`object`)
    writer.name("created")
    longAdapter.toJson(writer, value_.created)
    writer.name("model")
    nullableStringAdapter.toJson(writer, value_.model)
    writer.name("choices")
    nullableListOfCompletionChoiceAdapter.toJson(writer, value_.choices)
    writer.endObject()
  }
}
