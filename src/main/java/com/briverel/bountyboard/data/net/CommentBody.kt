/*
 * Wraps a required comment body string as a one-field data class.
 */
package com.briverel.bountyboard.data.net

data class CommentBody(val body: String)
