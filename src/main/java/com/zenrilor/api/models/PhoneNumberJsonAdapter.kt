/*
 * Converts PhoneNumber to and from a JSON object with one required string key, rawNumber, and
 * skips any other keys. fromJson fails when the key is missing or explicitly null, and toJson
 * rejects a null PhoneNumber instead of writing JSON null.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PhoneNumberJsonAdapter(moshi: Moshi) : JsonAdapter<PhoneNumber>() {

	private val options: JsonReader.Options = JsonReader.Options.of("rawNumber")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
			emptySet(), "rawNumber")

	override fun toString(): String {
		return (StringBuilder(33)
				.append("GeneratedJsonAdapter(").append("PhoneNumber").append(')')
				.toString())
	}

	override fun fromJson(reader: JsonReader): PhoneNumber {
		var rawnumber: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				// An explicit JSON null throws here; a repeated key simply overwrites the earlier
				// value.
				0 -> rawnumber = stringAdapter.fromJson(reader) ?:
						throw Util.unexpectedNull("rawNumber", "rawNumber", reader)
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// rawnumber is still null here only when the key never appeared, which raises a
		// missing-property error.
		return PhoneNumber(
				rawnumber ?: throw Util.missingProperty("rawNumber", "rawNumber", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: PhoneNumber?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("rawNumber")
		stringAdapter.toJson(writer, value_.rawNumber)
		writer.endObject()
	}
}
