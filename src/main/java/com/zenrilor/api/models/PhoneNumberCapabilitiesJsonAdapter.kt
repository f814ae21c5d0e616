/*
 * Converts PhoneNumberCapabilities to and from a JSON object with the keys mms, sms, voice and
 * fax, each handled by one shared nullable Boolean adapter; unknown keys are skipped. fromJson
 * records which keys it saw in a bitmask. It calls the plain constructor when all four keys
 * appear, and otherwise uses a cached reflective constructor that applies the Kotlin parameter
 * defaults.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PhoneNumberCapabilitiesJsonAdapter(moshi: Moshi) : JsonAdapter<PhoneNumberCapabilities>() {

	/**
	 * The index order here sets both the when branches and the mask bits: mms 1, sms 2, voice 4,
	 * fax 8.
	 */
	private val options: JsonReader.Options = JsonReader.Options.of("mms", "sms", "voice", "fax")

	private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
			emptySet(), "mms")

	@Volatile
	private var constructorRef: Constructor<PhoneNumberCapabilities>? = null

	override fun toString(): String {
		return (StringBuilder(45)
				.append("GeneratedJsonAdapter(").append("PhoneNumberCapabilities").append(')')
				.toString())
	}

	override fun fromJson(reader: JsonReader): PhoneNumberCapabilities {
		var mms: Boolean? = null
		var sms: Boolean? = null
		var voice: Boolean? = null
		var fax: Boolean? = null
		// Each key that is seen clears its bit, so any bits still set mark parameters left to
		// their defaults; if only "sms" is present, the mask ends as -3.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					mms = nullableBooleanAdapter.fromJson(reader)
					mask0 = mask0 and (1).inv()
				}
				1 -> {
					sms = nullableBooleanAdapter.fromJson(reader)
					mask0 = mask0 and (2).inv()
				}
				2 -> {
					voice = nullableBooleanAdapter.fromJson(reader)
					mask0 = mask0 and (4).inv()
				}
				3 -> {
					fax = nullableBooleanAdapter.fromJson(reader)
					mask0 = mask0 and (8).inv()
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// -16 is -1 with all four low bits cleared.
		if (mask0 == -16) {
			return PhoneNumberCapabilities(
					mms,
					sms,
					voice,
					fax
			)
		}
		// Looked up once and then cached; the trailing Int and marker parameters receive mask0 and
		// null.
		val localConstructor = this.constructorRef ?:
				PhoneNumberCapabilities::class.java.getDeclaredConstructor(
						Boolean::class.javaObjectType,
						Boolean::class.javaObjectType,
						Boolean::class.javaObjectType,
						Boolean::class.javaObjectType,
						Integer.TYPE,
						Util.DEFAULT_CONSTRUCTOR_MARKER).also {
					this.constructorRef = it
				}
		return localConstructor.newInstance(
				mms,
				sms,
				voice,
				fax,
				mask0,
				null
		)
	}

	override fun toJson(writer: JsonWriter, value_: PhoneNumberCapabilities?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		// All four names are written, but a null value drops its name unless the writer serializes
		// nulls.
		writer.name("mms")
		nullableBooleanAdapter.toJson(writer, value_.mms)
		writer.name("sms")
		nullableBooleanAdapter.toJson(writer, value_.sms)
		writer.name("voice")
		nullableBooleanAdapter.toJson(writer, value_.voice)
		writer.name("fax")
		nullableBooleanAdapter.toJson(writer, value_.fax)
		writer.endObject()
	}
}
