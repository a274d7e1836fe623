/*
 * Holds optional contact details: phone, location and a nullable link list.
 */
package com.briverel.bountyboard.data.model

data class Contact(
    val phone: String? = null,
    val location: String? = null,
    val links: List<String>? = null
)
