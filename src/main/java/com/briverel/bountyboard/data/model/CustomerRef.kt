/*
 * Pairs a customer id with its name; both default to empty strings.
 */
package com.briverel.bountyboard.data.model

data class CustomerRef(
    val id: String = "",
    val name: String = "",
)
