/*
 * Converts IncomingPhoneNumber values to and from JSON objects with Moshi. Each field's value is
 * delegated to a child adapter resolved once from the Moshi instance. fromJson records which of
 * the 34 keys it saw in two bitmasks. It then either calls the primary constructor directly or
 * calls Kotlin's default-argument constructor through reflection, so absent keys fall back to the
 * class's defaults. toJson always writes the same 34 names in a fixed order, and the cached
 * reflective constructor is the only state kept between calls.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

/** ADAPTER FOR [IncomingPhoneNumber] */
class IncomingPhoneNumberJsonAdapter(moshi: Moshi) : JsonAdapter<IncomingPhoneNumber>() {
    /**
     * Key order is load-bearing: selectName returns a key's index here, the when branches in
     * fromJson are keyed by that index, and index i clears bit i of mask0 (indices 32 and 33 use
     * bits 0 and 1 of mask1). Inserting or reordering a key means renumbering the branches and
     * bits and also changing the reflective constructor's parameter list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "accountSid",
        "addressSid",
        "addressRequirements",
        "apiVersion",
        "beta",
        "capabilities",
        "dateCreated",
        "dateUpdated",
        "friendlyName",
        "identitySid",
        "phoneNumber",
        "origin",
        "sid",
        "smsApplicationSid",
        "smsFallbackMethod",
        "smsFallbackUrl",
        "smsMethod",
        "smsUrl",
        "statusCallback",
        "statusCallbackMethod",
        "trunkSid",
        "uri",
        "voiceReceiveMode",
        "voiceApplicationSid",
        "voiceCallerIdLookup",
        "voiceFallbackMethod",
        "voiceFallbackUrl",
        "voiceMethod",
        "voiceUrl",
        "emergencyStatus",
        "emergencyAddressSid",
        "emergencyAddressStatus",
        "bundleSid",
        "status",
    )

    /**
     * One String? adapter serves every String property, not only accountSid; the name argument is
     * only used by Moshi to label errors raised during lookup.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        setOf(),
        "accountSid"
    )

    private val nullableAddressRequirementAdapter: JsonAdapter<IncomingPhoneNumber.AddressRequirement?>
        = moshi.adapter(
            IncomingPhoneNumber.AddressRequirement::class.java,
            setOf(),
            "addressRequirements"
    )
    /**
     * The boxed java.lang.Boolean class is requested instead of the primitive so a JSON null can
     * come back as null; beta and voiceCallerIdLookup both use this adapter.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?>
        = moshi.adapter(java.lang.Boolean::class.java, setOf(), "beta")
    private val nullablePhoneNumberCapabilitiesAdapter: JsonAdapter<PhoneNumberCapabilities?>
        = moshi.adapter(
            PhoneNumberCapabilities::class.java,
            setOf(),
            "capabilities"
    )
    private val nullableZonedDateTimeAdapter: JsonAdapter<ZonedDateTime?>
        = moshi.adapter(
            ZonedDateTime::class.java,
            setOf(),
            "dateCreated"
    )
    private val nullablePhoneNumberAdapter: JsonAdapter<PhoneNumber?>
        = moshi.adapter(
            PhoneNumber::class.java,
            setOf(),
            "phoneNumber"
    )
    /**
     * Shared by all five method properties (smsFallbackMethod, smsMethod, statusCallbackMethod,
     * voiceFallbackMethod, voiceMethod).
     */
    private val nullableHttpMethodAdapter: JsonAdapter<HttpMethod?>
        = moshi.adapter(
            HttpMethod::class.java,
            setOf(),
            "smsFallbackMethod"
    )
    /**
     * Shared by the five URL properties typed as URI; uri itself is a String and goes through
     * nullableStringAdapter instead.
     */
    private val nullableURIAdapter: JsonAdapter<URI?>
        = moshi.adapter(URI::class.java, setOf(), "smsFallbackUrl")
    private val nullableVoiceReceiveModeAdapter: JsonAdapter<IncomingPhoneNumber.VoiceReceiveMode?>
        = moshi.adapter(
            IncomingPhoneNumber.VoiceReceiveMode::class.java,
            setOf(),
            "voiceReceiveMode"
    )
    private val nullableEmergencyStatusAdapter: JsonAdapter<IncomingPhoneNumber.EmergencyStatus?>
        = moshi.adapter(
            IncomingPhoneNumber.EmergencyStatus::class.java,
            setOf(),
            "emergencyStatus"
    )

