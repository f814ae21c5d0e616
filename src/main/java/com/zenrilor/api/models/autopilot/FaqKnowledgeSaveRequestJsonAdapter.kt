/*
 * Converts FaqKnowledgeSaveRequest to and from JSON objects with the keys question, answer and id.
 * fromJson reads the keys into locals and uses mask to record whether id appeared. It then builds
 * the object through the plain constructor, or through a default-argument constructor that it
 * finds once by reflection and caches. toJson writes the three keys back in a fixed order.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi-Adapter fuer [FaqKnowledgeSaveRequest].
 */
class FaqKnowledgeSaveRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FaqKnowledgeSaveRequest>() {
    /**
     * selectName returns these indices: 0 for question, 1 for answer and 2 for id. The when
     * branches below depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("question", "answer", "id")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "question")
    private val nullableStringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "id")

    /**
     * fromJson fills this on first use, so later calls skip the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<FaqKnowledgeSaveRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FaqKnowledgeSaveRequest)"

    override fun fromJson(reader: JsonReader): FaqKnowledgeSaveRequest {
        reader.beginObject()
        var question: String? = null
        var answer: String? = null
        var id: String? = null
        // All bits start set, meaning every defaulted parameter is still unset. Bit 0x4 belongs to
        // id.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null fails here at once, while an absent key fails later as
                    // a missing property.
                    question =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("question", "question", reader)
                }

                1 -> {
                    answer =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("answer", "answer", reader)
                }

                2 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000_0004.inv()
                }
            }
        }
        reader.endObject()
        // -1 with bit 0x4 cleared is -5, so id was present, possibly as null. For example,
        // {"question":"q","answer":"a","id":null} returns here with id null.
        if (mask == -5) {
            return FaqKnowledgeSaveRequest(
                question =
                    question ?: throw Util.missingProperty("question", "question", reader),
                answer =
                    answer ?: throw Util.missingProperty("answer", "answer", reader),
                id = id,
            )
        }
        // This path runs when id was absent. For example, {"question":"q","answer":"a"} leaves
        // mask at -1. The set bit 0x4 tells the Kotlin default-argument constructor to use id's
        // declared default, and the trailing null fills its marker parameter.
        val localConstructor = constructorRef ?: FaqKnowledgeSaveRequest::class.java
            .getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                constructorRef = it
            }
        return localConstructor.newInstance(
            question ?: throw Util.missingProperty("question", "question", reader),
            answer ?: throw Util.missingProperty("answer", "answer", reader),
            id,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: FaqKnowledgeSaveRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("question")
        stringAdapter.toJson(writer, value.question)
        writer.name("answer")
        stringAdapter.toJson(writer, value.answer)
        // id is written even when null. Whether it appears in the output depends on the writer's
        // serializeNulls setting.
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.endObject()
    }
}
