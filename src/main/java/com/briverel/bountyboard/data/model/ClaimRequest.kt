/*
 * Holds a developer's claim with an optional note and timestamp.
 */
package com.briverel.bountyboard.data.model

data class ClaimRequest(
    val developerId: String = "",
    val note: String? = null,
    val at: String? = null
)
