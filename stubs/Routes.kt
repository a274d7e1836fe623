// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Endpoints for sign-in, the board, tasks, profile, notifications, users, files and messaging.
package bbstub

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

private val PUBLIC_MESSAGE = "If an account exists, a reset link has been sent."

fun Router.authRoutes() {
    route("POST", "api/v1/auth/login", csrf = false) {
        val u = store.userByEmail(json.str("email").orEmpty())
        if (u == null || u.password != json.str("password")) throw ApiError(401, "invalid_credentials", "Wrong email or password.")
        if (u.disabled) forbidden("This account is disabled.", "account_disabled")
        signIn(u)
        store.authJson(u)
    }
    route("POST", "api/v1/auth/register", csrf = false) {
        if (!store.flag("registrationOpen", true)) forbidden("Registration is closed.", "registration_closed")
        val email = json.requireStr("email").lowercase()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) badRequest("Enter a valid email.")
        val name = json.requireStr("name")
        val pw = json.str("password")
        store.checkPassword(pw)
        if (store.userByEmail(email) != null) conflict("That email is already registered.", "email_taken")
        val now = nowIso()
        val u = User(id = store.newId("usr"), email = email, name = name, roles = Roles(developer = true),
            password = pw!!, createdAt = now, updatedAt = now)
        store.users[u.id] = u
        signIn(u)
        Reply(201, store.authJson(u))
    }
    route("POST", "api/v1/auth/forgot", csrf = false) {
        // Same reply whether or not the account exists; the token goes to the log instead of a mail.
        store.userByEmail(json.str("email").orEmpty())?.takeIf { !it.disabled }?.let { u ->
            val t = store.token()
            store.resetTokens[t] = u.id
            println("[bbstub] password reset token for ${u.email}: $t")
        }
        jsonOf("message" to PUBLIC_MESSAGE)
    }
    route("POST", "api/v1/auth/reset", csrf = false) {
        val userId = store.resetTokens[json.str("token").orEmpty()] ?: badRequest("This reset link is invalid or used.", "invalid_token")
        val pw = json.str("newPassword")
        store.checkPassword(pw)
        store.resetTokens.remove(json.str("token"))
        val u = store.user(userId)
        u.password = pw!!
        u.mustChangePassword = false
        store.revokeSessions(u.id)
        null
    }
    route("GET", "api/v1/auth/me") { store.authJson(user) }
    route("POST", "api/v1/auth/change-password") {
        val u = user
        if (json.str("currentPassword") != u.password) badRequest("Your current password is wrong.", "wrong_password")
        val pw = json.str("newPassword")
        store.checkPassword(pw)
        if (pw == u.password) badRequest("Choose a password different from the current one.", "same_password")
        u.password = pw!!
        u.mustChangePassword = false
        u.updatedAt = nowIso()
        null
    }
    route("POST", "api/v1/auth/logout") {
        session?.let { store.sessions.remove(it.id) }
        clearCookies()
        null
    }
    route("POST", "api/v1/auth/logout-all") {
        val n = store.revokeSessions(user.id)
        clearCookies()
        jsonOf("revoked" to n)
    }
    // Stand-in for the identity provider: no real sign-on happens. The "provider" signs in the
    // user named by ?email= (else the seed's oidcUser) and hands back to the server origin, which
    // is what the app's sign-on WebView waits for; failures land on /login?error=...
    route("GET", "api/v1/auth/oidc/login") {
        if (!store.oidcEnabled) return@route redirect("/login?error=sso_disabled")
        val u = store.userByEmail(q("email") ?: store.oidcUserEmail.orEmpty())?.takeIf { !it.disabled }
            ?: return@route redirect("/login?error=sso_rejected")
        val code = store.token()
        store.oidcCodes[code] = u.id
        redirect("/api/v1/auth/oidc/callback?code=$code")
    }
    route("GET", "api/v1/auth/oidc/callback") {
        val u = store.oidcCodes.remove(q("code").orEmpty())?.let { store.users[it] }?.takeIf { !it.disabled }
            ?: return@route redirect("/login?error=invalid_code")
        signIn(u)
        redirect("/?signed-in=sso")
    }
    route("GET", "") {
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!doctype html><title>${store.settings.str("siteName") ?: "BountyBoard"}</title><p>Signed in to the stub server. You can return to the app.</p>")
    }
}

