// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// The in-memory store: seeded from seed.json, guarded by one lock, and the home of the rules that
// several endpoints share (sessions, visibility, notifications, audit, live frames).
package bbstub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.time.Instant

class Store private constructor(seed: JsonObject) {
    /** One lock for everything; the server holds it for the whole of each request. */
    val lock = Any()

    val users = LinkedHashMap<String, User>()
    val customers = LinkedHashMap<String, Customer>()
    val tasks = LinkedHashMap<String, Task>()
    val conversations = LinkedHashMap<String, Conversation>()
    val messages = mutableListOf<Message>()
    val notifications = mutableListOf<Notification>()
    val audit = mutableListOf<AuditEntry>()
    val files = HashMap<String, StoredFile>()
    val sessions = HashMap<String, Session>()
    /** Password-reset tokens (token -> user id); the forgot endpoint logs them instead of mailing. */
    val resetTokens = HashMap<String, String>()
    /** One-time codes of the sign-on stand-in (code -> user id). */
    val oidcCodes = HashMap<String, String>()
    /** Server settings as the admin settings screen edits them. */
    var settings: JsonObject = JsonObject()
    /** Stand-in state of the AI services the status screens show. */
    val services = linkedMapOf("atomizer" to ServiceState(), "workPerformer" to ServiceState(latencyMs = 38))
    /** Whom the single sign-on stand-in signs in when the request names nobody. */
    var oidcUserEmail: String? = null
    /** Seeded passwords, for printing the accounts at start-up. */
    val seededAccounts = mutableListOf<Triple<String, String, String>>()
    val startedAt: Instant = Instant.now()

    /** Set by the server: sends a frame to one user's open sockets, or to every socket when the id is null. */
    @Volatile var push: (userId: String?, frame: JsonObject) -> Unit = { _, _ -> }

    private var seq = 0L
    private val random = SecureRandom()

    /** Ids of one prefix sort in creation order, as the app's message and notification lists expect. */
    fun newId(prefix: String): String = "%s_%08d".format(prefix, ++seq)

    fun token(): String = ByteArray(18).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    init {
        val root = resolveSeedTimes(seed).asJsonObject
        settings = root.obj("settings") ?: JsonObject()
        oidcUserEmail = root.str("oidcUser")
        root.getAsJsonArray("users")?.forEach { el ->
            val u = inGson.fromJson(el, User::class.java)
            if (u.id.isBlank()) u.id = newId("usr")
            if (u.createdAt == null) u.createdAt = nowIso()
            users[u.id] = u
            seededAccounts += Triple(u.email, u.password, u.roles.toString())
        }
        root.getAsJsonArray("customers")?.forEach { el ->
            val c = inGson.fromJson(el, Customer::class.java)
            if (c.id.isBlank()) c.id = newId("cus")
            c.ticketing.hasCredentials = c.credentials.isNotEmpty()
            customers[c.id] = c
        }
        root.getAsJsonArray("tasks")?.forEach { el ->
            val t = inGson.fromJson(el, Task::class.java)
            if (t.id.isBlank()) t.id = newId("tsk")
            if (t.bounty == 0.0) t.bounty = t.effortCoefficient * t.budget
            if (t.consultantId.isBlank()) t.consultantId = customers[t.customerId]?.consultantIds?.firstOrNull().orEmpty()
            if (t.updatedAt == null) t.updatedAt = t.createdAt
            tasks[t.id] = t
        }
        root.getAsJsonArray("conversations")?.forEach { el ->
            val o = el.asJsonObject
            val c = inGson.fromJson(o, Conversation::class.java)
            if (c.id.isBlank()) c.id = newId("cnv")
            conversations[c.id] = c
            val seeded = o.getAsJsonArray("messages")?.map { inGson.fromJson(it, Message::class.java) }.orEmpty()
            seeded.sortedBy { it.at.orEmpty() }.forEach { msg ->
                msg.id = newId("msg")
                msg.conversationId = c.id
                if (msg.readBy.none { it.userId == msg.senderId }) msg.readBy.add(0, ReadReceipt(msg.senderId, msg.at))
                messages += msg
                c.lastMessageAt = msg.at ?: c.lastMessageAt
            }
        }
        // Ids follow creation time, so the seed is sorted before they are given.
        root.getAsJsonArray("notifications")?.map { inGson.fromJson(it, Notification::class.java) }.orEmpty()
            .sortedBy { it.createdAt.orEmpty() }
            .forEach { n -> n.id = newId("ntf"); notifications += n }
    }

