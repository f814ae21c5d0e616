/*
 * Converts OpenAIErrorResponse, an object with a single error key holding an OpenAIErrorResponse2,
 * to and from JSON with Moshi. The nested value is read and written by the adapter Moshi supplies
 * for OpenAIErrorResponse2. This class tracks whether error appeared and chooses a constructor the
 * same way OpenAIErrorResponse2JsonAdapter does.
 */
package com.zenrilor.data.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class OpenAIErrorResponseJsonAdapter(moshi: Moshi) : JsonAdapter<OpenAIErrorResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "error"
        )

    private val nullableOpenAIErrorResponse2Adapter: JsonAdapter<OpenAIErrorResponse2?> =
        moshi.adapter(OpenAIErrorResponse2::class.java, emptySet(), "error")

    @Volatile
    private var constructorRef: Constructor<OpenAIErrorResponse>? = null

    /**
     * 41 is the exact length of GeneratedJsonAdapter(OpenAIErrorResponse): 21 + 19 + 1 characters.
     */
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("OpenAIErrorResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): OpenAIErrorResponse {
        var error: OpenAIErrorResponse2? = null
        // A cleared bit means the property was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    error = nullableOpenAIErrorResponse2Adapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only bit 0 is tracked, so 0xfffffffe means error was present, even if its value was JSON
        // null.
        if (mask0 == 0xfffffffe.toInt()) {
            return OpenAIErrorResponse(
                error = error
            )
        } else {
            // For input such as {} the mask stays -1, so the reflective constructor applies the
            // default for error; the lookup is cached in constructorRef.
            val localConstructor: Constructor<OpenAIErrorResponse> = this.constructorRef ?: OpenAIErrorResponse::class.java.getDeclaredConstructor(OpenAIErrorResponse2::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(error, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: OpenAIErrorResponse?) {
        // A null top-level value is rejected here; wrapping the adapter with nullSafe() handles it
        // instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error")
        nullableOpenAIErrorResponse2Adapter.toJson(writer, value_.error)
        writer.endObject()
    }
}
