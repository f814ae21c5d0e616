/*
 * Converts between JSON objects and Data, reading and writing eight optional keys, each through
 * its own adapter obtained from the Moshi instance at construction. fromJson matches each key
 * against options, decodes its value with the matching adapter, and records in a bitmask which
 * keys appeared. The mask then picks either the plain constructor or a defaults constructor that
 * is looked up by reflection once and cached in constructorRef. toJson writes the same keys in the
 * same order.
 */
package com.zenrilor.api.models

import com.zenrilor.api.models.autopilot.AutopilotConfigResponse
import com.zenrilor.api.models.autopilot.FaqEscalationsResponse
import com.zenrilor.api.models.autopilot.FaqKnowledgeResponse
import com.zenrilor.api.models.autopilot.PrivacyLayerResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DataJsonAdapter(moshi: Moshi) : JsonAdapter<Data>() {
  /**
   * The order of these keys fixes the indices that selectName returns, so the when branches in
   * fromJson, and the bit each one clears, must keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("numbers",
      "incomingPhoneNumber", "message", "choices", "autopilotConfig", "privacyLayer",
      "faqKnowledge", "faqEscalations")

  private val nullableListOfNumberAdapter: JsonAdapter<List<Number>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Number::class.java), emptySet(),
      "numbers")

  private val nullableIncomingPhoneNumberAdapter: JsonAdapter<IncomingPhoneNumber?> =
      moshi.adapter(IncomingPhoneNumber::class.java, emptySet(), "incomingPhoneNumber")

  private val nullableMessageAdapter: JsonAdapter<Message?> =
      moshi.adapter(Message::class.java, emptySet(), "message")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "choices")

  private val nullableAutopilotConfigResponseAdapter:
      JsonAdapter<AutopilotConfigResponse?> = moshi.adapter(AutopilotConfigResponse::class.java,
      emptySet(), "autopilotConfig")

  private val nullablePrivacyLayerResponseAdapter:
      JsonAdapter<PrivacyLayerResponse?> = moshi.adapter(PrivacyLayerResponse::class.java,
      emptySet(), "privacyLayer")

  private val nullableFaqKnowledgeResponseAdapter:
      JsonAdapter<FaqKnowledgeResponse?> = moshi.adapter(FaqKnowledgeResponse::class.java,
      emptySet(), "faqKnowledge")

  private val nullableFaqEscalationsResponseAdapter:
      JsonAdapter<FaqEscalationsResponse?> = moshi.adapter(FaqEscalationsResponse::class.java,
      emptySet(), "faqEscalations")

  /**
   * Holds the defaults constructor, filled on first use. Volatile so a value stored by one thread
   * is seen by others; a race between first calls only means the lookup runs twice, and either
   * result works.
   */
  @Volatile
  private var constructorRef: Constructor<Data>? = null

  /**
   * The capacity of 26 equals the label's length: 21 characters of prefix including the open
   * parenthesis, 4 for Data, and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(26) {
      append("GeneratedJsonAdapter(").append("Data").append(')') }

  override fun fromJson(reader: JsonReader): Data {
    var numbers: List<Number>? = null
    var incomingPhoneNumber: IncomingPhoneNumber? = null
    var message: Message? = null
    var choices: List<String>? = null
    var autopilotConfig: AutopilotConfigResponse? = null
    var privacyLayer: PrivacyLayerResponse? = null
    var faqKnowledge: FaqKnowledgeResponse? = null
    var faqEscalations: FaqEscalationsResponse? = null
    // Starts with every bit set. Bit i stays 1 until key i is read, so the low eight bits track
    // which of the eight fields are still missing.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for any other name. On -1 the name
      // and then its whole value are skipped so the reader lands on the next key. A repeated key
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          numbers = nullableListOfNumberAdapter.fromJson(reader)
          // Clears bit 0. A key present with a JSON null still clears its bit, so that field gets
          // null rather than its declared default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          incomingPhoneNumber = nullableIncomingPhoneNumberAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          message = nullableMessageAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          choices = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          autopilotConfig = nullableAutopilotConfigResponseAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          privacyLayer = nullablePrivacyLayerResponseAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          faqKnowledge = nullableFaqKnowledgeResponseAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          faqEscalations = nullableFaqEscalationsResponseAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
      }
    }
    reader.endObject()
    // Equal only when all eight low bits are cleared, meaning every key was present. Example:
    // reading only numbers and message clears bits 0 and 2, giving 0xfffffffa, so the else branch
    // runs.
    if (mask0 == 0xffffff00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return Data(
        numbers,
        incomingPhoneNumber,
        message,
        choices,
        autopilotConfig,
        privacyLayer,
        faqKnowledge,
        faqEscalations
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      var localConstructor: Constructor<Data>? = constructorRef
      if (localConstructor == null) {
        // The parameter types must match Data's eight fields in order, followed by the int mask
        // and the marker type; any mismatch makes the lookup throw NoSuchMethodException at
        // runtime.
        localConstructor = Data::class.java.getDeclaredConstructor(
            List::class.java,
            IncomingPhoneNumber::class.java,
            Message::class.java,
            List::class.java,
            AutopilotConfigResponse::class.java,
            PrivacyLayerResponse::class.java,
            FaqKnowledgeResponse::class.java,
            FaqEscalationsResponse::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Each bit still set in mask0 tells the constructor to ignore the null passed for that
      // parameter and use its declared default. The trailing null fills the marker slot.
      return localConstructor!!.newInstance(
          numbers,
          incomingPhoneNumber,
          message,
          choices,
          autopilotConfig,
          privacyLayer,
          faqKnowledge,
          faqEscalations,
          mask0,
          /* No args for Synthetic Constructor marker */null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: Data?) {
    // Only the object itself is rejected here; null fields are passed on to their own adapters
    // below.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all eight keys in options order. How a null field appears in the output is left to
    // its adapter and the writer.
    writer.beginObject()
    writer.name("numbers")
    nullableListOfNumberAdapter.toJson(writer, value_.numbers)
    writer.name("incomingPhoneNumber")
    nullableIncomingPhoneNumberAdapter.toJson(writer, value_.incomingPhoneNumber)
    writer.name("message")
    nullableMessageAdapter.toJson(writer, value_.message)
    writer.name("choices")
    nullableListOfStringAdapter.toJson(writer, value_.choices)
    writer.name("autopilotConfig")
    nullableAutopilotConfigResponseAdapter.toJson(writer, value_.autopilotConfig)
    writer.name("privacyLayer")
    nullablePrivacyLayerResponseAdapter.toJson(writer, value_.privacyLayer)
    writer.name("faqKnowledge")
    nullableFaqKnowledgeResponseAdapter.toJson(writer, value_.faqKnowledge)
    writer.name("faqEscalations")
    nullableFaqEscalationsResponseAdapter.toJson(writer, value_.faqEscalations)
    writer.endObject()
  }
}