    companion object {
        /** Reads the seed from the class path resource `/seed.json` (stubs/seed.json, a test resource). */
        fun load(): Store {
            val text = Store::class.java.getResourceAsStream("/seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("No seed: seed.json is not on the class path.")
            return fromJson(text)
        }

        fun fromJson(text: String): Store = Store(JsonParser.parseString(text).asJsonObject)
    }

    // ---- settings ----

    fun setting(key: String): JsonObject? = settings.obj(key)
    fun flag(key: String, default: Boolean): Boolean = settings.bool(key) ?: default
    fun number(key: String, default: Double): Double = settings.num(key) ?: default
    val oidcEnabled get() = flag("oidcEnabled", true)

    // ---- users & sessions ----

    fun user(id: String): User = users[id] ?: notFound("User")
    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun card(u: User) = UserCard(u.id, u.name, u.bio, u.roles, u.avatarFileId, u.contact, u.extra)

    fun openSession(u: User): Session {
        val s = Session(token(), u.id, token(), nowIso())
        sessions[s.id] = s
        u.lastSeenAt = s.at
        return s
    }

    /** The live session with this id, or null when it was revoked or its user is gone or disabled. */
    fun session(id: String?): Session? {
        val s = id?.let { sessions[it] } ?: return null
        val u = users[s.userId]
        if (u == null || u.disabled) { sessions.remove(s.id); return null }
        return s
    }

    fun revokeSessions(userId: String): Int {
        val ids = sessions.values.filter { it.userId == userId }.map { it.id }
        ids.forEach { sessions.remove(it) }
        return ids.size
    }

    fun authJson(u: User) = jsonOf("user" to u, "mustChangePassword" to u.mustChangePassword, "oidcEnabled" to oidcEnabled)

    fun checkPassword(pw: String?) {
        if (pw == null || pw.length < 8) badRequest("Password must be at least 8 characters.", "weak_password")
    }

    // ---- visibility ----

    /** Admins manage every customer; consultants the ones that list them. */
    fun manages(u: User, c: Customer?): Boolean =
        u.roles.admin || (c != null && u.roles.consultant && u.id in c.consultantIds)

    fun manages(u: User, t: Task) = manages(u, customers[t.customerId])

    /** A developer sees a customer's board when one of its consultants has them in their pool. */
    fun inPoolOf(devId: String, c: Customer): Boolean =
        c.consultantIds.any { users[it]?.pool?.contains(devId) == true }

    fun boardCustomers(dev: User): List<Customer> =
        customers.values.filter { !it.archived && inPoolOf(dev.id, it) }

    fun canView(u: User, t: Task): Boolean {
        if (manages(u, t)) return true
        if (t.humanAssignee == u.id || t.claimRequests.any { it.developerId == u.id }) return true
        val c = customers[t.customerId] ?: return false
        return u.roles.developer && t.status in listOf("published", "claim_requested") && inPoolOf(u.id, c)
    }

    fun task(id: String): Task = tasks[id] ?: notFound("Task")
    fun customer(id: String): Customer = customers[id] ?: notFound("Customer")

    /** The consultants to tell about a task: its own consultant, else the customer's. */
    fun consultantsOf(t: Task): List<String> =
        listOf(t.consultantId).filter { it.isNotBlank() && users.containsKey(it) }
            .ifEmpty { customers[t.customerId]?.consultantIds.orEmpty() }

    // ---- notifications & live frames ----

    fun frame(channel: String, event: String, data: Any?) = jsonOf("channel" to channel, "event" to event, "data" to data)

    /** Stores a notification for [userId] and pushes it to their open sockets. */
    fun notify(userId: String, kind: String, title: String, body: String, link: String?) {
        val u = users[userId] ?: return
        if (u.disabled || u.settings.notifications?.inApp == false) return
        val n = Notification(newId("ntf"), userId, kind, title, body, link, null, nowIso())
        notifications += n
        push(userId, frame("notifications", "notification", n))
    }

    fun unreadCount(userId: String): Long = notifications.count { it.userId == userId && it.readAt == null }.toLong()

    /** A board-channel frame for every open socket, e.g. `task.updated` with `{taskId, status}`. */
    fun boardEvent(event: String, t: Task) = push(null, frame("board", event, jsonOf("taskId" to t.id, "status" to t.status, "customerId" to t.customerId)))

    fun audit(actor: User, action: String, entity: String, entityId: String?, diff: Map<String, Any?>? = null) {
        audit += AuditEntry(newId("aud"), nowIso(), actor.id, action, entity, entityId, diff)
    }

    // ---- conversations ----

    fun conversationFor(u: User, id: String): Conversation {
        val c = conversations[id] ?: notFound("Conversation")
        if (u.id !in c.participantIds) forbidden("You are not in this conversation.")
        return c
    }

    fun unreadIn(c: Conversation, userId: String): Int =
        messages.count { m -> m.conversationId == c.id && m.senderId != userId && m.deletedAt == null && m.readBy.none { it.userId == userId } }

    /** ConversationSummary for [viewer]; an untitled DM is titled with the other person's name. */
    fun summary(c: Conversation, viewer: String) = jsonOf(
        "id" to c.id, "kind" to c.kind,
        "title" to (c.title ?: if (c.kind == "dm") c.participantIds.firstOrNull { it != viewer }?.let { users[it]?.name } else null),
        "customerId" to c.customerId, "participantIds" to c.participantIds, "creatorId" to c.creatorId,
        "lastMessageAt" to c.lastMessageAt, "unread" to unreadIn(c, viewer),
    )

    fun attachmentOf(fileId: String): MessageAttachment {
        val f = files[fileId] ?: badRequest("Unknown attachment '$fileId'.", "unknown_file")
        return MessageAttachment(f.id, f.name, f.mimeType, f.bytes.size.toLong(), f.isImage)
    }

    fun sendMessage(sender: User, c: Conversation, body: String, attachmentIds: List<String>): Message {
        if (body.isBlank() && attachmentIds.isEmpty()) badRequest("A message needs text or an attachment.")
        val now = nowIso()
        val m = Message(newId("msg"), c.id, sender.id, body, attachmentIds.map { attachmentOf(it) }.toMutableList(),
            mutableListOf(ReadReceipt(sender.id, now)), at = now)
        messages += m
        c.lastMessageAt = now
        for (p in c.participantIds) push(p, frame("chat", "message", m))
        return m
    }
}
