/*
 * Holds a comment's id, author, body text and optional timestamp.
 */
package com.briverel.bountyboard.data.model

data class Comment(
    val id: String = "",
    val authorId: String = "",
    val body: String = "",
    val at: String? = null
)
