/*
 * Converts LogProbResult to and from a JSON object with four list-valued keys, handing each list
 * to a Moshi adapter built once in the constructor. fromJson records in a bit mask which keys
 * appeared. When all four appeared it calls the constructor directly; otherwise it calls a
 * default-argument constructor, found by reflection, so that absent keys take the class's
 * defaults. toJson writes the same four names in a fixed order, and the cached constructor is the
 * only state that changes after construction.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LogProbResultJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LogProbResult>() {
    /**
     * Filled the first time an object lacks some keys, then reused; volatile so other threads see
     * the stored reference, and a race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LogProbResult>? = null

    /**
     * selectName returns the position of a name in this list, so the order here must match
     * branches 0 to 3 in fromJson; any other name yields -1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "tokens",
            "tokenLogprobs",
            "topLogprobs",
            "textOffset",
        )

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                String::class.java,
            ),
            emptySet(),
            "tokens",
        )

    /**
     * Double and Int use javaObjectType because a parameterized List needs boxed element types.
     */
    private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                Double::class.javaObjectType,
            ),
            emptySet(),
            "tokenLogprobs",
        )

    private val nullableListOfMapOfStringDoubleAdapter: JsonAdapter<List<Map<String, Double>>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                Types.newParameterizedType(
                    Map::class.java,
                    String::class.java,
                    Double::class.javaObjectType,
                ),
            ),
            emptySet(),
            "topLogprobs",
        )

    private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                Int::class.javaObjectType,
            ),
            emptySet(),
            "textOffset",
        )

    /**
     * 35 is the exact length of GeneratedJsonAdapter(LogProbResult): 21 + 13 + 1.
     */
    override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("LogProbResult").append(')') }

    override fun fromJson(reader: JsonReader): LogProbResult {
        var tokens: List<String>? = null
        var tokenLogprobs: List<Double>? = null
        var topLogprobs: List<Map<String, Double>>? = null
        var textOffset: List<Int>? = null
        // All bits start set, and each key read clears its own bit, so a bit still set means that
        // parameter was absent and should take its default; a key present with JSON null still
        // clears its bit, so null is kept.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    tokens = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    tokenLogprobs = nullableListOfDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    topLogprobs = nullableListOfMapOfStringDoubleAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    textOffset = nullableListOfIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff0 has bits 0 to 3 cleared, meaning all four keys were seen; JSON with only
        // tokens leaves mask0 at 0xfffffffe, so the else branch runs.
        if (mask0 == 0xfffffff0.toInt()) {
            return LogProbResult(
                tokens = tokens,
                tokenLogprobs = tokenLogprobs,
                topLogprobs = topLogprobs,
                textOffset = textOffset,
            )
        } else {
            // The looked-up signature is the default-argument form: the four list parameters, then
            // the int mask, then the marker type.
            val localConstructor: Constructor<LogProbResult> =
                this.constructorRef ?:
                    LogProbResult::class.java.getDeclaredConstructor(
                        List::class.java,
                        List::class.java,
                        List::class.java,
                        List::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // Absent fields go in as null, and the constructor replaces each with its default
            // where the mask bit is set; null is passed for the marker.
            return localConstructor.newInstance(
                tokens,
                tokenLogprobs,
                topLogprobs,
                textOffset,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: LogProbResult?,
    ) {
        // The adapter does not accept null itself, so callers that need null must wrap it with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tokens")
        nullableListOfStringAdapter.toJson(writer, value_.tokens)

        writer.name("tokenLogprobs")
        nullableListOfDoubleAdapter.toJson(writer, value_.tokenLogprobs)

        writer.name("topLogprobs")
        nullableListOfMapOfStringDoubleAdapter.toJson(writer, value_.topLogprobs)

        writer.name("textOffset")
        nullableListOfIntAdapter.toJson(writer, value_.textOffset)

        writer.endObject()
    }
}
