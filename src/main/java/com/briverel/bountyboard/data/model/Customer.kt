/*
 * Describes a customer record with a nested Ticketing value, optional consultant ids, a default
 * budget, an archived flag and a version number, all with defaults.
 */
package com.briverel.bountyboard.data.model

data class Customer(
    val id: String = "",
    val name: String = "",
    val ticketing: Ticketing = Ticketing(),
    val consultantIds: List<String>? = null,
    val defaultBudget: Double = 0.0,
    val archived: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val version: Int = 0,
)
