/*
 * Converts DraftAIRequest objects to and from JSON objects with eight keys, using per-type
 * adapters obtained once in the constructor. Reading matches keys against a prebuilt name table
 * and tracks in a bitmask which keys appeared. It then builds the object either directly or
 * through the Kotlin defaults constructor, which is found by reflection and cached. Writing names
 * every key in a fixed order.
 */
package com.zenrilor.api.models.draftai

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DraftAIRequestJsonAdapter(moshi: Moshi) : JsonAdapter<DraftAIRequest>() {
  /**
   * Index order here must match the when-branches in fromJson: index 0 is instructions and index 7
   * is contactHash, and bit (1 shl index) of mask0 belongs to the same key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("instructions",
      "tags", "userPersonality", "contactPersonality", "messages", "contactName", "userName",
      "contactHash")

  /**
   * Shared by the four string fields and typed as nullable, so a JSON null comes back as null
   * instead of an error.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "instructions")

  private val nullableListOfDraftAITagAdapter: JsonAdapter<List<DraftAITag>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DraftAITag::class.java),
      emptySet(), "tags")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "userPersonality")

  private val nullableListOfDraftAIMessageAdapter: JsonAdapter<List<DraftAIMessage>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DraftAIMessage::class.java),
      emptySet(), "messages")

  /**
   * Filled on the first use of the defaults path. Threads racing on that first use may each look
   * the constructor up and store it, and they store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<DraftAIRequest>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("DraftAIRequest").append(')') }

  override fun fromJson(reader: JsonReader): DraftAIRequest {
    var instructions: String? = null
    var tags: List<DraftAITag>? = null
    var userPersonality: List<String>? = null
    var contactPersonality: List<String>? = null
    var messages: List<DraftAIMessage>? = null
    var contactName: String? = null
    var userName: String? = null
    var contactHash: String? = null
    // All 32 bits start set, and reading a key clears its bit, so a bit still set means that key
    // was absent. A key present with a JSON null still clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A repeated key overwrites the earlier value; its bit is already clear.
          instructions = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          tags = nullableListOfDraftAITagAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          userPersonality = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          contactPersonality = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          messages = nullableListOfDraftAIMessageAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          contactName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          userName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          contactHash = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000080.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This holds only when all eight low bits were cleared, meaning every key appeared, so the
    // primary constructor can take the values exactly as read.
    if (mask0 == 0xffffff00.toInt()) {
      return DraftAIRequest(
        instructions = instructions,
        tags = tags,
        userPersonality = userPersonality,
        contactPersonality = contactPersonality,
        messages = messages,
        contactName = contactName,
        userName = userName,
        contactHash = contactHash
      )
    } else {
      // Some key was missing. The synthetic constructor takes the eight values, the mask and a
      // marker, and uses the declared default for each parameter whose bit is still set. For
      // example, JSON with only messages and userName clears 0x10 and 0x40, leaving 0xffffffaf, so
      // the other six parameters take their defaults.
      val localConstructor: Constructor<DraftAIRequest> = this.constructorRef ?:
          DraftAIRequest::class.java.getDeclaredConstructor(String::class.java,
          List::class.java, List::class.java, List::class.java, List::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter.
      return localConstructor.newInstance(
        instructions,
        tags,
        userPersonality,
        contactPersonality,
        messages,
        contactName,
        userName,
        contactHash,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: DraftAIRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Each field is named even when its value is null. Whether that name and the null reach the
    // output depends on the writer's serializeNulls setting.
    writer.name("instructions")
    nullableStringAdapter.toJson(writer, value_.instructions)
    writer.name("tags")
    nullableListOfDraftAITagAdapter.toJson(writer, value_.tags)
    writer.name("userPersonality")
    nullableListOfStringAdapter.toJson(writer, value_.userPersonality)
    writer.name("contactPersonality")
    nullableListOfStringAdapter.toJson(writer, value_.contactPersonality)
    writer.name("messages")
    nullableListOfDraftAIMessageAdapter.toJson(writer, value_.messages)
    writer.name("contactName")
    nullableStringAdapter.toJson(writer, value_.contactName)
    writer.name("userName")
    nullableStringAdapter.toJson(writer, value_.userName)
    writer.name("contactHash")
    nullableStringAdapter.toJson(writer, value_.contactHash)
    writer.endObject()
  }
}
