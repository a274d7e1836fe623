/*
 * Holds three separate role flags, each false by default, so one user may have several roles at
 * once.
 */
package com.briverel.bountyboard.data.model

data class Roles(
    val admin: Boolean = false,
    val consultant: Boolean = false,
    val developer: Boolean = false,
)
