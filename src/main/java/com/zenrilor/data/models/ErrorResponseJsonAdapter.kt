/*
 * Hand-written equivalent of a Moshi-generated adapter for ErrorResponse. Reading matches each key
 * against a fixed options table, decodes the value with a per-type delegate adapter and clears one
 * bit in a mask for every field seen. If every field was present, the primary constructor is
 * called directly. Otherwise the Kotlin default-arguments constructor is reached by reflection,
 * cached, and given the mask so missing fields take their defaults. Writing emits all eight keys
 * in the same order.
 */
package com.zenrilor.data.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorResponse>() {
    /**
     * The position of each name here is the index that selectName returns, so it must stay aligned
     * with the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("httpStatus", "codiceErrore",
      "descrizioneErrore", "oicErrorCode", "message", "otpRequired", "inviato", "status")

    /**
     * One delegate per value type is shared by every field of that type; the trailing name only
     * labels error messages.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "httpStatus")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "codiceErrore")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "otpRequired")

    @Volatile
    private var constructorRef: Constructor<ErrorResponse>? = null

    override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ErrorResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): ErrorResponse {
      var httpStatus: Int? = null
      var codiceErrore: String? = null
      var descrizioneErrore: String? = null
      var oicErrorCode: String? = null
      var message: String? = null
      var otpRequired: Boolean? = null
      var inviato: String? = null
      var status: String? = null
      // All 32 bits start set, and each of the eight field branches clears its own bit.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
          0 -> {
            httpStatus = nullableIntAdapter.fromJson(reader)
            // If the body holds only message and status, mask0 ends as -1 with bits 0x10 and 0x80
            // cleared, i.e. 0xFFFFFF6F.
            mask0 = mask0 and 0x1.inv()
          }
          1 -> {
            codiceErrore = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x2.inv()
          }
          2 -> {
            descrizioneErrore = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x4.inv()
          }
          3 -> {
            oicErrorCode = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x8.inv()
          }
          4 -> {
            message = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x10.inv()
          }
          5 -> {
            otpRequired = nullableBooleanAdapter.fromJson(reader)
            mask0 = mask0 and 0x20.inv()
          }
          6 -> {
            inviato = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x40.inv()
          }
          7 -> {
            status = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0x80.inv()
          }
          -1 -> {
            // Keys not in options are consumed along with their values and ignored.
            reader.skipName()
            reader.skipValue()
          }
        }
      }
      reader.endObject()
      // All eight fields were present, so the primary constructor can be used directly
      if (mask0 == 0xffffff00.toInt()) {
        @Suppress("UNCHECKED_CAST")
        return ErrorResponse(
          httpStatus = httpStatus,
          codiceErrore = codiceErrore,
          descrizioneErrore = descrizioneErrore,
          oicErrorCode = oicErrorCode,
          message = message,
          otpRequired = otpRequired,
          inviato = inviato,
          status = status,
        )
      } else {
        // Reached when at least one of the low 8 bits is still set. The signature is the eight
        // property types, an int mask and the marker type, matching Kotlin's synthetic constructor
        // for default arguments.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = (constructorRef ?: ErrorResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaObjectType, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it
          })
        // Bits still set in mask0 tell the constructor which parameters take their declared null
        // default; the trailing null fills the marker parameter.
        return localConstructor.newInstance(httpStatus, codiceErrore, descrizioneErrore, oicErrorCode, message,
            otpRequired, inviato, status, mask0, null)
      }
    }

    /**
     * A null ErrorResponse is rejected rather than written as JSON null. Property values may be
     * null, and whether those keys then appear depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: ErrorResponse?) {
      if (value_ == null) {
        throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("httpStatus")
      nullableIntAdapter.toJson(writer, value_.httpStatus)
      writer.name("codiceErrore")
      nullableStringAdapter.toJson(writer, value_.codiceErrore)
      writer.name("descrizioneErrore")
      nullableStringAdapter.toJson(writer, value_.descrizioneErrore)
      writer.name("oicErrorCode")
      nullableStringAdapter.toJson(writer, value_.oicErrorCode)
      writer.name("message")
      nullableStringAdapter.toJson(writer, value_.message)
      writer.name("otpRequired")
      nullableBooleanAdapter.toJson(writer, value_.otpRequired)
      writer.name("inviato")
      nullableStringAdapter.toJson(writer, value_.inviato)
      writer.name("status")
      nullableStringAdapter.toJson(writer, value_.status)
      writer.endObject()
    }
  }
