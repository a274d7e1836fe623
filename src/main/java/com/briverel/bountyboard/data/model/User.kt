package com.briverel.bountyboard.data.model

/**
 * A user record. [UserCard] holds a smaller subset of these fields.
 */
data class User(
    val id: String = "",
    val email: String = "",
    val name: String = "",
    val avatarFileId: String? = null,
    val bio: String? = null,
    val contact: Contact? = null,
    val extra: Map<String, Any?>? = null,
    val roles: Roles = Roles(),
    val settings: UserSettings? = null,
    val disabled: Boolean = false,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val version: Int = 0
) {
    /**
     * Avatar initials: first letters of the first and last name parts, the first two letters
     * of a single-part name, else the first letter of the email.
     */
    fun initials(): String {
        // Filtering drops the single empty string that a blank name splits into, so a blank name
        // falls through to the email branch. "  Ada  Lovelace " gives "AL".
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when {
            // An empty email yields an empty string here.
            parts.isEmpty() -> email.take(1).uppercase()
            parts.size == 1 -> parts[0].take(2).uppercase()
            else -> "${parts[0].take(1)}${parts.last().take(1)}".uppercase()
        }
    }

    /** "Consultant · Developer" style label from the roles set. */
    fun roleLabel(): String {
        val parts = buildList {
            if (roles.admin) add("Admin")
            if (roles.consultant) add("Consultant")
            if (roles.developer) add("Developer")
        }
        // Labels keep a fixed Admin, Consultant, Developer order. With no role set the label is
        // "User".
        return parts.joinToString(" · ").ifEmpty { "User" }
    }
}
