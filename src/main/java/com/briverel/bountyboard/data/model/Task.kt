/*
 * Holds one task as an immutable value. Every property has a default, so a task can be built with
 * no arguments: origin and status both start as "imported", the effort, budget and bounty fields
 * start at 0.0, and version starts at 0.
 */
package com.briverel.bountyboard.data.model

/**
 * Changes are made through copy(). Equality compares every field, and a null list is not equal to
 * an empty list.
 */
data class Task(
    val id: String = "",
    val customerId: String = "",
    val consultantId: String = "",
    val origin: String = "imported",
    val parentId: String? = null,
    val rootId: String? = null,
    val external: External? = null,
    val title: String = "",
    val description: String = "",
    val acceptanceCriteria: List<String>? = null,
    val attachments: List<TaskAttachment>? = null,
    val links: List<String>? = null,
    val effortCoefficient: Double = 0.0,
    val budget: Double = 0.0,
    val bounty: Double = 0.0,
    val status: String = "imported",
    val assignee: Assignee? = null,
    val claimRequests: List<ClaimRequest>? = null,
    val atomizationNote: String? = null,
    val timeline: List<TimelineEntry>? = null,
    val comments: List<Comment>? = null,
    val timeLog: List<TimeLogEntry>? = null,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val version: Int = 0,
)
