/*
 * Describes a notification row for a user, with an optional link and string timestamps, plus a
 * read-state check.
 */
package com.briverel.bountyboard.data.model

/** Notification row; `readAt` null = unread. */
data class Notification(
    val id: String = "",
    val userId: String = "",
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val link: String? = null,
    val readAt: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Computed from readAt on each access. Because it sits in the class body, it is left out of
     * the generated equals, copy and toString.
     */
    val isUnread: Boolean get() = readAt == null
}
