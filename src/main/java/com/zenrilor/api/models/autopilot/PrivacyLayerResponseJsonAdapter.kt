/*
 * Converts PrivacyLayerResponse objects to and from JSON objects with snake_case keys, covering
 * ten nullable fields: six boolean flags, a calendar string, a use_global flag and two nested
 * PrivacyRules objects. Reading walks the object once and routes each recognized key to a delegate
 * adapter for its type. A bit mask records which keys appeared, and that mask decides whether the
 * plain constructor or the Kotlin default-argument constructor builds the result. Writing emits
 * every field in a fixed order through the same delegates.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PrivacyLayerResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<PrivacyLayerResponse>() {
  /**
   * The position of each name in this list is the index selectName returns, so fromJson's when
   * branches and each field's mask bit (bit n for index n) depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("personal_dates", "addresses",
      "financial", "third_party", "phone_numbers", "opinions", "calendar", "use_global", "rules",
      "global")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "personalDates")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "calendar")

  private val nullablePrivacyRulesAdapter: JsonAdapter<PrivacyRules?> =
      moshi.adapter(PrivacyRules::class.java, emptySet(), "rules")

  /**
   * Reflective default-argument constructor, looked up on the first read that misses a key and
   * reused afterwards; Volatile makes a stored reference visible to other threads, though two
   * threads may each perform the lookup once.
   */
  @Volatile
  private var constructorRef: Constructor<PrivacyLayerResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "PrivacyLayerResponse" + ")"

  override fun fromJson(reader: JsonReader): PrivacyLayerResponse {
    var personalDates: Boolean? = null
    var addresses: Boolean? = null
    var financial: Boolean? = null
    var thirdParty: Boolean? = null
    var phoneNumbers: Boolean? = null
    var opinions: Boolean? = null
    var calendar: String? = null
    var useGlobal: Boolean? = null
    var rules: PrivacyRules? = null
    var global: PrivacyRules? = null
    // All 32 bits start set, and each key read clears its own bit, so a bit still set afterwards
    // marks a field absent from the JSON. A key present with JSON null still clears its bit and
    // passes null explicitly, and a repeated key overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          personalDates = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          addresses = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          financial = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          thirdParty = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          phoneNumbers = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          opinions = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          calendar = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          useGlobal = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          rules = nullablePrivacyRulesAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          global = nullablePrivacyRulesAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discards the value after the skipped name, including any nested object or array, so
          // reading continues at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The ten field bits together form 0x3FF, and its complement 0xfffffc00 means every key was
    // seen, so the primary constructor can receive all values directly.
    if (mask0 == 0xfffffc00.toInt()) {
      return PrivacyLayerResponse(
          personalDates = personalDates,
          addresses = addresses,
          financial = financial,
          thirdParty = thirdParty,
          phoneNumbers = phoneNumbers,
          opinions = opinions,
          calendar = calendar,
          useGlobal = useGlobal,
          rules = rules,
          global = global
      )
    } else {
      // Example: {"use_global":true,"rules":{}} clears only 0x80 and 0x100, leaving 0xfffffe7f.
      // Its eight still-set bits tell the synthetic constructor, whose trailing Int takes the mask
      // and whose last parameter takes the marker type, to apply the class's own defaults for
      // those fields.
      val localConstructorRef =
          this.constructorRef
              ?: PrivacyLayerResponse::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, String::class.java, Boolean::class.javaObjectType,
              PrivacyRules::class.java, PrivacyRules::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments must follow the parameter order of the looked-up signature. Absent fields are
      // passed as null and then replaced by defaults wherever their mask bit is set, and the
      // trailing null fills the marker parameter.
      return localConstructorRef.newInstance(
          personalDates,
          addresses,
          financial,
          thirdParty,
          phoneNumbers,
          opinions,
          calendar,
          useGlobal,
          rules,
          global,
          mask0,
          null
      )
    }
  }

  /**
   * Writes all ten keys in the same order as options, each through the delegate that reads it.
   * Whether null-valued keys appear in the output depends on the writer's null-serialization
   * setting.
   */
  override fun toJson(writer: JsonWriter, value_: PrivacyLayerResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("personal_dates")
    nullableBooleanAdapter.toJson(writer, value_.personalDates)

    writer.name("addresses")
    nullableBooleanAdapter.toJson(writer, value_.addresses)

    writer.name("financial")
    nullableBooleanAdapter.toJson(writer, value_.financial)

    writer.name("third_party")
    nullableBooleanAdapter.toJson(writer, value_.thirdParty)

    writer.name("phone_numbers")
    nullableBooleanAdapter.toJson(writer, value_.phoneNumbers)

    writer.name("opinions")
    nullableBooleanAdapter.toJson(writer, value_.opinions)

    writer.name("calendar")
    nullableStringAdapter.toJson(writer, value_.calendar)

    writer.name("use_global")
    nullableBooleanAdapter.toJson(writer, value_.useGlobal)

    writer.name("rules")
    nullablePrivacyRulesAdapter.toJson(writer, value_.rules)

    writer.name("global")
    nullablePrivacyRulesAdapter.toJson(writer, value_.global)

    writer.endObject()
  }
}
