/*
 * Body for creating or changing a customer; every field is nullable and defaults to null.
 */
package com.briverel.bountyboard.data.net

data class CustomerBody(
    val name: String? = null,
    val type: String? = null,
    val baseUrl: String? = null,
    val projectKey: String? = null,
    val pollIntervalSec: Int? = null,
    val defaultBudget: Double? = null,
    val consultantIds: List<String>? = null,
    val credentials: Map<String, String>? = null,
    val archived: Boolean? = null,
    val version: Int? = null,
)
