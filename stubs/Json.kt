// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Small JSON, time and error helpers shared by the stub's store and router.
package bbstub

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

/** Marks a stored field the API never sends (passwords, pools, credentials). */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Internal

/** Gson for replies: drops @Internal fields and nulls. */
val outGson: Gson = GsonBuilder()
    .addSerializationExclusionStrategy(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(Internal::class.java) != null
        override fun shouldSkipClass(clazz: Class<*>) = false
    })
    .create()

/** Gson for reading the seed and request bodies: every field. */
val inGson: Gson = Gson()

/** A failure answered with the `{ "error": { "code", "message" } }` envelope. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

fun badRequest(message: String, code: String = "validation"): Nothing = throw ApiError(400, code, message)
fun unauthorized(message: String = "Sign in first."): Nothing = throw ApiError(401, "unauthorized", message)
fun forbidden(message: String = "You don't have permission to do that.", code: String = "forbidden"): Nothing =
    throw ApiError(403, code, message)
fun notFound(what: String): Nothing = throw ApiError(404, "not_found", "$what not found.")
fun conflict(message: String, code: String = "invalid_state"): Nothing = throw ApiError(409, code, message)

fun errorBody(code: String, message: String): String =
    JsonObject().apply { add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) }) }.toString()

fun toTree(value: Any?): JsonElement = outGson.toJsonTree(value)

/** `jsonOf("a" to 1, "b" to listOf(...))`: values go through [outGson]. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) if (v != null) add(k, if (v is JsonElement) v else toTree(v))
}

fun parseObject(text: String): JsonObject {
    if (text.isBlank()) return JsonObject()
    val el = try { JsonParser.parseString(text) } catch (e: Exception) { badRequest("Body is not valid JSON.", "bad_json") }
    if (!el.isJsonObject) badRequest("Body must be a JSON object.", "bad_json")
    return el.asJsonObject
}

fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

fun JsonObject.bool(key: String): Boolean? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

fun JsonObject.num(key: String): Double? {
    val p = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return null
    return if (p.isNumber) p.asDouble else p.asString.toDoubleOrNull()
}

fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject.strList(key: String): List<String>? =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }

fun JsonObject.requireStr(key: String): String =
    str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest("'$key' is required.")

/** A JSON element as a plain Kotlin value (maps, lists, strings, numbers, booleans). */
fun plain(e: JsonElement?): Any? = when {
    e == null || e.isJsonNull -> null
    e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
    e.isJsonArray -> e.asJsonArray.map { plain(it) }
    e.asJsonPrimitive.isBoolean -> e.asBoolean
    e.asJsonPrimitive.isNumber -> e.asDouble.let { d -> if (d == Math.floor(d) && Math.abs(d) < 1e15) d.toLong() else d }
    else -> e.asString
}

/** [v] rounded half up to [places] decimals (two: money). */
fun round(v: Double, places: Int = 2): Double {
    val f = Math.pow(10.0, places.toDouble())
    return (v * f).roundToLong() / f
}

// ---- time ----

/** Now as a second-precision ISO instant ("2025-03-04T10:15:30Z"); fixed width, so it sorts as text. */
fun nowIso(): String = iso(Instant.now())

fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()

fun parseTime(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

/** A `from`/`to` query value, either a date ("2025-03-04") or an instant; `to` dates cover the whole day. */
fun parseBound(s: String?, end: Boolean): Instant? {
    if (s.isNullOrBlank()) return null
    parseTime(s)?.let { return it }
    val d = runCatching { LocalDate.parse(s.take(10)) }.getOrNull() ?: badRequest("Bad date '$s'.")
    return if (end) d.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).minusSeconds(1) else d.atStartOfDay().toInstant(ZoneOffset.UTC)
}

/** The Monday of the week holding [i], as "yyyy-MM-dd"; used as a metrics series bucket. */
fun weekBucket(i: Instant): String {
    val d = i.atZone(ZoneOffset.UTC).toLocalDate()
    return d.minusDays((d.dayOfWeek.value - 1).toLong()).toString()
}

private val relTime = Regex("^now((?:[+-]\\d+[dhm])*)$")
private val relPart = Regex("([+-])(\\d+)([dhm])")

/**
 * Replaces seed strings such as "now-3d" or "now-2d+4h" with ISO instants, so the seeded
 * history is always recent.
 */
fun resolveSeedTimes(e: JsonElement, now: Instant = Instant.now()): JsonElement = when {
    e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, resolveSeedTimes(v, now)) } }
    e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(resolveSeedTimes(it, now)) } }
    e.isJsonPrimitive && e.asJsonPrimitive.isString -> {
        val m = relTime.matchEntire(e.asString)
        if (m == null) e else {
            var t = now
            relPart.findAll(m.groupValues[1]).forEach { p ->
                val n = p.groupValues[2].toLong() * (if (p.groupValues[1] == "-") -1 else 1)
                t = t.plus(n, when (p.groupValues[3]) { "d" -> ChronoUnit.DAYS; "h" -> ChronoUnit.HOURS; else -> ChronoUnit.MINUTES })
            }
            JsonPrimitive(iso(t))
        }
    }
    else -> e
}
