/*
 * Request body for creating a conversation; only kind is required, and the other fields default to
 * null or an empty list.
 */
package com.briverel.bountyboard.data.net

data class CreateConversationBody(
    val kind: String,
    val title: String? = null,
    val customerId: String? = null,
    val participantIds: List<String> = emptyList(),
)
