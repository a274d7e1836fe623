/*
 * Describes one file attached to a task; every field is nullable.
 */
package com.briverel.bountyboard.data.model

data class TaskAttachment(
    val name: String? = null,
    val url: String? = null,
    val mimeType: String? = null,
    val fileId: String? = null,
)
