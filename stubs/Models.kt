// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// The stored records. Field names are the JSON names the app's models read; @Internal fields stay
// on the server.
package bbstub

class Roles(var admin: Boolean = false, var consultant: Boolean = false, var developer: Boolean = false) {
    fun has(role: String) = when (role) {
        "admin" -> admin
        "consultant" -> consultant
        "developer" -> developer
        else -> false
    }
    override fun toString() = listOfNotNull("admin".takeIf { admin }, "consultant".takeIf { consultant }, "developer".takeIf { developer })
        .joinToString(",").ifEmpty { "none" }
}

class Contact(var phone: String? = null, var location: String? = null, var links: List<String>? = null)

class NotificationPrefs(var email: Boolean = true, var inApp: Boolean = true)

class UserSettings(
    var theme: String = "light",
    var navLayout: String = "side",
    var notifications: NotificationPrefs? = null,
    var leaderboardOptOut: Boolean = false,
)

class User(
    var id: String = "",
    var email: String = "",
    var name: String = "",
    var avatarFileId: String? = null,
    var bio: String? = null,
    var contact: Contact? = null,
    var extra: Map<String, Any?>? = null,
    var roles: Roles = Roles(),
    var settings: UserSettings = UserSettings(),
    var disabled: Boolean = false,
    var lastSeenAt: String? = null,
    var createdAt: String? = null,
    var updatedAt: String? = null,
    var version: Int = 1,
    @Internal var password: String = "",
    @Internal var mustChangePassword: Boolean = false,
    /** For consultants: the developers in their pool. */
    @Internal var pool: MutableList<String> = mutableListOf(),
)

/** The public subset of a user that cards and searches show. */
class UserCard(
    val id: String,
    val name: String,
    val bio: String?,
    val roles: Roles,
    val avatarFileId: String?,
    val contact: Contact?,
    val extra: Map<String, Any?>?,
)

class Ticketing(
    var type: String = "demo",
    var baseUrl: String? = null,
    var projectKey: String? = null,
    var pollIntervalSec: Int = 60,
    var consultantIdentities: Map<String, String>? = null,
    var lastSyncAt: String? = null,
    var lastSyncStatus: String? = null,
    var lastSyncError: String? = null,
    var hasCredentials: Boolean = false,
)

class Customer(
    var id: String = "",
    var name: String = "",
    var ticketing: Ticketing = Ticketing(),
    var consultantIds: MutableList<String> = mutableListOf(),
    var defaultBudget: Double = 0.0,
    var archived: Boolean = false,
    var createdAt: String? = null,
    var updatedAt: String? = null,
    var version: Int = 1,
    @Internal var credentials: Map<String, String> = emptyMap(),
)

class External(var system: String? = null, var key: String? = null, var url: String? = null, var type: String? = null, var orphaned: Boolean = false)
class TaskAttachment(var name: String? = null, var url: String? = null, var mimeType: String? = null, var fileId: String? = null)
class Assignee(var kind: String = "human", var userId: String? = null, var jobId: String? = null)
class ClaimRequest(var developerId: String = "", var note: String? = null, var at: String? = null)
class TimelineEntry(var at: String? = null, var actorId: String? = null, var event: String? = null, var data: Map<String, Any?>? = null)
class Comment(var id: String = "", var authorId: String = "", var body: String = "", var at: String? = null)
class TimeLogEntry(var developerId: String = "", var minutes: Int = 0, var note: String? = null, var at: String? = null)

class Task(
    var id: String = "",
    var customerId: String = "",
    var consultantId: String = "",
    var origin: String = "imported",
    var parentId: String? = null,
    var rootId: String? = null,
    var external: External? = null,
    var title: String = "",
    var description: String = "",
    var acceptanceCriteria: MutableList<String> = mutableListOf(),
    var attachments: MutableList<TaskAttachment> = mutableListOf(),
    var links: MutableList<String> = mutableListOf(),
    var effortCoefficient: Double = 1.0,
    var budget: Double = 0.0,
    var bounty: Double = 0.0,
    var status: String = "imported",
    var assignee: Assignee? = null,
    var claimRequests: MutableList<ClaimRequest> = mutableListOf(),
    var atomizationNote: String? = null,
    var timeline: MutableList<TimelineEntry> = mutableListOf(),
    var comments: MutableList<Comment> = mutableListOf(),
    var timeLog: MutableList<TimeLogEntry> = mutableListOf(),
    var publishedAt: String? = null,
    var createdAt: String? = null,
    var updatedAt: String? = null,
    var version: Int = 1,
) {
    /** The developer holding the task, when a human holds it. */
    val humanAssignee: String? get() = assignee?.takeIf { it.kind == "human" }?.userId
}

class Notification(
    var id: String = "",
    var userId: String = "",
    var kind: String = "",
    var title: String = "",
    var body: String = "",
    var link: String? = null,
    var readAt: String? = null,
    var createdAt: String? = null,
)

class Conversation(
    var id: String = "",
    var kind: String = "dm",
    var customerId: String? = null,
    var title: String? = null,
    var creatorId: String? = null,
    var participantIds: MutableList<String> = mutableListOf(),
    var lastMessageAt: String? = null,
    var createdAt: String? = null,
)

class MessageAttachment(var fileId: String = "", var name: String? = null, var mimeType: String? = null, var size: Long = 0, var isImage: Boolean = false)
class ReadReceipt(var userId: String = "", var at: String? = null)

class Message(
    var id: String = "",
    var conversationId: String = "",
    var senderId: String = "",
    var body: String = "",
    var attachments: MutableList<MessageAttachment> = mutableListOf(),
    var readBy: MutableList<ReadReceipt> = mutableListOf(),
    var editedAt: String? = null,
    var deletedAt: String? = null,
    @Internal var at: String? = null,
)

class AuditEntry(
    var id: String = "",
    var at: String? = null,
    var actorId: String? = null,
    var action: String = "",
    var entity: String = "",
    var entityId: String? = null,
    var diff: Map<String, Any?>? = null,
)

/** An uploaded file, kept in memory and served at `/files/{id}`. */
class StoredFile(
    val id: String,
    val name: String,
    val mimeType: String,
    val bytes: ByteArray,
    val ownerId: String,
    val scope: String?,
    val at: String,
) {
    val isImage get() = mimeType.startsWith("image/")
    fun toJson() = jsonOf("fileId" to id, "name" to name, "mimeType" to mimeType, "size" to bytes.size.toLong(), "isImage" to isImage)
}

class Session(val id: String, val userId: String, val csrf: String, val at: String)

/** Stand-in health of an AI service; tests may flip it through the store. */
class ServiceState(var healthy: Boolean = true, var breaker: String = "closed", var latencyMs: Long = 12, var error: String? = null)
