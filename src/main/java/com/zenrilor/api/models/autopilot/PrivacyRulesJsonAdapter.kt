/*
 * Converts PrivacyRules to and from JSON objects keyed by the names in its Json annotations.
 * fromJson reads each known key through a boolean or string delegate and tracks the seen keys in a
 * bit mask. When all seven keys arrive, it calls the primary constructor; otherwise it calls the
 * reflective default-argument constructor with the mask, so absent fields take their declared null
 * defaults. toJson writes the seven keys in a fixed order.
 */
package com.zenrilor.api.models.autopilot

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PrivacyRulesJsonAdapter(moshi: Moshi) : JsonAdapter<PrivacyRules>() {
  /**
   * Each name's index here is both the value selectName returns and that field's bit position in
   * the mask.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("personal_dates", "addresses",
      "financial", "third_party", "phone_numbers", "opinions", "calendar")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "personalDates")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "calendar")

  /**
   * Filled on the first read that misses a key, then reused, so the reflective lookup normally
   * happens once.
   */
  @Volatile
  private var constructorRef: Constructor<PrivacyRules>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "PrivacyRules" + ")"

  override fun fromJson(reader: JsonReader): PrivacyRules {
    var personalDates: Boolean? = null
    var addresses: Boolean? = null
    var financial: Boolean? = null
    var thirdParty: Boolean? = null
    var phoneNumbers: Boolean? = null
    var opinions: Boolean? = null
    var calendar: String? = null
    // Starts with every bit set; seeing key n clears bit n, so any of the low seven bits left set
    // marks a field absent from the JSON.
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
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The seven field bits form 0x7F, and its complement 0xffffff80 means all keys were read.
    // Example: {"financial":false,"calendar":"x"} gives -1 & ~0x4 & ~0x40 = 0xffffffbb, so the
    // else branch runs and the five unread flags fall back to null.
    if (mask0 == 0xffffff80.toInt()) {
      return PrivacyRules(
          personalDates = personalDates,
          addresses = addresses,
          financial = financial,
          thirdParty = thirdParty,
          phoneNumbers = phoneNumbers,
          opinions = opinions,
          calendar = calendar
      )
    } else {
      // The signature is the seven field types followed by the Int mask and the marker class,
      // which matches the synthetic constructor Kotlin generates for default arguments.
      val localConstructorRef =
          this.constructorRef
              ?: PrivacyRules::class.java.getDeclaredConstructor(Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, Boolean::class.javaObjectType,
              Boolean::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructorRef.newInstance(
          personalDates,
          addresses,
          financial,
          thirdParty,
          phoneNumbers,
          opinions,
          calendar,
          mask0,
          null
      )
    }
  }

  /**
   * Throws on a null value instead of writing JSON null, then writes each field through the
   * delegate that matches its type.
   */
  override fun toJson(writer: JsonWriter, value_: PrivacyRules?) {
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

    writer.endObject()
  }
}
