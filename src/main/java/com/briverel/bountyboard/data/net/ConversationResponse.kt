/*
 * Wraps one Conversation, which defaults to one built with no arguments.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.Conversation

data class ConversationResponse(val conversation: Conversation = Conversation())
