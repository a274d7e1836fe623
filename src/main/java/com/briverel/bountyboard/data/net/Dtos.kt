package com.briverel.bountyboard.data.net

import com.briverel.bountyboard.data.model.LeaderboardEntry
import com.briverel.bountyboard.data.model.Message
import com.briverel.bountyboard.data.model.Notification
import com.briverel.bountyboard.data.model.Task
import com.briverel.bountyboard.data.model.TimeLogEntry
import com.briverel.bountyboard.data.model.User

/**
 * Sign-in body; both fields are required.
 */
data class LoginRequest(
    val email: String,
    val password: String,
)

/**
 * Asks for a password-reset mail; the reply is the same whether or not the address is known.
 */
data class ForgotRequest(val email: String)

/**
 * Defaults to an empty list, so a board with no rankings reads as empty, not null.
 */
data class LeaderboardResponse(val entries: List<LeaderboardEntry> = emptyList()) {
    /** The entries in rank order; equal ranks keep the server's order. */
    fun items(): List<LeaderboardEntry> = entries.sortedBy { it.rank }
}

/**
 * The id of the job a subdivide, extend or assign-ai request queued; empty when built without one.
 */
data class JobResponse(val jobId: String = "")

/**
 * note is required: it describes the parallel task to create.
 */
data class ExtendBody(val note: String)

/**
 * entry defaults to a TimeLogEntry built with no arguments.
 */
data class TimeEntryResponse(val entry: TimeLogEntry = TimeLogEntry())

/**
 * Defaults to an empty list, so tasks is never null.
 */
data class MyTasksResponse(val tasks: List<Task> = emptyList())

/**
 * Defaults to User(), keeping the field non-null when built without arguments.
 */
data class UserResponse(val user: User = User())

/**
 * Defaults to an empty list when built without a users value.
 */
data class UsersResponse(val users: List<User> = emptyList())

/**
 * unread is the user's total unread count, not the number of rows in this page.
 */
data class NotificationsResponse(
    val notifications: List<Notification> = emptyList(),
    val unread: Long = 0,
)

/**
 * An empty ids list marks every notification of the user read.
 */
data class NotificationsReadBody(val ids: List<String> = emptyList())

/**
 * Defaults to 0, so a response built without a count reports nothing marked.
 */
data class MarkedResponse(val marked: Int = 0)

/**
 * Defaults to an empty list, so a conversation with no messages reads as empty, not null.
 */
data class MessagesResponse(val messages: List<Message> = emptyList())

/**
 * Defaults to Message(), keeping the field non-null when built without arguments.
 */
data class MessageResponse(val message: Message = Message())

/**
 * The task ids a bulk publish or archive applies to; required.
 */
data class IdsBody(val ids: List<String>)
