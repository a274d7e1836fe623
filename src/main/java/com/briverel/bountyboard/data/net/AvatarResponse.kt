/*
 * Holds a single file id string and can be built with no arguments.
 */
package com.briverel.bountyboard.data.net

data class AvatarResponse(
    val fileId: String = "",
)
