// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Endpoints for consultants (board, reviews, pool, metrics) and admins (users, customers, audit
// log, settings, service status). The ticketing systems and AI services get plain stand-ins.
package bbstub

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

private val TICKETING_TYPES = listOf("demo", "jira", "azure_devops", "youtrack", "wekan")

fun Router.consultantRoutes() {
    route("GET", "api/v1/consultant/board") {
        val u = requireRole("consultant", "admin")
        val cs = store.customers.values.filter { !it.archived && store.manages(u, it) }
        val ids = cs.map { it.id }.toSet()
        val statuses = q("status")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        val list = store.tasks.values.filter { t ->
            t.customerId in ids && (q("customerId") == null || t.customerId == q("customerId")) &&
                (if (statuses == null) t.status != "archived" else t.status in statuses)
        }.sortedByDescending { it.updatedAt.orEmpty() }
        jsonOf("customers" to cs.sortedBy { it.name }, "tasks" to list)
    }
    route("GET", "api/v1/consultant/reviews") {
        val u = requireRole("consultant", "admin")
        jsonOf("tasks" to store.tasks.values.filter { it.status == "in_review" && store.manages(u, it) }.sortedBy { it.updatedAt.orEmpty() })
    }
    route("GET", "api/v1/consultant/pool") {
        val u = requireRole("consultant", "admin")
        jsonOf("developers" to store.users.values.filter { it.roles.developer && !it.disabled }
            .sortedWith(compareByDescending<User> { it.id in u.pool }.thenBy { it.name })
            .map { d -> jsonOf("id" to d.id, "name" to d.name, "email" to d.email, "avatarFileId" to d.avatarFileId, "inPool" to (d.id in u.pool), "bio" to d.bio) })
    }
    route("POST", "api/v1/consultant/pool") {
        val u = requireRole("consultant", "admin")
        val d = store.user(json.requireStr("developerId"))
        if (!d.roles.developer) badRequest("${d.name} is not a developer.", "not_a_developer")
        if (d.id !in u.pool) u.pool += d.id
        null
    }
    route("DELETE", "api/v1/consultant/pool/{developerId}") {
        val u = requireRole("consultant", "admin")
        u.pool.remove(p("developerId"))
        null
    }
    route("GET", "api/v1/consultant/metrics") {
        val u = requireRole("consultant", "admin")
        q("customerId")?.let { if (!store.manages(u, store.customer(it))) forbidden("You don't manage that customer.") }
        store.consultantMetrics(u, q("customerId"), q("developerId"), parseBound(q("from"), false), parseBound(q("to"), true))
    }
}

private fun change(diff: MutableMap<String, Any?>, field: String, from: Any?, to: Any?) {
    if (from != to) diff[field] = mapOf("from" to from, "to" to to)
}

/** Applies the CustomerBody fields present in [b]; returns what changed. */
private fun Store.applyCustomer(c: Customer, b: JsonObject): Map<String, Any?> {
    val d = linkedMapOf<String, Any?>()
    b.str("name")?.let { if (it.isBlank()) badRequest("Name can't be empty."); change(d, "name", c.name, it.trim()); c.name = it.trim() }
    b.str("type")?.let { if (it !in TICKETING_TYPES) badRequest("Unknown ticketing type '$it'.", "unknown_type"); change(d, "type", c.ticketing.type, it); c.ticketing.type = it }
    b.str("baseUrl")?.let { change(d, "baseUrl", c.ticketing.baseUrl, it.trim()); c.ticketing.baseUrl = it.trim().ifEmpty { null } }
    b.str("projectKey")?.let { change(d, "projectKey", c.ticketing.projectKey, it.trim()); c.ticketing.projectKey = it.trim().ifEmpty { null } }
    b.num("pollIntervalSec")?.toInt()?.let { if (it < 10) badRequest("Poll interval must be at least 10 seconds."); change(d, "pollIntervalSec", c.ticketing.pollIntervalSec, it); c.ticketing.pollIntervalSec = it }
    b.num("defaultBudget")?.let { if (it < 0) badRequest("Budget can't be negative."); change(d, "defaultBudget", c.defaultBudget, it); c.defaultBudget = it }
    b.strList("consultantIds")?.let { ids ->
        ids.forEach { id -> if (users[id]?.roles?.consultant != true) badRequest("'$id' is not a consultant.", "not_a_consultant") }
        change(d, "consultantIds", c.consultantIds.toList(), ids.distinct())
        c.consultantIds = ids.distinct().toMutableList()
    }
    b.obj("credentials")?.let { cr ->
        val add = cr.entrySet().mapNotNull { (k, v) -> v.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }?.let { k to it } }
        if (add.isNotEmpty()) { c.credentials = c.credentials + add; d["credentials"] = "updated" }
    }
    b.bool("archived")?.let { change(d, "archived", c.archived, it); c.archived = it }
    c.ticketing.hasCredentials = c.credentials.isNotEmpty()
    return d
}

