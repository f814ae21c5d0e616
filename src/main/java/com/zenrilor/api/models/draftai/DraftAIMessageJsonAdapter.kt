/*
 * Reads and writes DraftAIMessage as JSON, using delegate adapters from the given Moshi for the
 * String content, the Role enum and the nullable name. fromJson requires content (when present)
 * and role to be non-null, and tracks in a bit mask which keys that have defaults appeared. From
 * that mask it picks either the primary constructor or a cached default-argument constructor.
 * toJson emits content, role and name in that order.
 */
package com.zenrilor.api.models.draftai

import com.zenrilor.api.models.draftai.DraftAIMessage.Role
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DraftAIMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DraftAIMessage>() {
    @Volatile
    private var constructorRef: Constructor<DraftAIMessage>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "content",
            "role",
            "name",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "content",
        )

    private val roleAdapter: JsonAdapter<DraftAIMessage.Role> =
        moshi.adapter(
            Role::class.java,
            emptySet(),
            "role",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "name",
        )

    /**
     * 36 equals the length of GeneratedJsonAdapter(DraftAIMessage): 21 + 14 + 1.
     */
    override fun toString(): String = buildString(36) { append("GeneratedJsonAdapter(").append("DraftAIMessage").append(')') }

    override fun fromJson(reader: JsonReader): DraftAIMessage {
        var content: String? = null
        var role: Role? = null
        var name: String? = null
        // Only content (bit 0) and name (bit 2) have defaults, so only they clear bits; role is
        // required and never touches the mask.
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
                    // Unlike name, an explicit JSON null for content is rejected here rather than
                    // stored.
                    content =
                        stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "content",
                                "content",
                                reader,
                            )
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    role =
                        roleAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                                "role",
                                "role",
                                reader,
                            )
                }
                2 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffffa has bits 0 and 2 cleared and bit 1 still set, meaning both content and name
        // were read. content!! cannot fail, since bit 0 clears only after a non-null read. A body
        // holding only role keeps mask0 at -1, so the else branch gives content "" and name ""
        // from the defaults.
        if (mask0 == 0xfffffffa.toInt()) {
            return DraftAIMessage(
                content = content!!,
                role = role ?: throw Util.missingProperty("role", "role", reader),
                name = name,
            )
        } else {
            val localConstructor: Constructor<DraftAIMessage> =
                this.constructorRef ?:
                    DraftAIMessage::class.java.getDeclaredConstructor(
                        String::class.java,
                        Role::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { this.constructorRef = it }
            // A missing role throws in either branch before any object is built.
            return localConstructor.newInstance(
                content,
                role ?: throw Util.missingProperty("role", "role", reader),
                name,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: DraftAIMessage?,
    ) {
        // Throws rather than writing null; wrap the adapter with nullSafe() for nullable values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        stringAdapter.toJson(writer, value_.content)

        writer.name("role")
        roleAdapter.toJson(writer, value_.role)

        writer.name("name")
        nullableStringAdapter.toJson(writer, value_.name)

        writer.endObject()
    }
}
