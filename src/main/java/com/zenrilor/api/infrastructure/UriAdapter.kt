/*
 * Moshi adapter that streams URI as a plain JSON string; reading goes through URI.create, which
 * throws IllegalArgumentException on syntax errors.
 */
package com.zenrilor.api.infrastructure

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.net.URI

class UriAdapter {
    @ToJson
    fun toJson(writer: JsonWriter, value: URI) {
        writer.value(value.toString())
    }

    @FromJson
    fun fromJson(reader: JsonReader): URI = URI.create(reader.nextString())
}
