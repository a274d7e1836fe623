/*
 * Pairs a user id with an optional time of reading, kept as a string rather than a parsed date.
 */
package com.briverel.bountyboard.data.model

data class ReadReceipt(
    val userId: String = "",
    val at: String? = null,
)
