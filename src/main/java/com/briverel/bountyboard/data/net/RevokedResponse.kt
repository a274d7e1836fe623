/*
 * Response carrying a revoked count, which the constructor defaults to zero.
 */
package com.briverel.bountyboard.data.net

data class RevokedResponse(val revoked: Int = 0)
