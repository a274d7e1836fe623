package com.briverel.bountyboard.ui.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

// Text helpers shared by the screens, the components and the push worker.

/**
 * Amount with at most two decimals and no grouping, e.g. 1250.0 -> "1250", 12.5 -> "12.5",
 * 0.1 + 0.2 -> "0.3". The text always parses back with toDouble, which the edit dialog relies on.
 * NaN and infinities show "0".
 */
fun formatBounty(value: Double): String = bountyText(value)

/** Receiver form of [formatBounty]; the JVM name keeps it apart from the one-argument form. */
@JvmName("formatBountyOf")
fun Double.formatBounty(): String = bountyText(this)

private fun bountyText(value: Double): String {
    if (!value.isFinite()) return "0"
    // valueOf goes through Double.toString, so no binary tail such as 0.30000000000000004 shows;
    // toPlainString keeps 1000 from printing as 1E+3 once the zeros are stripped.
    return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}

/** Logged time as "1h 30m", "2h" or "45m". Zero and negative both show "0m". */
fun formatMinutes(minutes: Int): String {
    if (minutes <= 0) return "0m"
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> "${m}m"
        m == 0 -> "${h}h"
        else -> "${h}h ${m}m"
    }
}

private val TAG = Regex("</?[a-zA-Z!][^>]*>")
private val BREAK = Regex("(?i)<br\\s*/?>")
private val BLOCK_END = Regex("(?i)</(p|div|h[1-6]|li|ul|ol|blockquote|pre|tr)\\s*>")
private val LIST_ITEM = Regex("(?i)<li(\\s[^>]*)?>")
private val SPACES = Regex("[ \\t\\x0B\\f\\r\\n]+")
private val ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")

/**
 * HTML fragment (task descriptions, notification bodies) as plain text: breaks and block ends
 * become line breaks, list items get a bullet, other tags are dropped and entities decoded. Text
 * without any tag is only entity-decoded and trimmed, so its own line breaks stay.
 */
fun String.htmlToPlain(): String {
    if (!TAG.containsMatchIn(this)) return decodeEntities(this).trim()
    // Source line breaks are plain whitespace in HTML; only the tags decide where lines end.
    val marked = replace(SPACES, " ")
        .replace(BREAK, "\n")
        .replace(BLOCK_END, "\n")
        .replace(LIST_ITEM, "• ")
        .replace(TAG, "")
    return decodeEntities(marked)
        .lines()
        .joinToString("\n") { it.replace(SPACES, " ").trim() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

private fun decodeEntities(s: String): String = s.replace(ENTITY) { m ->
    val name = m.groupValues[1]
    when {
        name.startsWith("#x") || name.startsWith("#X") ->
            name.substring(2).toIntOrNull(16)?.let { codePointText(it) }
        name.startsWith("#") -> name.substring(1).toIntOrNull()?.let { codePointText(it) }
        else -> when (name) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            "nbsp" -> " "
            else -> null
        }
    } ?: m.value // Unknown names and invalid code points stay as written.
}

private fun codePointText(cp: Int): String? =
    if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else null

/**
 * Server timestamp as a Date: ISO-8601 with Z or an offset, with or without fractional seconds
 * ("2026-12-01T10:00:00Z", "2026-12-01T10:00:00.123+02:00"). A time without a zone is read as
 * UTC. Null, blank or anything else gives null.
 */
fun parseInstant(value: String?): Date? {
    val s = value?.trim().orEmpty()
    if (s.isEmpty()) return null
    val instant = runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()
        ?: return null
    return Date.from(instant)
}

/**
 * Age of a timestamp: "just now" under a minute (and for times slightly in the future), then
 * "5m ago", "2h ago", "3d ago" up to 30 days, and the local date ("12 Mar 2026") after that.
 * Null gives ""; text that can't be parsed is returned as it is.
 */
fun relativeTime(value: String?): String {
    if (value == null) return ""
    val date = parseInstant(value) ?: return value
    val seconds = (System.currentTimeMillis() - date.time) / 1000
    return when {
        seconds < 60 -> "just now"
        seconds < 3_600 -> "${seconds / 60}m ago"
        seconds < 86_400 -> "${seconds / 3_600}h ago"
        seconds < 30 * 86_400 -> "${seconds / 86_400}d ago"
        else -> DATE_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()))
    }
}

/**
 * Local wall-clock time of a timestamp as "HH:mm". Null gives ""; text that can't be parsed is
 * returned as it is.
 */
fun clockTime(value: String?): String {
    if (value == null) return ""
    val date = parseInstant(value) ?: return value
    return CLOCK_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()))
}

private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/** Task status for display: "in_progress" -> "In progress", "changes_requested" -> "Changes requested". */
fun statusLabel(status: String): String =
    status.trim().replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
