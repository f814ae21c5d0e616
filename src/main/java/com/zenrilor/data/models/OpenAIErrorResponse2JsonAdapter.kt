/*
 * Converts OpenAIErrorResponse2 to and from a JSON object with Moshi. fromJson reads each known
 * key with one shared nullable string adapter, skips unknown keys and records in a bit mask which
 * keys appeared. The mask then picks either the plain constructor or a cached reflective one that
 * applies defaults. toJson writes the four keys in a fixed order.
 */
package com.zenrilor.data.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OpenAIErrorResponse2JsonAdapter(moshi: Moshi) : JsonAdapter<OpenAIErrorResponse2>() {
    /**
     * Key order here fixes the indices selectName returns: message 0, type 1, param 2, code 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "message",
            "type",
            "param",
            "code"
        )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "message")

    /**
     * Volatile so that a constructor cached by one thread is visible to others; concurrent first
     * calls may each look it up.
     */
    @Volatile
    private var constructorRef: Constructor<OpenAIErrorResponse2>? = null

    /**
     * 42 is the exact length of GeneratedJsonAdapter(OpenAIErrorResponse2): 21 + 20 + 1
     * characters.
     */
    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("OpenAIErrorResponse2").append(')')
        }

    override fun fromJson(reader: JsonReader): OpenAIErrorResponse2 {
        var message: String? = null
        var type: String? = null
        var param: String? = null
        var code: String? = null
        // One bit per property; a cleared bit means the property was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so the field counts as present
                    // with value null.
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    param = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    code = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Clearing all four bits leaves 0xfffffff0, meaning every key appeared and no default is
        // needed.
        if (mask0 == 0xfffffff0.toInt()) {
            return OpenAIErrorResponse2(
                message = message,
                type = type,
                param = param,
                code = code
            )
        } else {
            // Example: if only message and code are present, the mask is 0xfffffff6; the bits
            // still set for type and param tell the synthetic constructor to use their defaults.
            val localConstructor: Constructor<OpenAIErrorResponse2> = this.constructorRef ?: OpenAIErrorResponse2::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(message, type, param, code, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: OpenAIErrorResponse2?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Whether null fields are emitted depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("param")
        nullableStringAdapter.toJson(writer, value_.param)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value_.code)
        writer.endObject()
    }
}
