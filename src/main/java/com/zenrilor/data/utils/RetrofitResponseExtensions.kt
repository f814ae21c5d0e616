/*
 * Turns a Retrofit response into its body or a thrown exception. handleErrorOrReturn accepts
 * success bodies by their type; otherwise it decodes the error body with parseErrorResponse and
 * maps the status code to an exception. Codes it does not list fall to handleOtherErrors, which
 * returns null only for redirects and 1xx responses. MAYBEOK_FUNCTIONS matters only for status
 * 500.
 */
package com.zenrilor.data.utils

import com.zenrilor.api.models.GenericResponse
import com.zenrilor.api.models.completion.CompletionResult
import com.zenrilor.data.models.OpenAIErrorResponse
import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.squareup.moshi.Moshi

/**
 * Covers every 1xx code, 100 through 199 inclusive.
 */
fun okhttp3.Response.isInformational() = code in 100..199

private fun <T> retrofit2.Response<T>.parseErrorResponse(): OpenAIErrorResponse? {
    return try {
        // string() consumes the body, so it can be read only once.
        val errorBody = errorBody()?.string()

        errorBody?.let {
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(OpenAIErrorResponse::class.java)
            jsonAdapter.fromJson(it)
        }
    } catch (e: Exception) {

        // Only a failed read or parse turns a 401 into SessionExpiredException; a 401 with no
        // error body returns null here.
        if (this.code() == 401) {
            throw SessionExpiredException()
        }
        null
    }
}
fun <T> retrofit2.Response<T>.handleErrorOrReturn(functionType: String? = null): T? {
    if (isSuccessful) {
        // A null body, as on a 204, falls to else and throws GenericException.
        return when (val body = body()) {
            is GenericResponse -> {
                // Any other state throws a plain Exception with the body's message, not a
                // MeiExceptions type.
                if (body.state.equals("Success")) body
                else throw Exception(body.message)
            }
            is CompletionResult -> body // Successo esplicito
            else -> {
                throw GenericException()
            }
        }
    }

    // Errori HTTP non-2xx
    val errorResponse = parseErrorResponse()

    return when (this.code()) {

        400, 403, 404, 422 -> {
            throw HandledException(errorResponse?.error?.message)
        }
        401 -> {
            throw GenericException()
        }
        // Order matters: a server error code wins, then MAYBEOK_FUNCTIONS. A 500 without a code
        // throws OverrideException for "PAYPAL" and GenericException when functionType is null.
        500 -> {
            // Prova prima a prendere il code dalla risposta
            if (errorResponse?.error?.code != null) {
                throw HandledException(errorResponse.error.code)
            }

            // Se non c'è un codice specifico, controlla la lista MAYBEOK_FUNCTIONS
            if (functionType != null && functionType in MAYBEOK_FUNCTIONS) {
                throw OverrideException()
            }

            // Altrimenti errore generico
            throw GenericException()

        }
        else -> {
            // For example, 302 returns null and 503 throws GenericException.
            this.handleOtherErrors()
        }
    }
}

// Redirect e risposte informative restituiscono null, il resto lancia un errore generico
private fun <T> retrofit2.Response<T>.handleOtherErrors(): T? {
    return when {
        this.raw().isRedirect -> {
            null
        }
        this.raw().isInformational() -> {
            null
        }
        else -> {
            // Lancia un'eccezione generica
            throw GenericException()
        }
    }
}

private val MAYBEOK_FUNCTIONS = listOf(
    "BOLLETTINOBANCARIO",
    "BOLLETTINOPOSTALE",
    "PAGACI",
    "BONIFICOFISCALE",
    "BONIFICOESTERO",
    "BONIFICOGIRO",
    "BONIFICOSEPA",
    "BONIFICODEPOSITO",
    "BONIFICORIPETITIVO",

    "EBILLING",
    "F24ACCISE",
    "F24IDENTIFICATIVI",
    "F24SEMPLIFICATO",
    "F24STANDARD",
    "P2PPAGAMENTOJIFFY",
    "PAGMAV",
    "PAGRAV",
    "PAYPAL",
    "CARTARICARICABILEDISPO",
    "RICARICACELLULARE"

)
