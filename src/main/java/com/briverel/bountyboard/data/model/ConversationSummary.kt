/*
 * Summarizes one conversation; kind defaults to "dm", unread to 0, and the other optional fields
 * to null.
 */
package com.briverel.bountyboard.data.model

data class ConversationSummary(
    val id: String = "",
    val kind: String = "dm",
    val title: String? = null,
    val customerId: String? = null,
    val participantIds: List<String>? = null,
    val creatorId: String? = null,
    val lastMessageAt: String? = null,
    val unread: Int = 0,
)