/**
 * Stand-in for a ticketing system's connection test: no network call. The demo system always
 * answers; the others "answer" when an http(s) base URL and a project key are set.
 */
private fun connectionCheck(type: String?, baseUrl: String?, projectKey: String?): JsonObject {
    if ((type ?: "demo") == "demo") return jsonOf("ok" to true, "latencyMs" to 3)
    val err = when {
        baseUrl.isNullOrBlank() || !Regex("^https?://\\S+$").matches(baseUrl) -> "Base URL is missing or is not an http(s) URL."
        projectKey.isNullOrBlank() -> "Project key is missing."
        else -> null
    }
    return if (err == null) jsonOf("ok" to true, "latencyMs" to 40 + baseUrl!!.length % 60)
    else jsonOf("ok" to false, "latencyMs" to 0, "error" to err)
}

private fun serviceJson(s: ServiceState) = jsonOf("healthy" to s.healthy, "breaker" to s.breaker, "latencyMs" to s.latencyMs, "error" to s.error)

fun Router.adminRoutes() {
    // ---- users ----
    route("GET", "api/v1/admin/users") {
        requireRole("admin")
        val text = q("q")?.lowercase()
        val role = q("role")
        jsonOf("users" to store.users.values.filter { u ->
            (text == null || u.name.lowercase().contains(text) || u.email.lowercase().contains(text)) && (role == null || u.roles.has(role))
        }.sortedBy { it.name })
    }
    route("PATCH", "api/v1/admin/users/{id}") {
        val admin = requireRole("admin")
        val u = store.user(p("id"))
        val b = json
        val d = linkedMapOf<String, Any?>()
        b.str("name")?.let { if (it.isBlank()) badRequest("Name can't be empty."); change(d, "name", u.name, it.trim()); u.name = it.trim() }
        b.str("email")?.let { e ->
            if (store.userByEmail(e)?.let { it.id != u.id } == true) conflict("That email is already registered.", "email_taken")
            change(d, "email", u.email, e.trim()); u.email = e.trim()
        }
        b.obj("roles")?.let { r ->
            val next = Roles(r.bool("admin") ?: u.roles.admin, r.bool("consultant") ?: u.roles.consultant, r.bool("developer") ?: u.roles.developer)
            if (u.id == admin.id && !next.admin) badRequest("You can't remove your own admin role.", "self_lockout")
            change(d, "roles", u.roles.toString(), next.toString())
            u.roles = next
        }
        b.bool("disabled")?.let {
            if (u.id == admin.id && it) badRequest("You can't disable your own account.", "self_lockout")
            change(d, "disabled", u.disabled, it); u.disabled = it
            if (it) store.revokeSessions(u.id)
        }
        // Only true forces a change; false (the users screen's switch left off) keeps what is set.
        (b.bool("mustChangePassword") ?: b.bool("forcePasswordReset"))?.takeIf { it }?.let { change(d, "mustChangePassword", u.mustChangePassword, it); u.mustChangePassword = it }
        if (d.isNotEmpty()) {
            u.version++
            u.updatedAt = nowIso()
            store.audit(admin, "user.update", "user", u.id, d)
        }
        jsonOf("user" to u)
    }
    route("DELETE", "api/v1/admin/users/{id}") {
        val admin = requireRole("admin")
        val u = store.user(p("id"))
        if (u.id == admin.id) badRequest("You can't delete your own account.", "self_lockout")
        store.users.remove(u.id)
        store.revokeSessions(u.id)
        store.users.values.forEach { it.pool.remove(u.id) }
        store.customers.values.forEach { it.consultantIds.remove(u.id) }
        store.audit(admin, "user.delete", "user", u.id, mapOf("email" to u.email))
        null
    }

    // ---- customers ----
    route("GET", "api/v1/admin/customers") {
        requireRole("admin")
        val all = q("includeArchived") == "true"
        jsonOf("customers" to store.customers.values.filter { all || !it.archived }.sortedBy { it.name })
    }
    route("POST", "api/v1/admin/customers") {
        val admin = requireRole("admin")
        json.requireStr("name")
        val now = nowIso()
        val c = Customer(id = store.newId("cus"), createdAt = now, updatedAt = now)
        val d = store.applyCustomer(c, json)
        store.customers[c.id] = c
        store.audit(admin, "customer.create", "customer", c.id, d)
        Reply(201, jsonOf("customer" to c))
    }
    route("POST", "api/v1/admin/customers/test-connection") {
        requireRole("admin")
        connectionCheck(json.str("type"), json.str("baseUrl"), json.str("projectKey"))
    }
    route("GET", "api/v1/admin/customers/{id}") { requireRole("admin"); jsonOf("customer" to store.customer(p("id"))) }
    route("PATCH", "api/v1/admin/customers/{id}") {
        val admin = requireRole("admin")
        val c = store.customer(p("id"))
        json.num("version")?.toInt()?.let { if (it != c.version) conflict("This project changed since you loaded it — reload and try again.", "version_conflict") }
        val d = store.applyCustomer(c, json)
        if (d.isNotEmpty()) {
            c.version++
            c.updatedAt = nowIso()
            store.audit(admin, "customer.update", "customer", c.id, d)
        }
        jsonOf("customer" to c)
    }
    route("DELETE", "api/v1/admin/customers/{id}") {
        val admin = requireRole("admin")
        val c = store.customer(p("id"))
        store.customers.remove(c.id)
        // Its tasks stay, archived, so history and metrics keep them.
        store.tasks.values.filter { it.customerId == c.id && it.status != "archived" }.forEach { t -> t.status = "archived"; store.touch(t, admin, "archived") }
        store.audit(admin, "customer.delete", "customer", c.id, mapOf("name" to c.name))
        null
    }
    route("POST", "api/v1/admin/customers/{id}/test-connection") {
        requireRole("admin")
        val c = store.customer(p("id"))
        connectionCheck(c.ticketing.type, c.ticketing.baseUrl, c.ticketing.projectKey)
    }
    // Stand-in for a ticketing sync: records the outcome of the connection check; the demo
    // system "imports" one new ticket per sync.
    route("POST", "api/v1/admin/customers/{id}/sync-now") {
        val admin = requireRole("admin")
        val c = store.customer(p("id"))
        if (c.archived) conflict("Archived projects don't sync.")
        val r = connectionCheck(c.ticketing.type, c.ticketing.baseUrl, c.ticketing.projectKey)
        val ok = r.bool("ok") == true
        c.ticketing.lastSyncAt = nowIso()
        c.ticketing.lastSyncStatus = if (ok) "ok" else "error"
        c.ticketing.lastSyncError = r.str("error")
        if (ok && c.ticketing.type == "demo") {
            val n = store.tasks.values.count { it.customerId == c.id && it.external?.system == "demo" } + 1
            val now = nowIso()
            val t = Task(id = store.newId("tsk"), customerId = c.id, consultantId = c.consultantIds.firstOrNull().orEmpty(),
                external = External("demo", "DEMO-$n", null, "story"), title = "Demo ticket $n",
                description = "Imported by the demo ticketing stand-in.", budget = c.defaultBudget, bounty = c.defaultBudget,
                createdAt = now, updatedAt = now)
            store.tasks[t.id] = t
            store.boardEvent("task.created", t)
        }
        store.audit(admin, "customer.sync", "customer", c.id, mapOf("status" to c.ticketing.lastSyncStatus))
        Reply(202)
    }

    // ---- audit, settings, status ----
    route("GET", "api/v1/admin/audit-log") {
        requireRole("admin")
        val cursor = q("cursor")
        val all = store.audit.filter { a ->
            (q("actorId") == null || a.actorId == q("actorId")) && (q("entityId") == null || a.entityId == q("entityId")) &&
                (cursor == null || a.id < cursor)
        }.sortedByDescending { it.id }
        val page = all.take(20)
        jsonOf("entries" to page, "nextCursor" to if (all.size > page.size) page.last().id else null)
    }
    route("GET", "api/v1/admin/settings") { requireRole("admin"); store.settings.deepCopy() }
    route("PATCH", "api/v1/admin/settings") {
        val admin = requireRole("admin")
        val d = linkedMapOf<String, Any?>()
        val next = store.settings.deepCopy()
        for ((k, v) in json.entrySet()) {
            val orig = next.get(k) ?: badRequest("Unknown setting '$k'.", "unknown_setting")
            if (!orig.isJsonPrimitive) badRequest("'$k' is read-only.", "read_only")
            if (!v.isJsonPrimitive) badRequest("'$k' must be a plain value.")
            val o = orig.asJsonPrimitive
            val value: JsonPrimitive = when {
                o.isBoolean -> if (v.asJsonPrimitive.isBoolean) v.asJsonPrimitive else badRequest("'$k' must be true or false.")
                o.isNumber -> {
                    val n = v.asString.toDoubleOrNull() ?: badRequest("'$k' must be a number.")
                    if (n == Math.floor(n) && o.asString.none { it == '.' || it == 'e' || it == 'E' }) JsonPrimitive(n.toLong()) else JsonPrimitive(n)
                }
                else -> JsonPrimitive(v.asString)
            }
            change(d, k, plain(orig), plain(value))
            next.add(k, value)
        }
        store.settings = next
        if (d.isNotEmpty()) store.audit(admin, "settings.update", "settings", null, d)
        next.deepCopy()
    }
    route("GET", "api/v1/service-health") {
        user
        jsonOf("atomizer" to serviceJson(store.services.getValue("atomizer")), "workPerformer" to serviceJson(store.services.getValue("workPerformer")))
    }
    // Stand-in status: the AI services are simulated and the sync workers are the customers'
    // ticketing syncs as last recorded.
    route("GET", "api/v1/admin/service-status") {
        requireRole("admin")
        val out = JsonObject()
        store.services.forEach { (k, s) -> out.add(k, serviceJson(s)) }
        out.add("syncWorkers", toTree(store.customers.values.filter { !it.archived }.map { c ->
            jsonOf("id" to "sync-${c.id}", "name" to c.name, "state" to (c.ticketing.lastSyncStatus ?: "idle"),
                "healthy" to (c.ticketing.lastSyncStatus != "error"))
        }))
        out.add("queues", jsonOf("atomize" to 0, "perform" to store.tasks.values.count { it.assignee?.kind == "ai" && it.status == "in_progress" }))
        out.addProperty("uptimeSeconds", java.time.Duration.between(store.startedAt, java.time.Instant.now()).seconds)
        out
    }
}
