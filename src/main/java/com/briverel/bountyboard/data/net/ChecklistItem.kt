/*
 * Pairs a criterion text with an ok flag; neither field has a default.
 */
package com.briverel.bountyboard.data.net

data class ChecklistItem(
    val criterion: String,
    val ok: Boolean,
)
