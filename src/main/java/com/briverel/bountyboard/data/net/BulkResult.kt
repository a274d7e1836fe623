/*
 * Counts published and archived items and lists failures as strings, with counts starting at zero.
 */
package com.briverel.bountyboard.data.net

data class BulkResult(
    val published: Int = 0,
    val archived: Int = 0,
    val failed: List<String> = emptyList(),
)
