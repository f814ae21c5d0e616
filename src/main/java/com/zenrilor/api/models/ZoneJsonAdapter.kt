/*
 * Converts Zone to and from a JSON object with one nullable integer key, totalSeconds, and ignores
 * any other keys. fromJson clears one mask bit when it sees the key. If the key was seen, the
 * plain constructor is used; otherwise a cached reflective constructor applies the parameter
 * default.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ZoneJsonAdapter(moshi: Moshi) : JsonAdapter<Zone>() {

	private val options: JsonReader.Options = JsonReader.Options.of("totalSeconds")

	private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
			emptySet(), "totalSeconds")

	@Volatile
	private var constructorRef: Constructor<Zone>? = null

	override fun toString(): String {
		return (StringBuilder(26)
				.append("GeneratedJsonAdapter(").append("Zone").append(')')
				.toString())
	}

	override fun fromJson(reader: JsonReader): Zone {
		var totalSeconds: Int? = null
		var mask0 = -1
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					totalSeconds = nullableIntAdapter.fromJson(reader)
					mask0 = mask0 and (1).inv()
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// -2 is -1 with bit 1 cleared, so the key was present even if its value was null; an empty
		// object {} keeps -1 and takes the reflective path.
		if (mask0 == -2) {
			return Zone(
					totalSeconds
			)
		}
		// Looked up only for the first object that lacks totalSeconds, then reused from the
		// volatile field.
		val localConstructor = this.constructorRef ?:
				Zone::class.java.getDeclaredConstructor(
						Integer::class.java,
						Integer.TYPE,
						Util.DEFAULT_CONSTRUCTOR_MARKER).also {
					this.constructorRef = it
				}
		return localConstructor.newInstance(
				totalSeconds,
				mask0,
				null
		)
	}

	override fun toJson(writer: JsonWriter, value_: Zone?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("totalSeconds")
		nullableIntAdapter.toJson(writer, value_.totalSeconds)
		writer.endObject()
	}
}
