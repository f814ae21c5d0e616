/*
 * Converts CompletionChoice to and from JSON. fromJson reads the object key by key, hands each
 * value to an adapter obtained from the Moshi instance, and records in a bit mask which keys
 * appeared. The mask then chooses between the plain constructor and a defaults constructor found
 * by reflection and cached between calls. toJson writes the four keys in a fixed order.
 */
package com.zenrilor.api.models.completion

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class CompletionChoiceJsonAdapter(moshi: Moshi) : JsonAdapter<CompletionChoice>() {
    /**
     * selectName returns a position in this list, so the order here must match the numbered
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text", "index", "logprobs",
            "finish_reason")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "text")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "index")

    private val nullableLogProbResultAdapter: JsonAdapter<LogProbResult?> =
            moshi.adapter(LogProbResult::class.java, emptySet(), "logprobs")

    /**
     * Set by the first fromJson call that lacks a key. Concurrent first calls may each look it up,
     * and any one of their results ends up stored.
     */
    @Volatile
    private var constructorRef: Constructor<CompletionChoice>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("CompletionChoice").append(')')
    }

    override fun fromJson(reader: JsonReader): CompletionChoice {
        var text: String? = null
        var index: Int? = null
        var logprobs: LogProbResult? = null
        var finish_reason: String? = null
        // Starts with all bits set. Each key found clears its own bit (text bit 0, index 1,
        // logprobs 2, finish_reason 3), so a bit still set marks a parameter that should take its
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    text = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    index = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    logprobs = nullableLogProbResultAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    finish_reason = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Seeing all four keys clears exactly the low four bits. For example, a body with only
        // text leaves 0xfffffffe and goes to the else branch.
        if (mask0 == 0xfffffff0.toInt()) {
            return CompletionChoice(text, index, logprobs, finish_reason)
        } else {
            val localConstructor: Constructor<CompletionChoice>? = this.constructorRef
            val constructor: Constructor<CompletionChoice> =
                    localConstructor ?: CompletionChoice::class.java.getDeclaredConstructor(
                    String::class.java, Int::class.javaObjectType, LogProbResult::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // The mask argument tells the defaults constructor which parameters to fill with their
            // defaults, and null fills the marker slot.
            return constructor.newInstance(text, index, logprobs, finish_reason, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: CompletionChoice?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every key is written even when its value is null. Whether nulls reach the output depends
        // on the writer's null-serialization setting.
        writer.beginObject()
        writer.name("text")
        nullableStringAdapter.toJson(writer, value_.text)
        writer.name("index")
        nullableIntAdapter.toJson(writer, value_.index)
        writer.name("logprobs")
        nullableLogProbResultAdapter.toJson(writer, value_.logprobs)
        writer.name("finish_reason")
        nullableStringAdapter.toJson(writer, value_.finish_reason)
        writer.endObject()
    }
}
