/*
 * Describes a developer with profile fields and an inPool flag. The avatar file id and the bio may
 * be null.
 */
package com.briverel.bountyboard.data.model

data class PoolDeveloper(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val avatarFileId: String? = null,
    val inPool: Boolean = false,
    val bio: String? = null,
)
