/*
 * Resolves service hosts and the completion API key from JVM system properties on every read, so a
 * property set while the app runs affects the next lookup; url moves fixed service URLs onto the
 * configured host.
 */
package com.zenrilor.data

/**
 * Where the app's own API and the OpenAI-style completion API live. The hosts come from one
 * setting: the system property [BASE_URL_PROPERTY] (the stand-in server of the build sets it to
 * itself when it starts); without it the Mei services' own host is used.
 */
sealed class Configuration {

    /** The app's API: second numbers, autopilot and draft endpoints. Ends with a slash. */
    abstract val baseUrl: String

    /** The OpenAI-style completion API. Ends with a slash. */
    abstract val openaiBaseUrl: String

    /** Bearer key for the completion API; empty when none is set. */
    abstract val openaiApiKey: String

    object Release : Configuration() {
        override val baseUrl: String
            get() = System.getProperty(BASE_URL_PROPERTY) ?: MEI_HOST

        /**
         * Builds on baseUrl and relies on its trailing slash: a base ending in "/api/" gives one
         * ending in "/api/v1/".
         */
        override val openaiBaseUrl: String
            get() = baseUrl + "v1/"

        override val openaiApiKey: String
            get() = System.getProperty(OPENAI_KEY_PROPERTY) ?: ""
    }

    companion object {
        const val BASE_URL_PROPERTY = "mei.api.base.url"
        const val OPENAI_KEY_PROPERTY = "mei.openai.api.key"
        private const val MEI_HOST = "https://botsettings.example/"

        /**
         * A Mei service URL named in code, moved onto the configured host when the setting is
         * given (path kept), else returned as it is.
         */
        @JvmStatic
        fun url(named: String): String {
            val base = System.getProperty(BASE_URL_PROPERTY) ?: return named
            // The path is everything after the first slash that follows the scheme, query
            // included, and it is empty when there is no such slash; trailing slashes of the base
            // are trimmed, so exactly one slash joins the two parts.
            val path = named.substringAfter("://").substringAfter('/', "")
            return base.trimEnd('/') + "/" + path
        }
    }
}
