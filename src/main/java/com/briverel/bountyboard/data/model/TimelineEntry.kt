/*
 * One event with optional time, actor, name and a free-form data map.
 */
package com.briverel.bountyboard.data.model

data class TimelineEntry(
    val at: String? = null,
    val actorId: String? = null,
    val event: String? = null,
    val data: Map<String, Any>? = null,
)
