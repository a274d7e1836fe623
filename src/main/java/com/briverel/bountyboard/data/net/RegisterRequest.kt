/*
 * Groups the email, name and password as three required non-null strings.
 */
package com.briverel.bountyboard.data.net

data class RegisterRequest(
    val email: String,
    val name: String,
    val password: String,
)
