/*
 * Pairs a token with the new password, both required non-null strings.
 */
package com.briverel.bountyboard.data.net

data class ResetRequest(
    val token: String,
    val newPassword: String,
)
