/*
 * One minutes record per developer, with optional note and timestamp string.
 */
package com.briverel.bountyboard.data.model

data class TimeLogEntry(
    val developerId: String = "",
    val minutes: Int = 0,
    val note: String? = null,
    val at: String? = null,
)
