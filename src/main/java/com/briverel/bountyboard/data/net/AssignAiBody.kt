/*
 * Body for assignAi; context defaults to null, so callers may omit it.
 */
package com.briverel.bountyboard.data.net

data class AssignAiBody(val context: AssignAiContext? = null)
