/*
 * Lists HTTP methods, each carrying its wire name, which toString returns; four constants also
 * declare Moshi JSON names.
 */
package com.zenrilor.api.models

import com.squareup.moshi.Json

enum class HttpMethod(val method: String) {
    @Json(name = "GET")
    GET("GET"),

    @Json(name = "POST")
    POST("POST"),

    @Json(name = "PUT")
    PUT("PUT"),

    @Json(name = "DELETE")
    DELETE("DELETE"),

    HEAD("HEAD"),

    OPTIONS("OPTIONS");

    override fun toString(): String {
        return method
    }
}
