/*
 * Describes a conversation whose kind defaults to "dm"; every field has a default, so it can be
 * built with no arguments.
 */
package com.briverel.bountyboard.data.model

data class Conversation(
    val id: String = "",
    val kind: String = "dm",
    val customerId: String? = null,
    val title: String? = null,
    val creatorId: String? = null,
    val participantIds: List<String>? = null,
    val lastMessageAt: String? = null,
    val createdAt: String? = null
)
