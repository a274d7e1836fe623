package com.briverel.bountyboard.data.model

/** Attachment metadata. */
data class MessageAttachment(
    val fileId: String = "",
    val name: String? = null,
    val mimeType: String? = null,
    val size: Long = 0L,
    val isImage: Boolean = false,
)
