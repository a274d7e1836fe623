/*
 * Copies the host's bb_csrf cookie value into an X-CSRF-Token header on every request except GET,
 * HEAD and OPTIONS, which pass through unchanged.
 */
package com.briverel.bountyboard.data.net

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

class CsrfInterceptor(private val cookieJar: PersistentCookieJar) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // Locale.ROOT keeps the method match independent of the device locale.
        when (req.method.uppercase(Locale.ROOT)) {
            "GET", "HEAD", "OPTIONS" -> return chain.proceed(req)
        }
        val csrf = cookieJar.cookieValue(req.url.host, "bb_csrf")
        // A header the caller already set is kept, and with no cookie the request is sent
        // unchanged.
        val out = if (csrf != null && req.header("X-CSRF-Token") == null) {
            req.newBuilder().header("X-CSRF-Token", csrf).build()
        } else req
        return chain.proceed(out)
    }
}
