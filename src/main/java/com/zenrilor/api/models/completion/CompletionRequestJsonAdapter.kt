/*
 * Reads and writes CompletionRequest as a JSON object with fourteen keys, each paired with one of
 * five shared Moshi adapters chosen by value type. fromJson records in a bitmask which keys
 * appeared and, when all of them did, calls the constructor directly. Otherwise it calls Kotlin's
 * synthetic defaults constructor by reflection, cached in constructorRef, so absent keys take the
 * class defaults. toJson writes the keys in the same order as options.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CompletionRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CompletionRequest>() {
  /**
   * A key's position here is the index selectName returns, so both the when branches and the mask
   * bit of each key (bit i for index i) depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("model",
      "prompt", "maxTokens", "temperature", "topP", "n", "stream", "logprobs",
      "echo", "stop", "presencePenalty", "frequencyPenalty", "bestOf", "user")

  /**
   * One adapter instance serves every property of its value type; this one reads and writes model,
   * prompt and user.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "model")

  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "maxTokens")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "temperature")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "stream")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "stop")

  @Volatile
  private var constructorRef: Constructor<CompletionRequest>? = null

  /**
   * Capacity 39 is the exact result length: 21 for "GeneratedJsonAdapter(", 17 for the class name
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("CompletionRequest").append(')') }

  public override fun fromJson(reader: JsonReader): CompletionRequest {
        var model: String? = null
    var prompt: String? = null
    var maxTokens: Int? = null
    var temperature: Double? = null
    var topP: Double? = null
    var n: Int? = null
    var stream: Boolean? = null
    var logprobs: Int? = null
    var echo: Boolean? = null
    var stop: List<String>? = null
    var presencePenalty: Double? = null
    var frequencyPenalty: Double? = null
    var bestOf: Int? = null
    var user: String? = null
    // Starts with every bit set, and each key read clears its own bit, so a set bit among bits 0
    // to 13 marks a parameter the JSON never supplied. A key given as JSON null still clears its
    // bit, so that property becomes null rather than its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys are skipped together with their values; a repeated key overwrites the earlier
      // value and clears the same bit again.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          model = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          prompt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          maxTokens = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          temperature = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          topP = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          n = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          stream = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          logprobs = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          echo = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          stop = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          presencePenalty = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          frequencyPenalty = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          bestOf = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          user = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
      }
    }
    reader.endObject()
    // 0xffffc000 has only bits 0 to 13 clear, so this holds exactly when all fourteen keys
    // appeared. With only model and prompt present, mask0 is 0xfffffffc, the test fails, and bits
    // 2 to 13 tell the defaults constructor to use defaults for the other twelve.
    if (mask0 == 0xffffc000.toInt()) {
      // All parameters with defaults are provided, evaluate the constructor directly
      return CompletionRequest(
        model = model,
        prompt = prompt,
        maxTokens = maxTokens,
        temperature = temperature,
        topP = topP,
        n = n,
        stream = stream,
        logprobs = logprobs,
        echo = echo,
        stop = stop,
        presencePenalty = presencePenalty,
        frequencyPenalty = frequencyPenalty,
        bestOf = bestOf,
        user = user
      )
    }
    // Reflectively invoke the synthetic defaults constructor (lazily cached)
    var localConstructor = constructorRef
    // The parameter list must match the constructor Kotlin generates for defaults: the fourteen
    // property types in declaration order, boxed where nullable, then the Int mask and the
    // DefaultConstructorMarker.
    if (localConstructor == null) {
      @Suppress("UNCHECKED_CAST")
      localConstructor = CompletionRequest::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Int::class.javaObjectType,
          Double::class.javaObjectType, Double::class.javaObjectType,
          Int::class.javaObjectType, Boolean::class.javaObjectType,
          Int::class.javaObjectType, Boolean::class.javaObjectType, List::class.java,
          Double::class.javaObjectType, Double::class.javaObjectType,
          Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // mask0 is passed unchanged, with bits above 13 set in every case; the trailing null fills the
    // DefaultConstructorMarker slot.
    return localConstructor.newInstance(
        model,
        prompt,
        maxTokens,
        temperature,
        topP,
        n,
        stream,
        logprobs,
        echo,
        stop,
        presencePenalty,
        frequencyPenalty,
        bestOf,
        user,
        mask0,
        null
    )
  }

  /**
   * A null value throws instead of writing JSON null, so callers needing nulls must wrap this
   * adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: CompletionRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("model")
    nullableStringAdapter.toJson(writer, value_.model)
    writer.name("prompt")
    nullableStringAdapter.toJson(writer, value_.prompt)
    writer.name("maxTokens")
    nullableIntAdapter.toJson(writer, value_.maxTokens)
    writer.name("temperature")
    nullableDoubleAdapter.toJson(writer, value_.temperature)
    writer.name("topP")
    nullableDoubleAdapter.toJson(writer, value_.topP)
    writer.name("n")
    nullableIntAdapter.toJson(writer, value_.n)
    writer.name("stream")
    nullableBooleanAdapter.toJson(writer, value_.stream)
    writer.name("logprobs")
    nullableIntAdapter.toJson(writer, value_.logprobs)
    writer.name("echo")
    nullableBooleanAdapter.toJson(writer, value_.echo)
    writer.name("stop")
    nullableListOfStringAdapter.toJson(writer, value_.stop)
    writer.name("presencePenalty")
    nullableDoubleAdapter.toJson(writer, value_.presencePenalty)
    writer.name("frequencyPenalty")
    nullableDoubleAdapter.toJson(writer, value_.frequencyPenalty)
    writer.name("bestOf")
    nullableIntAdapter.toJson(writer, value_.bestOf)
    writer.name("user")
    nullableStringAdapter.toJson(writer, value_.user)
    writer.endObject()
  }
}
