package com.briverel.bountyboard.data

import com.briverel.bountyboard.data.net.ApiErrorEnvelope
import com.briverel.bountyboard.data.net.ApiService
import com.google.gson.Gson
import retrofit2.Response

/**
 * Repository wraps the Retrofit [ApiService] and converts any non-2xx response into
 * a typed [ApiException] carrying the server's machine error code. Successful bodies
 * are returned as-is.
 *
 * Error bodies are expected in the `{ error: { code, message } }` shape.
 */
class Repository(val api: ApiService, private val gson: Gson) {

    /** Run a call expecting 2xx with a body; throws [ApiException] otherwise. */
    suspend fun <T> call(block: suspend ApiService.(ApiService) -> Response<T>): T {
        // The block gets api as both its receiver and its parameter, so callers may write
        // call { someEndpoint() }, call { it.someEndpoint() } or call { api -> api.someEndpoint() }.
        val resp = block(api, api)
        if (!resp.isSuccessful) throw toError(resp)
        // A null body is returned as Unit.
        @Suppress("UNCHECKED_CAST")
        return resp.body() ?: (Unit as T)
    }

    /** Run a call that returns 204 / no meaningful body. */
    suspend fun action(block: suspend ApiService.(ApiService) -> Response<Unit>) {
        val resp = block(api, api)
        if (!resp.isSuccessful) throw toError(resp)
    }

    private fun toError(resp: Response<*>): ApiException {
        // A failure while reading the error body counts as no body, and the status-based message
        // is used instead.
        val raw = try { resp.errorBody()?.string() } catch (_: Exception) { null }
        if (!raw.isNullOrBlank()) {
            try {
                val env = gson.fromJson(raw, ApiErrorEnvelope::class.java)
                // JSON without an `error` object parses to null here and falls through to the
                // status-based exception.
                env?.error?.let {
                    // Empty fields get defaults: an empty code becomes "error", and an empty
                    // message on a 409 becomes the reload hint.
                    return ApiException(it.code.ifEmpty { "error" }, it.message.ifEmpty { friendly(resp.code()) })
                }
            } catch (_: Exception) { /* fall through to status-based message */ }
        }
        // A 503 with no parsable body yields code "http_503" with the generic server-problem
        // message.
        return ApiException("http_${resp.code()}", friendly(resp.code()))
    }

    /** Map common statuses to readable messages. */
    private fun friendly(code: Int): String = when (code) {
        401 -> "Your session expired. Please sign in again."
        403 -> "You don't have permission to do that."
        404 -> "Not found."
        409 -> "This changed since you loaded it — reload and try again."
        429 -> "Too many attempts. Please wait a moment."
        in 500..599 -> "The server had a problem. Try again shortly."
        else -> "Request failed ($code)."
    }
}
