/*
 * Reports an uploaded file's id, name, MIME type, byte size and image flag, defaulting to empty
 * strings, zero and false.
 */
package com.briverel.bountyboard.data.model

data class FileUploadResult(
    val fileId: String = "",
    val name: String = "",
    val mimeType: String = "",
    val size: Long = 0,
    val isImage: Boolean = false,
)
