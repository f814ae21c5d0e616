/*
 * Converts Time to and from a JSON object with the integer keys hour, minute, second and nano, all
 * read and written through one nullable Int adapter. fromJson tracks which keys appeared in a
 * bitmask. With all four present it calls the plain constructor; otherwise it uses a reflectively
 * found constructor that applies defaults, cached after its first use.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TimeJsonAdapter(moshi: Moshi) : JsonAdapter<Time>() {

	private val options: JsonReader.Options = JsonReader.Options.of("hour", "minute", "second", "nano")

	private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
			emptySet(), "hour")

	@Volatile
	private var constructorRef: Constructor<Time>? = null

	override fun toString(): String {
		return (StringBuilder(26)
				.append("GeneratedJsonAdapter(").append("Time").append(')')
				.toString())
	}

	override fun fromJson(reader: JsonReader): Time {
		var hour: Int? = null
		var minute: Int? = null
		var second: Int? = null
		var nano: Int? = null
		// Bit 1 is hour, 2 minute, 4 second and 8 nano; a bit still set at the end marks a
		// defaulted parameter, and an explicit null still clears its bit.
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					hour = nullableIntAdapter.fromJson(reader)
					mask0 = mask0 and (1).inv()
				}
				1 -> {
					minute = nullableIntAdapter.fromJson(reader)
					mask0 = mask0 and (2).inv()
				}
				2 -> {
					second = nullableIntAdapter.fromJson(reader)
					mask0 = mask0 and (4).inv()
				}
				3 -> {
					nano = nullableIntAdapter.fromJson(reader)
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
		// -16 equals -1 with bits 1, 2, 4 and 8 cleared. For example, {"hour":9} leaves -2, so the
		// reflective path fills minute, second and nano with their defaults.
		if (mask0 == -16) {
			return Time(
					hour,
					minute,
					second,
					nano
			)
		}
		// This parameter list must match Time's four Integer parameters followed by the mask and
		// the marker, or getDeclaredConstructor throws NoSuchMethodException.
		val localConstructor = this.constructorRef ?:
				Time::class.java.getDeclaredConstructor(
						Integer::class.java,
						Integer::class.java,
						Integer::class.java,
						Integer::class.java,
						Integer.TYPE,
						Util.DEFAULT_CONSTRUCTOR_MARKER).also {
					this.constructorRef = it
				}
		return localConstructor.newInstance(
				hour,
				minute,
				second,
				nano,
				mask0,
				null
		)
	}

	override fun toJson(writer: JsonWriter, value_: Time?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("hour")
		nullableIntAdapter.toJson(writer, value_.hour)
		writer.name("minute")
		nullableIntAdapter.toJson(writer, value_.minute)
		writer.name("second")
		nullableIntAdapter.toJson(writer, value_.second)
		writer.name("nano")
		nullableIntAdapter.toJson(writer, value_.nano)
		writer.endObject()
	}
}
