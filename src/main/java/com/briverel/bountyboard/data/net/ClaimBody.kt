/*
 * Holds an optional note that stays null unless one is given.
 */
package com.briverel.bountyboard.data.net

data class ClaimBody(
    val note: String? = null,
)
