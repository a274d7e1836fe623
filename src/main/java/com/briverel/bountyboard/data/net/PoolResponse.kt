/*
 * Carries the developer pool list, which is empty unless one is given.
 */
package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.PoolDeveloper

data class PoolResponse(val developers: List<PoolDeveloper> = emptyList())
