/*
 * Carries the developerId for a decline-claim request; it has no default.
 */
package com.briverel.bountyboard.data.net

data class DeclineClaimBody(val developerId: String)
