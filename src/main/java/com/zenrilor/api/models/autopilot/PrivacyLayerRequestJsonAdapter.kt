/*
 * Converts PrivacyLayerRequest objects to and from JSON objects with snake_case keys, using Moshi.
 * fromJson matches each key by its position in options, reads the value with one of three delegate
 * adapters, and records in a bit mask which of the three optional keys appeared. toJson writes all
 * nine keys back in a fixed order. When every optional key was present, the primary constructor is
 * called directly; otherwise a reflective constructor that takes the mask is looked up once,
 * cached in constructorRef and reused.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PrivacyLayerRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<PrivacyLayerRequest>() {
    /**
     * The order of these keys fixes the index that selectName returns, so the branches 0 to 8 in
     * fromJson must stay aligned with it; an unlisted key yields -1.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "personal_dates",
            "addresses",
            "financial",
            "third_party",
            "phone_numbers",
            "opinions",
            "calendar",
            "contact_hash",
            "use_global",
        )

    /**
     * Shared by the six required flags; fromJson rejects a null that this adapter returns.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "personalDates")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "calendar")

    /**
     * Boxed type, so use_global can carry a JSON null through to the model.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "useGlobal")

    @Volatile
    private var constructorRef: Constructor<PrivacyLayerRequest>? = null

    override fun toString(): String =
        "GeneratedJsonAdapter(PrivacyLayerRequest)"

    override fun fromJson(reader: JsonReader): PrivacyLayerRequest {
        var personalDates: Boolean? = null
        var addresses: Boolean? = null
        var financial: Boolean? = null
        var thirdParty: Boolean? = null
        var phoneNumbers: Boolean? = null
        var opinions: Boolean? = null
        var calendar: String? = null
        var contactHash: String? = null
        var useGlobal: Boolean? = null
        // Starts with every bit set; bits 6, 7 and 8 stand for calendar, contact_hash and
        // use_global. Each bit is cleared when its key is read, even with a null value, and a bit
        // left set makes the constructor use that parameter's default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    personalDates = booleanAdapter.fromJson(reader)
                    // A required flag given as JSON null fails here, naming both the property and
                    // the key; a repeated key just overwrites the earlier value.
                    if (personalDates == null) {
                        throw Util.unexpectedNull("personalDates", "personal_dates", reader)
                    }
                }
                1 -> {
                    addresses = booleanAdapter.fromJson(reader)
                    if (addresses == null) {
                        throw Util.unexpectedNull("addresses", "addresses", reader)
                    }
                }
                2 -> {
                    financial = booleanAdapter.fromJson(reader)
                    if (financial == null) {
                        throw Util.unexpectedNull("financial", "financial", reader)
                    }
                }
                3 -> {
                    thirdParty = booleanAdapter.fromJson(reader)
                    if (thirdParty == null) {
                        throw Util.unexpectedNull("thirdParty", "third_party", reader)
                    }
                }
                4 -> {
                    phoneNumbers = booleanAdapter.fromJson(reader)
                    if (phoneNumbers == null) {
                        throw Util.unexpectedNull("phoneNumbers", "phone_numbers", reader)
                    }
                }
                5 -> {
                    opinions = booleanAdapter.fromJson(reader)
                    if (opinions == null) {
                        throw Util.unexpectedNull("opinions", "opinions", reader)
                    }
                }
                6 -> {
                    calendar = nullableStringAdapter.fromJson(reader)
                    // Clears bit 6 (value 64), so an explicit null is passed on instead of the
                    // default.
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    contactHash = nullableStringAdapter.fromJson(reader)
                    // Clears bit 7 (value 128).
                    mask = mask and 0xFFFFFF7F.toInt()
                }
                8 -> {
                    useGlobal = nullableBooleanAdapter.fromJson(reader)
                    // Clears bit 8 (value 256).
                    mask = mask and 0xFFFFFEFF.toInt()
                }
                -1 -> {
                    // Consumes both the name and the value of an unknown key, so the reader stays
                    // positioned at the next entry.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 minus 64, 128 and 256 is -449, so this holds only when all three optional keys
        // appeared; a body without use_global leaves the mask at -193 and takes the reflective
        // path.
        if (mask == -449) {
            return PrivacyLayerRequest(
                personalDates = personalDates ?: throw Util.missingProperty("personalDates", "personal_dates", reader),
                addresses = addresses ?: throw Util.missingProperty("addresses", "addresses", reader),
                financial = financial ?: throw Util.missingProperty("financial", "financial", reader),
                thirdParty = thirdParty ?: throw Util.missingProperty("thirdParty", "third_party", reader),
                phoneNumbers = phoneNumbers ?: throw Util.missingProperty("phoneNumbers", "phone_numbers", reader),
                opinions = opinions ?: throw Util.missingProperty("opinions", "opinions", reader),
                calendar = calendar,
                contactHash = contactHash,
                useGlobal = useGlobal,
            )
        }
        // The parameters are the nine properties, then the Int mask, then the marker; concurrent
        // first calls may each look the constructor up before one result is cached.
        val localConstructor: Constructor<PrivacyLayerRequest> = this.constructorRef ?:
            PrivacyLayerRequest::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Boolean::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Required flags still throw missingProperty when absent; the trailing null fills the
        // marker parameter.
        return localConstructor.newInstance(
            personalDates ?: throw Util.missingProperty("personalDates", "personal_dates", reader),
            addresses ?: throw Util.missingProperty("addresses", "addresses", reader),
            financial ?: throw Util.missingProperty("financial", "financial", reader),
            thirdParty ?: throw Util.missingProperty("thirdParty", "third_party", reader),
            phoneNumbers ?: throw Util.missingProperty("phoneNumbers", "phone_numbers", reader),
            opinions ?: throw Util.missingProperty("opinions", "opinions", reader),
            calendar,
            contactHash,
            useGlobal,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: PrivacyLayerRequest?) {
        if (value == null) {
            // Accepts only non-null values; wrapping the adapter with nullSafe() lets callers
            // write a null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("personal_dates")
        booleanAdapter.toJson(writer, value.personalDates)
        writer.name("addresses")
        booleanAdapter.toJson(writer, value.addresses)
        writer.name("financial")
        booleanAdapter.toJson(writer, value.financial)
        writer.name("third_party")
        booleanAdapter.toJson(writer, value.thirdParty)
        writer.name("phone_numbers")
        booleanAdapter.toJson(writer, value.phoneNumbers)
        writer.name("opinions")
        booleanAdapter.toJson(writer, value.opinions)
        writer.name("calendar")
        nullableStringAdapter.toJson(writer, value.calendar)
        writer.name("contact_hash")
        nullableStringAdapter.toJson(writer, value.contactHash)
        writer.name("use_global")
        nullableBooleanAdapter.toJson(writer, value.useGlobal)
        writer.endObject()
    }
}
