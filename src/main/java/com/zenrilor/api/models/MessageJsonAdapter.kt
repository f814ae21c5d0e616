/*
 * Reads and writes Message for Moshi field by field, without reflection. The options table gives
 * each JSON name one index, and that index is both the branch taken in fromJson and the slot in
 * the values array, so the name list, the when branches and the constructor arguments must keep
 * the same order. Each property type gets one adapter from the Moshi instance at construction,
 * shared by every property of that type. toJson visits all twenty names in order; whether null
 * values appear depends on the writer's serializeNulls setting.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Currency

class MessageJsonAdapter(moshi: Moshi) : JsonAdapter<Message>() {
  /**
   * A name's position here is the index selectName returns: body gives 0, direction 2,
   * subresourceUris 19, and any unlisted name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("body", "numSegments",
      "direction", "from", "to", "dateUpdated", "price", "errorMessage", "uri", "accountSid",
      "numMedia", "status", "messagingServiceSid", "sid", "dateSent", "dateCreated", "errorCode",
      "priceUnit", "apiVersion", "subresourceUris")

  /**
   * One String adapter serves all eleven string properties.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "body")

  private val nullableDirectionAdapter: JsonAdapter<Message.Direction?> =
      moshi.adapter(Message.Direction::class.java, emptySet(), "direction")

  private val nullablePhoneNumberAdapter: JsonAdapter<PhoneNumber?> =
      moshi.adapter(PhoneNumber::class.java, emptySet(), "from")

  /**
   * Shared by dateUpdated, dateSent and dateCreated, indices 5, 14 and 15.
   */
  private val nullableZonedDateTimeAdapter: JsonAdapter<ZonedDateTime?> =
      moshi.adapter(ZonedDateTime::class.java, emptySet(), "dateUpdated")

  private val nullableStatusAdapter: JsonAdapter<Message.Status?> =
      moshi.adapter(Message.Status::class.java, emptySet(), "status")

  /**
   * javaObjectType asks for the boxed Integer adapter, so a null errorCode reads as null instead
   * of failing as a primitive int would.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "errorCode")

  private val nullableCurrencyAdapter: JsonAdapter<Currency?> = moshi.adapter(Currency::class.java,
      emptySet(), "priceUnit")

  /**
   * The parameterized type makes Moshi choose a map adapter for String keys and String values.
   */
  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "subresourceUris")

  /**
   * Capacity 29 is the exact length of the built text, so the builder never grows.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Message").append(')') }

  override fun fromJson(reader: JsonReader): Message {
    // Every property defaults to null, so an absent key and an explicit null read the same and
    // the primary constructor is always used.
    val values = arrayOfNulls<Any?>(20)
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against the prepared options; a key seen twice keeps its
      // last value, since each read overwrites the slot.
      val index = reader.selectName(options)
      // Indices not listed below (0, 1, 4, 6 to 10, 12, 13, 18) fall to else and are read as
      // String.
      when (index) {
        2 -> values[index] = nullableDirectionAdapter.fromJson(reader)
        3 -> values[index] = nullablePhoneNumberAdapter.fromJson(reader)
        5, 14, 15 -> values[index] = nullableZonedDateTimeAdapter.fromJson(reader)
        11 -> values[index] = nullableStatusAdapter.fromJson(reader)
        16 -> values[index] = nullableIntAdapter.fromJson(reader)
        17 -> values[index] = nullableCurrencyAdapter.fromJson(reader)
        19 -> values[index] = nullableMapOfStringStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested objects and arrays included, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
        else -> values[index] = nullableStringAdapter.fromJson(reader)
      }
    }
    // Fails unless the reader stands at the closing brace of this object.
    reader.endObject()
    // The casts hold because each slot is filled only by the adapter of its property's type; the
    // suppression covers the unchecked Map cast.
    @Suppress("UNCHECKED_CAST")
    return Message(
        body = values[0] as String?,
        numSegments = values[1] as String?,
        direction = values[2] as Message.Direction?,
        from = values[3] as PhoneNumber?,
        to = values[4] as String?,
        dateUpdated = values[5] as ZonedDateTime?,
        price = values[6] as String?,
        errorMessage = values[7] as String?,
        uri = values[8] as String?,
        accountSid = values[9] as String?,
        numMedia = values[10] as String?,
        status = values[11] as Message.Status?,
        messagingServiceSid = values[12] as String?,
        sid = values[13] as String?,
        dateSent = values[14] as ZonedDateTime?,
        dateCreated = values[15] as ZonedDateTime?,
        errorCode = values[16] as Int?,
        priceUnit = values[17] as Currency?,
        apiVersion = values[18] as String?,
        subresourceUris = values[19] as Map<String, String>?
    )
  }

  override fun toJson(writer: JsonWriter, value_: Message?) {
    // A null Message is refused here; wrapping with nullSafe writes JSON null instead.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written in the options order, so a read-then-write keeps the key order stable.
    writer.beginObject()
    writer.name("body"); nullableStringAdapter.toJson(writer, value_.body)
    writer.name("numSegments"); nullableStringAdapter.toJson(writer, value_.numSegments)
    writer.name("direction"); nullableDirectionAdapter.toJson(writer, value_.direction)
    writer.name("from"); nullablePhoneNumberAdapter.toJson(writer, value_.from)
    writer.name("to"); nullableStringAdapter.toJson(writer, value_.to)
    writer.name("dateUpdated"); nullableZonedDateTimeAdapter.toJson(writer, value_.dateUpdated)
    writer.name("price"); nullableStringAdapter.toJson(writer, value_.price)
    writer.name("errorMessage"); nullableStringAdapter.toJson(writer, value_.errorMessage)
    writer.name("uri"); nullableStringAdapter.toJson(writer, value_.uri)
    writer.name("accountSid"); nullableStringAdapter.toJson(writer, value_.accountSid)
    writer.name("numMedia"); nullableStringAdapter.toJson(writer, value_.numMedia)
    writer.name("status"); nullableStatusAdapter.toJson(writer, value_.status)
    writer.name("messagingServiceSid"); nullableStringAdapter.toJson(writer, value_.messagingServiceSid)
    writer.name("sid"); nullableStringAdapter.toJson(writer, value_.sid)
    writer.name("dateSent"); nullableZonedDateTimeAdapter.toJson(writer, value_.dateSent)
    writer.name("dateCreated"); nullableZonedDateTimeAdapter.toJson(writer, value_.dateCreated)
    writer.name("errorCode"); nullableIntAdapter.toJson(writer, value_.errorCode)
    writer.name("priceUnit"); nullableCurrencyAdapter.toJson(writer, value_.priceUnit)
    writer.name("apiVersion"); nullableStringAdapter.toJson(writer, value_.apiVersion)
    writer.name("subresourceUris"); nullableMapOfStringStringAdapter.toJson(writer, value_.subresourceUris)
    writer.endObject()
  }
}
