/*
 * Converts between JSON and AutopilotReplyRequest, mapping contact_hash and incoming_message to
 * required strings and messages to an optional list of DraftAIMessage. fromJson throws
 * Util.unexpectedNull when a required key holds null and Util.missingProperty when it is absent.
 * Only messages is tracked in the bit mask. If it is absent, construction goes through a
 * reflective default-argument constructor cached in constructorRef. toJson writes all three names
 * in order.
 */
package com.zenrilor.api.models.autopilot

import com.zenrilor.api.models.draftai.DraftAIMessage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AutopilotReplyRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AutopilotReplyRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("contact_hash",
      "incoming_message", "messages")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contactHash")

  private val nullableListOfDraftAIMessageAdapter: JsonAdapter<List<DraftAIMessage>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DraftAIMessage::class.java),
      emptySet(), "messages")

  @Volatile
  private var constructorRef: Constructor<AutopilotReplyRequest>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("AutopilotReplyRequest").append(')') }

  override fun fromJson(reader: JsonReader): AutopilotReplyRequest {
    // All bits start set. Bit 2 belongs to messages, the only property with a default, so
    // 0xfffffffb after the loop means messages was present.
    var mask0 = -1
    var contactHash: String? = null
    var incomingMessage: String? = null
    var messages: List<DraftAIMessage>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> contactHash = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("contactHash", "contact_hash", reader)
        1 -> incomingMessage = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("incomingMessage", "incoming_message", reader)
        2 -> {
          messages = nullableListOfDraftAIMessageAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If messages was absent, mask0 stays -1 and is passed to the constructor below, which then
    // substitutes the default null list. The required strings are checked on both paths.
    if (mask0 == 0xfffffffb.toInt()) {
      return AutopilotReplyRequest(
        contactHash = contactHash ?: throw Util.missingProperty("contactHash", "contact_hash",
            reader),
        incomingMessage = incomingMessage ?: throw Util.missingProperty("incomingMessage",
            "incoming_message", reader),
        messages = messages
      )
    }
    val localConstructor = constructorRef ?:
        AutopilotReplyRequest::class.java.getDeclaredConstructor(
        String::class.java,
        String::class.java,
        List::class.java,
        Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER
    ).also {
      constructorRef = it
    }
    return localConstructor.newInstance(
        contactHash ?: throw Util.missingProperty("contactHash", "contact_hash", reader),
        incomingMessage ?: throw Util.missingProperty("incomingMessage", "incoming_message", reader),
        messages,
        mask0,
        null
        )
  }

  override fun toJson(writer: JsonWriter, value_: AutopilotReplyRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("contact_hash")
    stringAdapter.toJson(writer, value_.contactHash)
    writer.name("incoming_message")
    stringAdapter.toJson(writer, value_.incomingMessage)
    writer.name("messages")
    // A null list is handed to the writer, whose serialize-nulls setting decides whether
    // "messages" appears in the output.
    nullableListOfDraftAIMessageAdapter.toJson(writer, value_.messages)
    writer.endObject()
  }
}
