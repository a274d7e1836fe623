package com.briverel.bountyboard.data.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Points every request at the current server. Retrofit is built once against a placeholder base,
 * so this rewrites each request's scheme, host and port, and puts the base URL's path prefix in
 * front of its path, letting a server URL changed at runtime apply to the next request.
 */
class HostSelectionInterceptor(initialBaseUrl: String) : Interceptor {

    // Null while the configured URL cannot be parsed; requests then pass through unchanged.
    @Volatile
    private var base: HttpUrl? = normalize(initialBaseUrl).toHttpUrlOrNull()

    fun setBaseUrl(url: String) {
        base = normalize(url).toHttpUrlOrNull()
    }

    fun currentHost(): String? = base?.host

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // Read once, so a concurrent setBaseUrl cannot mix two servers in one request.
        val target = base ?: return chain.proceed(req)
        // URLs built from the base URL itself (the live socket, file links) already point at it.
        if (req.url.toString().startsWith(target.toString())) return chain.proceed(req)
        val url = req.url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .encodedPath(target.encodedPath.trimEnd('/') + req.url.encodedPath)
            .build()
        return chain.proceed(req.newBuilder().url(url).build())
    }

    companion object {
        /** Trimmed, with https:// added when no scheme is given, and ending in one slash. */
        fun normalize(url: String): String {
            val trimmed = url.trim()
            val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
            return withScheme.trimEnd('/') + "/"
        }
    }
}
