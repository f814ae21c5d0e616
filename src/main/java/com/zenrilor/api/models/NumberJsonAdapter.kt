/*
 * Converts Number to and from a JSON object by matching keys against a fixed list rather than
 * reflecting over fields. fromJson reads keys through an options table and records in a bitmask
 * which properties were seen. It then builds the object with the plain constructor, or, when some
 * keys were missing, through a reflectively found constructor that fills in defaults; that
 * constructor is cached for later calls. toJson writes every property back under the same names
 * and in the same order. Three delegate adapters, for strings, booleans and capabilities, are
 * resolved once from the Moshi instance passed in.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST")
class NumberJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Number>() {
  /**
   * The order here sets the indices that selectName returns, and fromJson uses each index both as
   * its when branch and as its mask bit. Adding or reordering a key means changing all three
   * together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("friendlyName","phoneNumber",
      "lata","locality","rateCenter","latitude","longitude","region","postalCode","isoCountry",
      "addressRequirements","beta","capabilities")

  /**
   * One String adapter serves all eleven string properties; the name argument only labels the
   * property.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "friendlyName")

  /**
   * javaObjectType requests the boxed Boolean, so a JSON null is returned as null instead of
   * failing.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "beta")

  private val nullablePhoneNumberCapabilitiesAdapter: JsonAdapter<PhoneNumberCapabilities?> =
      moshi.adapter(PhoneNumberCapabilities::class.java, emptySet(), "capabilities")

  /**
   * Filled on first use by the defaults path in fromJson. Volatile makes a stored value visible to
   * other threads; two threads racing on first use each look it up and store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<Number>? = null

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Number").append(')') }

  /**
   * Expects the reader to be positioned at a JSON object. Each matched key clears its bit in
   * mask0, so a key given as an explicit null still counts as present.
   */
  override fun fromJson(reader: JsonReader): Number? {
    var friendlyName: String? = null
    var phoneNumber: String? = null
    var lata: String? = null
    var locality: String? = null
    var rateCenter: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var region: String? = null
    var postalCode: String? = null
    var isoCountry: String? = null
    var addressRequirements: String? = null
    var beta: Boolean? = null
    var capabilities: PhoneNumberCapabilities? = null
    // Bits 0 to 12 stand for the thirteen properties in options order; a bit still set means that
    // key was not seen.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          friendlyName = nullableStringAdapter.fromJson(reader)
          // Example: clearing bit 0 turns -1 (0xffffffff) into 0xfffffffe.
          mask0 = mask0 and (1L shl 0).inv().toInt()
        }
        1 -> {
          phoneNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 1).inv().toInt()
        }
        2 -> {
          lata = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 2).inv().toInt()
        }
        3 -> {
          locality = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 3).inv().toInt()
        }
        4 -> {
          rateCenter = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 4).inv().toInt()
        }
        5 -> {
          latitude = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 5).inv().toInt()
        }
        6 -> {
          longitude = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 6).inv().toInt()
        }
        7 -> {
          region = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 7).inv().toInt()
        }
        8 -> {
          postalCode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 8).inv().toInt()
        }
        9 -> {
          isoCountry = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 9).inv().toInt()
        }
        10 -> {
          addressRequirements = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 10).inv().toInt()
        }
        11 -> {
          beta = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 11).inv().toInt()
        }
        12 -> {
          capabilities = nullablePhoneNumberCapabilitiesAdapter.fromJson(reader)
          mask0 = mask0 and (1L shl 12).inv().toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All 13 properties present: use the primary constructor directly.
    return if (mask0 == 0xffffe000.toInt()) {
      // 0xffffe000 is all ones with bits 0 to 12 cleared, so equality means every key appeared and
      // no defaults are needed.
      Number(
          friendlyName = friendlyName,
          phoneNumber = phoneNumber,
          lata = lata,
          locality = locality,
          rateCenter = rateCenter,
          latitude = latitude,
          longitude = longitude,
          region = region,
          postalCode = postalCode,
          isoCountry = isoCountry,
          addressRequirements = addressRequirements,
          beta = beta,
          capabilities = capabilities
      )
    }
    else {
      // Example: if only phoneNumber arrived, mask0 is 0xfffffffd and this branch runs. The
      // looked-up constructor takes the thirteen values plus the mask and a marker, and Kotlin
      // fills each parameter whose bit is still set with its default, which is null here.
      val localConstructor: Constructor<Number> = this.constructorRef ?:
          Number::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Boolean::class.javaObjectType,
          PhoneNumberCapabilities::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Stored so that later calls skip the reflective lookup.
        this.constructorRef = it
      }

      // Argument order must match the parameter types listed in the lookup above; the trailing
      // null fills the marker slot.
      localConstructor.newInstance(
          friendlyName,
          phoneNumber,
          lata,
          locality,
          rateCenter,
          latitude,
          longitude,
          region,
          postalCode,
          isoCountry,
          addressRequirements,
          beta,
          capabilities,
          mask0,
          null
      )
    }
  }

  /**
   * Emits the thirteen names in options order, each value going through the adapter that reads it;
   * how null values appear is left to the writer.
   */
  override fun toJson(writer: JsonWriter, value_: Number?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("friendlyName")
    nullableStringAdapter.toJson(writer, value_.friendlyName)
    writer.name("phoneNumber")
    nullableStringAdapter.toJson(writer, value_.phoneNumber)
    writer.name("lata")
    nullableStringAdapter.toJson(writer, value_.lata)
    writer.name("locality")
    nullableStringAdapter.toJson(writer, value_.locality)
    writer.name("rateCenter")
    nullableStringAdapter.toJson(writer, value_.rateCenter)
    writer.name("latitude")
    nullableStringAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    nullableStringAdapter.toJson(writer, value_.longitude)
    writer.name("region")
    nullableStringAdapter.toJson(writer, value_.region)
    writer.name("postalCode")
    nullableStringAdapter.toJson(writer, value_.postalCode)
    writer.name("isoCountry")
    nullableStringAdapter.toJson(writer, value_.isoCountry)
    writer.name("addressRequirements")
    nullableStringAdapter.toJson(writer, value_.addressRequirements)
    writer.name("beta")
    nullableBooleanAdapter.toJson(writer, value_.beta)
    writer.name("capabilities")
    nullablePhoneNumberCapabilitiesAdapter.toJson(writer, value_.capabilities)
    writer.endObject()
  }
}
