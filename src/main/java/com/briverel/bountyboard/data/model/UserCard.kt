/*
 * Holds a reduced user profile: id, name, bio, roles, avatar, contact and extra data.
 */
package com.briverel.bountyboard.data.model

data class UserCard(
    val id: String = "",
    val name: String = "",
    val bio: String? = null,
    val roles: Roles = Roles(),
    val avatarFileId: String? = null,
    val contact: Contact? = null,
    val extra: Map<String, Any?>? = null
)
