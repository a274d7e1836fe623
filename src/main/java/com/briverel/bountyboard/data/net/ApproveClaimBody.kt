/*
 * Body for approveClaim, naming the developer whose claim is approved.
 */
package com.briverel.bountyboard.data.net

data class ApproveClaimBody(val developerId: String)
