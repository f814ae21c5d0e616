/*
 * Converts GenericResponse to and from a JSON object with the keys data, errorCode, state and
 * message, handing each value to a nullable adapter from the Moshi instance. Reading records in a
 * bit mask which keys appeared. When all four appeared, the normal constructor is called.
 * Otherwise the mask goes to the Kotlin defaults constructor, which is looked up once by
 * reflection and cached in constructorRef.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GenericResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GenericResponse>() {
    /**
     * Key order fixes the indexes selectName returns: 0 data, 1 errorCode, 2 state, 3 message.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "errorCode", "state",
            "message")

    private val nullableDataAdapter: JsonAdapter<Data?> = moshi.adapter(Data::class.java,
            emptySet(), "data")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "errorCode")

    /**
     * Shared by the state and message fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "state")

    /**
     * Volatile so a constructor cached by one thread is seen by others; concurrent first reads may
     * each repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<GenericResponse>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("GenericResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): GenericResponse? {
        var data: Data? = null
        var errorCode: Int? = null
        var state: String? = null
        var message: String? = null
        // Starts with every bit set, and bit i is cleared when key i is read, so a set low bit
        // marks a parameter whose default must be supplied. A repeated key overwrites the earlier
        // value and leaves its bit cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    data = this.nullableDataAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    errorCode = this.nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (2).inv()
                }
                2 -> {
                    state = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4).inv()
                }
                3 -> {
                    message = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (8).inv()
                }
            }
        }
        reader.endObject()
        // Example: if only data and state arrive, the bits with values 1 and 4 are cleared, giving
        // 0xfffffffa, so this test fails and errorCode and message take their defaults.
        if (mask0 == 0xfffffff0.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return GenericResponse(
                    data = data,
                    errorCode = errorCode,
                    state = state,
                    message = message
                    )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<GenericResponse> =
                this.constructorRef ?: GenericResponse::class.java.getDeclaredConstructor(
                    Data::class.java,
                    Int::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                data,
                errorCode,
                state,
                message,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: GenericResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes all four keys in a fixed order, whether or not their values are null.
        writer.beginObject()
        writer.name("data")
        this.nullableDataAdapter.toJson(writer, value_.data)
        writer.name("errorCode")
        this.nullableIntAdapter.toJson(writer, value_.errorCode)
        writer.name("state")
        this.nullableStringAdapter.toJson(writer, value_.state)
        writer.name("message")
        this.nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