private fun redirect(to: String): MockResponse = MockResponse().setResponseCode(302).setHeader("Location", to)

fun Router.taskRoutes() {
    route("GET", "api/v1/board") {
        // Any signed-in user may look; only the pools a user is in give tasks (the shell starts
        // every non-admin here).
        val dev = user
        val cs = store.boardCustomers(dev)
        val ids = cs.map { it.id }.toSet()
        val text = q("q")?.lowercase()
        val min = q("minBounty")?.let { it.toDoubleOrNull() ?: badRequest("minBounty must be a number.") }
        var list = store.tasks.values.filter { t ->
            t.status == "published" && t.customerId in ids &&
                (q("customerId") == null || t.customerId == q("customerId")) &&
                (text == null || t.title.lowercase().contains(text) || t.description.lowercase().contains(text)) &&
                (min == null || t.bounty >= min)
        }
        list = when (q("sort")) {
            "bounty" -> list.sortedByDescending { it.bounty }
            else -> list.sortedByDescending { it.publishedAt ?: it.createdAt.orEmpty() }
        }
        jsonOf("tasks" to list, "customers" to cs.sortedBy { it.name }.map { jsonOf("id" to it.id, "name" to it.name) })
    }
    route("GET", "api/v1/leaderboard") { user; store.leaderboard() }
    route("GET", "api/v1/my-tasks") {
        val dev = requireRole("developer")
        jsonOf("tasks" to store.tasks.values.filter { t ->
            t.status != "archived" && (t.humanAssignee == dev.id || t.claimRequests.any { it.developerId == dev.id })
        }.sortedByDescending { it.updatedAt.orEmpty() })
    }
    route("GET", "api/v1/tasks/{id}") {
        val t = store.task(p("id"))
        if (!store.canView(user, t)) forbidden("You can't see this task.")
        jsonOf("task" to t)
    }
    route("PATCH", "api/v1/tasks/{id}") {
        val t = store.task(p("id"))
        store.patchTask(user, t, json)
        jsonOf("task" to t)
    }
    route("POST", "api/v1/tasks/{id}/claim") { store.claim(user, store.task(p("id")), json.str("note")); null }
    route("POST", "api/v1/tasks/{id}/claim/withdraw") { store.withdrawClaim(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/approve-claim") { store.approveClaim(user, store.task(p("id")), json.requireStr("developerId")); null }
    route("POST", "api/v1/tasks/{id}/decline-claim") { store.declineClaim(user, store.task(p("id")), json.requireStr("developerId")); null }
    route("POST", "api/v1/tasks/{id}/unassign") { store.unassign(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/start") { store.start(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/submit-review") { store.submitReview(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/abandon") { store.abandon(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/archive") { store.archive(user, store.task(p("id"))); null }
    route("POST", "api/v1/tasks/{id}/review") { store.review(user, store.task(p("id")), json); null }
    route("POST", "api/v1/tasks/{id}/publish") {
        val t = store.task(p("id"))
        store.publish(user, t)
        jsonOf("task" to t)
    }
    route("POST", "api/v1/tasks/publish") {
        val u = requireRole("consultant", "admin")
        val (n, failed) = store.bulk(json.strList("ids") ?: badRequest("'ids' is required.")) { store.publish(u, it) }
        jsonOf("published" to n, "failed" to failed)
    }
    route("POST", "api/v1/tasks/archive") {
        val u = requireRole("consultant", "admin")
        val (n, failed) = store.bulk(json.strList("ids") ?: badRequest("'ids' is required.")) { store.archive(u, it) }
        jsonOf("archived" to n, "failed" to failed)
    }
    route("POST", "api/v1/tasks/{id}/subdivide") { Reply(202, jsonOf("jobId" to store.subdivide(user, store.task(p("id")), json))) }
    route("POST", "api/v1/tasks/{id}/extend") { Reply(202, jsonOf("jobId" to store.extend(user, store.task(p("id")), json))) }
    route("POST", "api/v1/tasks/{id}/assign-ai") { Reply(202, jsonOf("jobId" to store.assignAi(user, store.task(p("id")), json))) }
    route("POST", "api/v1/tasks/{id}/time") {
        val minutes = json.num("minutes")?.toInt() ?: badRequest("'minutes' is required.")
        Reply(201, jsonOf("entry" to store.logTime(user, store.task(p("id")), minutes, json.str("note"))))
    }
    route("POST", "api/v1/tasks/{id}/comments") {
        Reply(201, jsonOf("comment" to store.comment(user, store.task(p("id")), json.str("body").orEmpty())))
    }
}

/** A multipart part: its form name, file name, type and bytes. */
class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray)

fun Call.multipart(): List<Part> {
    val ct = req.getHeader("Content-Type").orEmpty()
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
        ?: badRequest("Expected a multipart/form-data body.", "bad_multipart")
    val out = mutableListOf<Part>()
    try {
        MultipartReader(Buffer().write(bytes), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty()
                val file = Regex("\\bfilename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out += Part(name, file, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
    } catch (e: java.io.IOException) {
        badRequest("Malformed multipart body.", "bad_multipart")
    }
    return out
}

/** Stores the `file` part of a multipart upload for [owner]. */
fun Call.storeUpload(owner: User, scope: String?): StoredFile {
    val part = multipart().firstOrNull { it.name == "file" } ?: badRequest("The 'file' part is missing.")
    val maxMb = store.number("maxUploadMb", 10.0)
    if (part.bytes.size > maxMb * 1024 * 1024) throw ApiError(413, "too_large", "Files are limited to ${maxMb.toInt()} MB.")
    val f = StoredFile(store.newId("fil"), part.fileName?.ifBlank { null } ?: "upload",
        part.type?.substringBefore(';')?.trim()?.ifEmpty { null } ?: "application/octet-stream", part.bytes, owner.id, scope, nowIso())
    store.files[f.id] = f
    return f
}

/** The user fields a search shows to anyone signed in. */
fun publicUser(u: User) = jsonOf("id" to u.id, "email" to u.email, "name" to u.name, "avatarFileId" to u.avatarFileId, "bio" to u.bio, "roles" to u.roles)

fun Router.userRoutes() {
    route("GET", "api/v1/profile") { jsonOf("user" to user) }
    route("PATCH", "api/v1/profile") {
        val u = user
        val b = json
        b.num("version")?.toInt()?.let { if (it != u.version) conflict("Your profile changed since you loaded it — reload and try again.", "version_conflict") }
        b.str("name")?.let { if (it.isBlank()) badRequest("Name can't be empty."); u.name = it.trim() }
        if (b.has("bio")) u.bio = b.str("bio")?.ifBlank { null }
        b.obj("contact")?.let { u.contact = inGson.fromJson(it, Contact::class.java) }
        b.obj("extra")?.let { ex -> u.extra = ex.entrySet().associate { it.key to plain(it.value) } }
        b.obj("settings")?.let { s ->
            s.str("theme")?.let { if (it.isBlank()) badRequest("Theme can't be empty."); u.settings.theme = it }
            s.str("navLayout")?.let { if (it.isBlank()) badRequest("Layout can't be empty."); u.settings.navLayout = it }
            s.bool("leaderboardOptOut")?.let { u.settings.leaderboardOptOut = it }
            s.obj("notifications")?.let { n ->
                val cur = u.settings.notifications ?: NotificationPrefs()
                u.settings.notifications = NotificationPrefs(n.bool("email") ?: cur.email, n.bool("inApp") ?: cur.inApp)
            }
        }
        u.version++
        u.updatedAt = nowIso()
        jsonOf("user" to u)
    }
    route("POST", "api/v1/profile/avatar") {
        val u = user
        val f = storeUpload(u, "avatar")
        if (!f.isImage) { store.files.remove(f.id); badRequest("An avatar must be an image.", "not_an_image") }
        u.avatarFileId = f.id
        u.version++
        u.updatedAt = nowIso()
        jsonOf("fileId" to f.id)
    }
    route("POST", "api/v1/files") {
        val u = user
        val scope = multipart().firstOrNull { it.name == "scope" }?.bytes?.toString(Charsets.UTF_8)?.trim()?.ifEmpty { null }
        Reply(201, storeUpload(u, scope).toJson())
    }
    route("GET", "files/{id}") {
        user
        val f = store.files[p("id")] ?: notFound("File")
        MockResponse().setHeader("Content-Type", f.mimeType)
            .setHeader("Content-Disposition", "inline; filename=\"${f.name.replace("\"", "")}\"")
            .setBody(Buffer().write(f.bytes))
    }
    route("GET", "api/v1/notifications") {
        val u = user
        val limit = qInt("limit", 20, 100)
        val cursor = q("cursor")
        val all = store.notifications.filter { n ->
            n.userId == u.id && (q("unread") != "true" || n.readAt == null) && (cursor == null || n.id < cursor)
        }.sortedByDescending { it.id }
        val page = all.take(limit)
        jsonOf("notifications" to page, "unread" to store.unreadCount(u.id),
            "nextCursor" to if (all.size > limit) page.last().id else null)
    }
    route("POST", "api/v1/notifications/read") {
        val u = user
        val ids = json.strList("ids").orEmpty().toSet()
        val now = nowIso()
        // An empty list marks every notification of the user read.
        val hit = store.notifications.filter { it.userId == u.id && it.readAt == null && (ids.isEmpty() || it.id in ids) }
        hit.forEach { it.readAt = now }
        jsonOf("marked" to hit.size)
    }
    route("GET", "api/v1/users") {
        val u = user
        val text = q("q")?.lowercase()
        jsonOf("users" to store.users.values.filter { o ->
            o.id != u.id && !o.disabled && (text == null || o.name.lowercase().contains(text) || o.email.lowercase().contains(text))
        }.sortedBy { it.name }.take(25).map { publicUser(it) })
    }
    route("GET", "api/v1/users/{id}/card") { user; jsonOf("card" to store.card(store.user(p("id")))) }
    route("GET", "api/v1/developer/metrics") {
        val dev = requireRole("developer")
        store.developerMetrics(dev, parseBound(q("from"), false), parseBound(q("to"), true))
    }
}

fun Router.messagingRoutes() {
    route("GET", "api/v1/conversations") {
        val u = user
        jsonOf("conversations" to store.conversations.values.filter { u.id in it.participantIds }
            .sortedByDescending { it.lastMessageAt ?: it.createdAt.orEmpty() }
            .map { store.summary(it, u.id) })
    }
    route("POST", "api/v1/conversations") {
        val u = user
        val kind = json.requireStr("kind")
        val others = json.strList("participantIds").orEmpty().filter { it != u.id }.distinct()
        others.forEach { id -> if (store.users[id]?.disabled != false) badRequest("Unknown participant '$id'.", "unknown_user") }
        val customerId = json.str("customerId")?.ifBlank { null }
        customerId?.let { store.customer(it) }
        if (kind == "dm") {
            if (others.size != 1) badRequest("A direct message needs exactly one other participant.")
            val pair = setOf(u.id, others[0])
            store.conversations.values.firstOrNull { it.kind == "dm" && it.participantIds.toSet() == pair }
                ?.let { return@route jsonOf("conversation" to it) }
        } else if (others.isEmpty()) badRequest("Add at least one participant.")
        val c = Conversation(store.newId("cnv"), kind, customerId, json.str("title")?.trim()?.ifEmpty { null }, u.id,
            (listOf(u.id) + others).toMutableList(), null, nowIso())
        store.conversations[c.id] = c
        Reply(201, jsonOf("conversation" to c))
    }
    route("GET", "api/v1/conversations/{id}/messages") {
        val c = store.conversationFor(user, p("id"))
        val limit = qInt("limit", 50, 200)
        val cursor = q("cursor")
        val older = store.messages.filter { it.conversationId == c.id && (cursor == null || it.id < cursor) }.sortedBy { it.id }
        val page = older.takeLast(limit)
        jsonOf("messages" to page, "nextCursor" to if (older.size > limit) page.first().id else null)
    }
    route("POST", "api/v1/conversations/{id}/messages") {
        val u = user
        val c = store.conversationFor(u, p("id"))
        Reply(201, jsonOf("message" to store.sendMessage(u, c, json.str("body").orEmpty(), json.strList("attachments").orEmpty())))
    }
    route("POST", "api/v1/conversations/{id}/read") {
        val u = user
        val c = store.conversationFor(u, p("id"))
        val now = nowIso()
        val hit = store.messages.filter { m -> m.conversationId == c.id && m.senderId != u.id && m.readBy.none { it.userId == u.id } }
        hit.forEach { it.readBy += ReadReceipt(u.id, now) }
        jsonOf("marked" to hit.size)
    }
}
