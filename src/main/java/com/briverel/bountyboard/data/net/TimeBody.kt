/*
 * Request body with a required minutes count and an optional note.
 */
package com.briverel.bountyboard.data.net

data class TimeBody(val minutes: Int, val note: String? = null)
