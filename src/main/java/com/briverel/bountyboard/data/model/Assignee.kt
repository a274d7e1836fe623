/*
 * Assignee record whose kind defaults to "human", with nullable user and job ids.
 */
package com.briverel.bountyboard.data.model

data class Assignee(
    val kind: String = "human",
    val userId: String? = null,
    val jobId: String? = null
)
