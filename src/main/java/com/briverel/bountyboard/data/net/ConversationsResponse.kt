/*
 * Wraps a list of conversation summaries, which is empty when built without one.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.ConversationSummary

data class ConversationsResponse(val conversations: List<ConversationSummary> = emptyList())
