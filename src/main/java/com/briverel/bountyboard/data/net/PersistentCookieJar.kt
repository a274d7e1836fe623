package com.briverel.bountyboard.data.net

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Persistent cookie jar.
 *
 * Stores per-host cookies and persists them in SharedPreferences. Stored cookies are parsed
 * back with OkHttp's [Cookie.parse] on request.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("bb_cookies", Context.MODE_PRIVATE)

    // host -> (cookieName -> serialized cookie string, as OkHttp's toString yields)
    private val store = ConcurrentHashMap<String, MutableMap<String, String>>()

    // Writes to the store and to SharedPreferences run under @Synchronized on the jar.
    // Reads of `store` stay lock-free, since it and the per-host maps are ConcurrentHashMaps.
    init {
        for ((k, v) in prefs.all) {
            if (v is String) {
                // Keys are "host|name", split at the first '|', so a name that contains '|' stays
                // whole.
                val host = k.substringBefore('|')
                val name = k.substringAfter('|')
                store.getOrPut(host) { ConcurrentHashMap() }[name] = v
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val map = store.getOrPut(host) { ConcurrentHashMap() }
        val edit = prefs.edit()
        for (c in cookies) {
            val key = "$host|${c.name}"
            // A cookie already past its expiry deletes the stored entry instead of being saved.
            if (c.expiresAt < System.currentTimeMillis()) {
                // expired / cleared
                map.remove(c.name)
                edit.remove(key)
            } else {
                val serialized = c.toString()   // canonical "name=value; attr=...; ..."
                map[c.name] = serialized
                edit.putString(key, serialized)
            }
        }
        edit.apply()
    }

    @Throws(IOException::class)
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Lookup is by exact host, so cookies saved for one host are never sent to another.
        val map = store[url.host] ?: return emptyList()
        val now = System.currentTimeMillis()
        // Entries are reparsed on each request. Unparsable ones are skipped, and expired ones are
        // filtered out but stay stored.
        return map.values
            .mapNotNull { Cookie.parse(url, it) }
            .filter { it.expiresAt >= now && it.matches(url) }
    }

    /** Inject a known cookie for [host], valid for 30 days. */
    @Synchronized
    fun putSimpleCookie(host: String, name: String, value: String) {
        // The L keeps the arithmetic in Long, since 30 days is 2,592,000,000 ms, above Int's
        // maximum.
        val cookie = Cookie.Builder()
            .name(name)
            .value(value)
            .domain(host)
            .path("/")
            .expiresAt(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
            .build()
        val serialized = cookie.toString()
        val map = store.getOrPut(host) { ConcurrentHashMap() }
        map[name] = serialized
        prefs.edit().putString("$host|$name", serialized).apply()
    }

    /** Import a `Cookie` header into the jar. */
    fun importCookieHeader(host: String, header: String?) {
        if (header.isNullOrBlank()) return
        // Cookie-header shape: "name=value; name2=value2"
        header.split(';').forEach { pair ->
            val eq = pair.indexOf('=')
            // Splits at the first '=', so a value may contain '='. Pairs with an empty name or
            // value are skipped.
            if (eq > 0) {
                val name = pair.substring(0, eq).trim()
                val value = pair.substring(eq + 1).trim()
                if (name.isNotEmpty() && value.isNotEmpty()) {
                    putSimpleCookie(host, name, value)
                }
            }
        }
    }

    /**
     * Reads the stored string without parsing or checking expiry, so "bb_session=abc; path=/"
     * gives "abc".
     */
    fun cookieValue(host: String, name: String): String? =
        store[host]?.get(name)?.substringBefore(';')?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    fun hasSession(host: String): Boolean = cookieValue(host, "bb_session") != null

    @Synchronized
    fun clear() {
        store.clear()
        prefs.edit().clear().apply()
    }
}
