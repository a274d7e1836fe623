/*
 * Request body with a required decision string, plus an optional note and optional checklist
 * items.
 */
package com.briverel.bountyboard.data.net

data class ReviewBody(
    val decision: String,
    val note: String? = null,
    val checklist: List<ChecklistItem>? = null,
)
