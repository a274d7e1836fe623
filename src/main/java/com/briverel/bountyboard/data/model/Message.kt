package com.briverel.bountyboard.data.model

/** Per-conversation message. */
data class Message(
    val id: String = "",
    val conversationId: String = "",
    val senderId: String = "",
    val body: String = "",
    val attachments: List<MessageAttachment>? = null,
    val readBy: List<ReadReceipt>? = null,
    val editedAt: String? = null,
    val deletedAt: String? = null,
)
