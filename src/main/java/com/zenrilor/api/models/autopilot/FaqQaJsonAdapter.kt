/*
 * Converts FaqQa to and from JSON objects whose four string keys are all optional. fromJson clears
 * one mask bit for each key it sees. If all four keys appeared, it uses the plain constructor.
 * Otherwise it uses the default-argument constructor, found by reflection and cached in
 * constructorRef. toJson always writes all four keys in the same order.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi-Adapter fuer [FaqQa].
 */
class FaqQaJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FaqQa>() {
    /**
     * selectName returns indices 0 to 3 in this order. These indices match the when branches below
     * and the mask bits 0x1, 0x2, 0x4 and 0x8.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "question", "answer", "source")

    /**
     * A single adapter serves all four fields, because each one is String?.
     */
    private val nullableStringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    @Volatile
    private var constructorRef: Constructor<FaqQa>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FaqQa)"

    override fun fromJson(reader: JsonReader): FaqQa {
        reader.beginObject()
        var id: String? = null
        var question: String? = null
        var answer: String? = null
        var source: String? = null
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000_0001.inv()
                }

                1 -> {
                    question = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000_0002.inv()
                }

                2 -> {
                    answer = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000_0004.inv()
                }

                3 -> {
                    source = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000_0008.inv()
                }
            }
        }
        reader.endObject()
        // -1 with its low four bits cleared is -16, meaning every key was present, even if some
        // held null.
        if (mask == -16) {
            return FaqQa(
                id = id,
                question = question,
                answer = answer,
                source = source,
            )
        }
        // For example, if only id and question appear, mask becomes -1 and not 3, which is -4.
        // Bits 0x4 and 0x8 stay set, so answer and source take their declared defaults. The
        // trailing null fills the marker parameter.
        val localConstructor = constructorRef ?: FaqQa::class.java
            .getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it
            }
        return localConstructor.newInstance(
            id,
            question,
            answer,
            source,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: FaqQa?) {
        // Null input is rejected here. Callers who need null output wrap the adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("question")
        nullableStringAdapter.toJson(writer, value.question)
        writer.name("answer")
        nullableStringAdapter.toJson(writer, value.answer)
        writer.name("source")
        nullableStringAdapter.toJson(writer, value.source)
        writer.endObject()
    }
}
