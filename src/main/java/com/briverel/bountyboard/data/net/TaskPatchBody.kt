/*
 * Partial task update body: each nullable field defaults to null, while version has no default and
 * must always be supplied.
 */
package com.briverel.bountyboard.data.net

data class TaskPatchBody(
    val title: String? = null,
    val description: String? = null,
    val acceptanceCriteria: List<String>? = null,
    val effortCoefficient: Double? = null,
    val budget: Double? = null,
    val cascadeBudget: Boolean? = null,
    val version: Int,
)
