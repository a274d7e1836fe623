/*
 * Wraps one user card, which defaults to a card built with no arguments.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.UserCard

data class CardResponse(
    val card: UserCard = UserCard(),
)
