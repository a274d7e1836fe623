/*
 * Message request body whose attachment list defaults to empty rather than null.
 */
package com.briverel.bountyboard.data.net

data class SendMessageBody(
    val body: String,
    val attachments: List<String> = emptyList(),
)
