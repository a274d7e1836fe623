/*
 * Wraps one comment, which defaults to a comment built with no arguments.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Comment

data class CommentResponse(
    val comment: Comment = Comment(),
)