    private val nullableEmergencyAddressStatusAdapter:
            JsonAdapter<IncomingPhoneNumber.EmergencyAddressStatus?>
    = moshi.adapter(
        IncomingPhoneNumber.EmergencyAddressStatus::class.java,
        setOf(),
        "emergencyAddressStatus"
    )

    @Volatile
    private var constructorRef: Constructor<IncomingPhoneNumber>? = null

    /**
     * Gives a fixed label, "GeneratedJsonAdapter(IncomingPhoneNumber)", which shows up in Moshi's
     * diagnostics.
     */
    override fun toString(): String {
        return StringBuilder(41)
            .append("GeneratedJsonAdapter(").append("IncomingPhoneNumber").append(')')
            .toString()
    }

    /**
     * Expects the reader to be positioned at a JSON object and consumes it entirely, throwing from
     * beginObject or endObject if the token does not match. Every property is nullable here, so a
     * missing key is never an error at this level; whether a default applies is decided later by
     * the masks.
     */
    override fun fromJson(reader: JsonReader): IncomingPhoneNumber {
        // Each local starts as null. Null therefore means either "key absent" or "key present with
        // null", and only the masks can tell those two cases apart.
        var accountSid: String? = null
        var addressSid: String? = null
        var addressRequirements: IncomingPhoneNumber.AddressRequirement? = null
        var apiVersion: String? = null
        var beta: Boolean? = null
        var capabilities: PhoneNumberCapabilities? = null
        var dateCreated: ZonedDateTime? = null
        var dateUpdated: ZonedDateTime? = null
        var friendlyName: String? = null
        var identitySid: String? = null
        var phoneNumber: PhoneNumber? = null
        var origin: String? = null
        var sid: String? = null
        var smsApplicationSid: String? = null
        var smsFallbackMethod: HttpMethod? = null
        var smsFallbackUrl: URI? = null
        var smsMethod: HttpMethod? = null
        var smsUrl: URI? = null
        var statusCallback: URI? = null
        var statusCallbackMethod: HttpMethod? = null
        var trunkSid: String? = null
        var uri: String? = null
        var voiceReceiveMode: IncomingPhoneNumber.VoiceReceiveMode? = null
        var voiceApplicationSid: String? = null
        var voiceCallerIdLookup: Boolean? = null
        var voiceFallbackMethod: HttpMethod? = null
        var voiceFallbackUrl: URI? = null
        var voiceMethod: HttpMethod? = null
        var voiceUrl: URI? = null
        var emergencyStatus: IncomingPhoneNumber.EmergencyStatus? = null
        var emergencyAddressSid: String? = null
        var emergencyAddressStatus: IncomingPhoneNumber.EmergencyAddressStatus? = null
        var bundleSid: String? = null
        var status: String? = null

        // All 32 bits start set, meaning "not seen"; each recognised key clears its own bit. A set
        // bit later tells the synthetic constructor to use that parameter's default value.
        // Thirty-four properties do not fit in one Int, so mask1 holds the last two.
        var mask0 = -1
        var mask1 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches the next name against options and returns its index, or -1 if the
            // name is not in the list.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are dropped: both the name and its whole value, including
                    // nested objects or arrays, are skipped so the loop stays aligned on the next
                    // name.
                    reader.skipName()
                    reader.skipValue()
                }
                // Each branch follows one pattern: read the value with the matching child adapter,
                // then clear the key's bit. For example, index 6 (dateCreated) clears 64, which is
                // 1 shl 6. If a key appears twice, the later value overwrites the earlier one and
                // the bit is simply cleared again.
                0 -> {
                    // An explicit JSON null still clears the bit, so the property receives null
                    // rather than its default. Only a key that is entirely absent leads to the
                    // default.
                    accountSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    addressSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    addressRequirements = nullableAddressRequirementAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    apiVersion = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    beta = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    capabilities = nullablePhoneNumberCapabilitiesAdapter.fromJson(reader)
                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    dateCreated = nullableZonedDateTimeAdapter.fromJson(reader)
                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    dateUpdated = nullableZonedDateTimeAdapter.fromJson(reader)
                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    friendlyName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    identitySid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    phoneNumber = nullablePhoneNumberAdapter.fromJson(reader)
                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    origin = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    sid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    smsApplicationSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    smsFallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    smsFallbackUrl = nullableURIAdapter.fromJson(reader)
                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    smsMethod = nullableHttpMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 65536.inv()
                }
                17 -> {
                    smsUrl = nullableURIAdapter.fromJson(reader)
                    mask0 = mask0 and 131072.inv()
                }
                18 -> {
                    statusCallback = nullableURIAdapter.fromJson(reader)
                    mask0 = mask0 and 262144.inv()
                }
                19 -> {
                    statusCallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 524288.inv()
                }
                20 -> {
                    trunkSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1048576.inv()
                }
                21 -> {
                    uri = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 2097152.inv()
                }
                22 -> {
                    voiceReceiveMode = nullableVoiceReceiveModeAdapter.fromJson(reader)
                    mask0 = mask0 and 4194304.inv()
                }
                23 -> {
                    voiceApplicationSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8388608.inv()
                }
                24 -> {
                    voiceCallerIdLookup = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 16777216.inv()
                }
                25 -> {
                    voiceFallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 33554432.inv()
                }
                26 -> {
                    voiceFallbackUrl = nullableURIAdapter.fromJson(reader)
                    mask0 = mask0 and 67108864.inv()
                }
                27 -> {
                    voiceMethod = nullableHttpMethodAdapter.fromJson(reader)
                    mask0 = mask0 and 134217728.inv()
                }
                28 -> {
                    voiceUrl = nullableURIAdapter.fromJson(reader)
                    mask0 = mask0 and 268435456.inv()
                }
                29 -> {
                    emergencyStatus = nullableEmergencyStatusAdapter.fromJson(reader)
                    mask0 = mask0 and 536870912.inv()
                }
                30 -> {
                    emergencyAddressSid = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1073741824.inv()
                }
                31 -> {
                    emergencyAddressStatus = nullableEmergencyAddressStatusAdapter.fromJson(reader)
                    // Bit 31 is the sign bit: 1 shl 31 is Int.MIN_VALUE, and its inverse is
                    // Int.MAX_VALUE. Masking with Int.MAX_VALUE therefore clears exactly that bit.
                    mask0 = mask0 and Int.MAX_VALUE
                }
                // Indices 32 and 33 restart at bit 0 of the second mask.
                32 -> {
                    bundleSid = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 1.inv()
                }
                33 -> {
                    status = nullableStringAdapter.fromJson(reader)
                    mask1 = mask1 and 2.inv()
                }
            }
        }
        // Fails if the reader is not at the end of the current object. This is also why unknown
        // values must be skipped and not left on the stream.
        reader.endObject()

        // This is true only when every key was seen. mask0 becomes 0 once all 32 bits are cleared,
        // and mask1 starts at -1 (…11111111); clearing bits 0 and 1 leaves …11111100, which is -4.
        // If, for example, only sid is missing, mask0 is 4096 (bit 12 still set), and the
        // reflective path is taken.
        if (mask0 == 0 && mask1 == -4) {
            // Every value came from the JSON, so no defaults are needed and the ordinary
            // constructor is called without reflection.
            return IncomingPhoneNumber(
                accountSid,
                addressSid,
                addressRequirements,
                apiVersion,
                beta,
                capabilities,
                dateCreated,
                dateUpdated,
                friendlyName,
                identitySid,
                phoneNumber,
                origin,
                sid,
                smsApplicationSid,
                smsFallbackMethod,
                smsFallbackUrl,
                smsMethod,
                smsUrl,
                statusCallback,
                statusCallbackMethod,
                trunkSid,
                uri,
                voiceReceiveMode,
                voiceApplicationSid,
                voiceCallerIdLookup,
                voiceFallbackMethod,
                voiceFallbackUrl,
                voiceMethod,
                voiceUrl,
                emergencyStatus,
                emergencyAddressSid,
                emergencyAddressStatus,
                bundleSid,
                status
            )
        }
        else {
            // Reading the volatile field once into a local avoids a second volatile read and keeps
            // the value stable for the rest of this call.
            val localConstructorRef = this.constructorRef
            // This looks up the constructor Kotlin emits for default arguments. Its parameters are
            // the 34 property types in declaration order, one Int mask per 32 parameters, and a
            // trailing DefaultConstructorMarker. Any change to the property list or its order in
            // IncomingPhoneNumber must be mirrored here, or the lookup throws
            // NoSuchMethodException.
            val constructorRef = localConstructorRef
                ?: IncomingPhoneNumber::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    IncomingPhoneNumber.AddressRequirement::class.java,
                    String::class.java,
                    java.lang.Boolean::class.java,
                    PhoneNumberCapabilities::class.java,
                    ZonedDateTime::class.java,
                    ZonedDateTime::class.java,
                    String::class.java,
                    String::class.java,
                    PhoneNumber::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    HttpMethod::class.java,
                    URI::class.java,
                    HttpMethod::class.java,
                    URI::class.java,
                    URI::class.java,
                    HttpMethod::class.java,
                    String::class.java,
                    String::class.java,
                    IncomingPhoneNumber.VoiceReceiveMode::class.java,
                    String::class.java,
                    java.lang.Boolean::class.java,
                    HttpMethod::class.java,
                    URI::class.java,
                    HttpMethod::class.java,
                    URI::class.java,
                    IncomingPhoneNumber.EmergencyStatus::class.java,
                    String::class.java,
                    IncomingPhoneNumber.EmergencyAddressStatus::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }

            // The masks are passed through unchanged, so each still-set bit makes the constructor
            // substitute that parameter's default for the null passed in its slot. The marker slot
            // receives null. Exceptions thrown by the constructor arrive wrapped in
            // InvocationTargetException, as with any reflective call.
            return constructorRef.newInstance(
                accountSid,
                addressSid,
                addressRequirements,
                apiVersion,
                beta,
                capabilities,
                dateCreated,
                dateUpdated,
                friendlyName,
                identitySid,
                phoneNumber,
                origin,
                sid,
                smsApplicationSid,
                smsFallbackMethod,
                smsFallbackUrl,
                smsMethod,
                smsUrl,
                statusCallback,
                statusCallbackMethod,
                trunkSid,
                uri,
                voiceReceiveMode,
                voiceApplicationSid,
                voiceCallerIdLookup,
                voiceFallbackMethod,
                voiceFallbackUrl,
                voiceMethod,
                voiceUrl,
                emergencyStatus,
                emergencyAddressSid,
                emergencyAddressStatus,
                bundleSid,
                status,
                mask0,
                mask1,
                null
            )
        }
    }

    /**
     * Writes all 34 properties in the same order as options, each through the same child adapter
     * used for reading, so output can be read back by fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: IncomingPhoneNumber?) {
        if (value_ == null) {
            // A null top-level value is rejected instead of written. Callers that need to emit
            // null wrap this adapter with nullSafe(), which handles null before this method is
            // reached.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()

        // Names are always written. For a null property the child adapter writes a JSON null, and
        // Moshi's JsonWriter drops that name/value pair unless serializeNulls is enabled on the
        // writer.
        writer.name("accountSid")
        nullableStringAdapter.toJson(writer, value_.accountSid)
        writer.name("addressSid")
        nullableStringAdapter.toJson(writer, value_.addressSid)
        writer.name("addressRequirements")
        nullableAddressRequirementAdapter.toJson(writer, value_.addressRequirements)
        writer.name("apiVersion")
        nullableStringAdapter.toJson(writer, value_.apiVersion)
        writer.name("beta")
        nullableBooleanAdapter.toJson(writer, value_.beta)
        writer.name("capabilities")
        nullablePhoneNumberCapabilitiesAdapter.toJson(writer, value_.capabilities)
        writer.name("dateCreated")
        nullableZonedDateTimeAdapter.toJson(writer, value_.dateCreated)
        writer.name("dateUpdated")
        nullableZonedDateTimeAdapter.toJson(writer, value_.dateUpdated)
        writer.name("friendlyName")
        nullableStringAdapter.toJson(writer, value_.friendlyName)
        writer.name("identitySid")
        nullableStringAdapter.toJson(writer, value_.identitySid)
        writer.name("phoneNumber")
        nullablePhoneNumberAdapter.toJson(writer, value_.phoneNumber)
        writer.name("origin")
        nullableStringAdapter.toJson(writer, value_.origin)
        writer.name("sid")
        nullableStringAdapter.toJson(writer, value_.sid)
        writer.name("smsApplicationSid")
        nullableStringAdapter.toJson(writer, value_.smsApplicationSid)
        writer.name("smsFallbackMethod")
        nullableHttpMethodAdapter.toJson(writer, value_.smsFallbackMethod)
        writer.name("smsFallbackUrl")
        nullableURIAdapter.toJson(writer, value_.smsFallbackUrl)
        writer.name("smsMethod")
        nullableHttpMethodAdapter.toJson(writer, value_.smsMethod)
        writer.name("smsUrl")
        nullableURIAdapter.toJson(writer, value_.smsUrl)
        writer.name("statusCallback")
        nullableURIAdapter.toJson(writer, value_.statusCallback)
        writer.name("statusCallbackMethod")
        nullableHttpMethodAdapter.toJson(writer, value_.statusCallbackMethod)
        writer.name("trunkSid")
        nullableStringAdapter.toJson(writer, value_.trunkSid)
        writer.name("uri")
        nullableStringAdapter.toJson(writer, value_.uri)
        writer.name("voiceReceiveMode")
        nullableVoiceReceiveModeAdapter.toJson(writer, value_.voiceReceiveMode)
        writer.name("voiceApplicationSid")
        nullableStringAdapter.toJson(writer, value_.voiceApplicationSid)
        writer.name("voiceCallerIdLookup")
        nullableBooleanAdapter.toJson(writer, value_.voiceCallerIdLookup)
        writer.name("voiceFallbackMethod")
        nullableHttpMethodAdapter.toJson(writer, value_.voiceFallbackMethod)
        writer.name("voiceFallbackUrl")
        nullableURIAdapter.toJson(writer, value_.voiceFallbackUrl)
        writer.name("voiceMethod")
        nullableHttpMethodAdapter.toJson(writer, value_.voiceMethod)
        writer.name("voiceUrl")
        nullableURIAdapter.toJson(writer, value_.voiceUrl)
        writer.name("emergencyStatus")
        nullableEmergencyStatusAdapter.toJson(writer, value_.emergencyStatus)
        writer.name("emergencyAddressSid")
        nullableStringAdapter.toJson(writer, value_.emergencyAddressSid)
        writer.name("emergencyAddressStatus")
        nullableEmergencyAddressStatusAdapter.toJson(writer, value_.emergencyAddressStatus)
        writer.name("bundleSid")
        nullableStringAdapter.toJson(writer, value_.bundleSid)
        writer.name("status")
        nullableStringAdapter.toJson(writer, value_.status)

        // Closes the object opened at beginObject; without it the writer is left in an incomplete
        // state.
        writer.endObject()
    }
}
