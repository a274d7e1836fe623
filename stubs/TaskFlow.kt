// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Task status moves, as the app's task screen offers them:
// imported/atomized -> published -> claim_requested -> assigned -> in_progress -> in_review
// -> approved | changes_requested (-> in_progress again); abandon/unassign return a task to
// published; archive ends it. Subdivide, extend and assign-ai stand in for the AI services.
package bbstub

import com.google.gson.JsonObject

private val HELD = listOf("assigned", "in_progress", "changes_requested")

/** Records a timeline entry, bumps the version and tells every open board. */
fun Store.touch(t: Task, actor: User?, event: String, data: Map<String, Any?>? = null, boardEvent: String = "task.updated") {
    val now = nowIso()
    t.timeline += TimelineEntry(now, actor?.id, event, data?.filterValues { it != null })
    t.updatedAt = now
    t.version++
    boardEvent(boardEvent, t)
}

private fun Store.requireManager(u: User, t: Task) {
    if (!u.roles.admin && !u.roles.consultant) forbidden("Only consultants can do that.")
    if (!manages(u, t)) forbidden("This task belongs to a customer you don't manage.")
}

private fun requireAssignee(u: User, t: Task) {
    if (!u.roles.developer) forbidden("Only developers can do that.")
    if (t.humanAssignee != u.id) forbidden("Only the assigned developer can do that.", "not_assignee")
}

private fun requireStatus(t: Task, vararg allowed: String) {
    if (t.status !in allowed) conflict("Not possible while the task is ${t.status.replace('_', ' ')}.")
}

private fun Store.tellConsultants(t: Task, kind: String, title: String, body: String, except: String? = null) =
    consultantsOf(t).filter { it != except }.forEach { notify(it, kind, title, body, "tasks/${t.id}") }

private fun Store.nameOf(id: String?) = id?.let { users[it]?.name } ?: "Someone"

/** After the last claim goes, a claim_requested task is open again. */
private fun reopenIfUnclaimed(t: Task) {
    if (t.claimRequests.isEmpty() && t.status == "claim_requested") t.status = "published"
}

fun Store.claim(dev: User, t: Task, note: String?) {
    if (!dev.roles.developer) forbidden("Only developers can request tasks.")
    requireStatus(t, "published", "claim_requested")
    val c = customers[t.customerId]
    if (c == null || !inPoolOf(dev.id, c)) forbidden("This task is not on your board.")
    if (t.claimRequests.any { it.developerId == dev.id }) conflict("You already asked for this task.", "already_claimed")
    val limit = number("maxOpenClaims", 0.0).toInt()
    if (limit > 0 && tasks.values.count { x -> x.claimRequests.any { it.developerId == dev.id } } >= limit)
        conflict("You already have $limit open requests.", "claim_limit")
    t.claimRequests += ClaimRequest(dev.id, note?.trim()?.ifEmpty { null }, nowIso())
    t.status = "claim_requested"
    touch(t, dev, "claim_requested", mapOf("note" to note))
    tellConsultants(t, "claim_requested", "New claim request", "${dev.name} asked for “${t.title}”.")
}

fun Store.withdrawClaim(dev: User, t: Task) {
    if (!t.claimRequests.removeIf { it.developerId == dev.id }) conflict("You have no request on this task.", "no_claim")
    reopenIfUnclaimed(t)
    touch(t, dev, "claim_withdrawn")
}

fun Store.approveClaim(mgr: User, t: Task, devId: String) {
    requireManager(mgr, t)
    requireStatus(t, "published", "claim_requested")
    if (t.claimRequests.none { it.developerId == devId }) conflict("That developer has no request on this task.", "no_claim")
    val others = t.claimRequests.map { it.developerId }.filter { it != devId }
    t.claimRequests.clear()
    t.assignee = Assignee("human", devId, null)
    t.status = "assigned"
    touch(t, mgr, "claim_approved", mapOf("developerId" to devId))
    notify(devId, "claim_approved", "Claim approved", "You can start on “${t.title}”.", "tasks/${t.id}")
    others.forEach { notify(it, "claim_declined", "Claim declined", "“${t.title}” went to another developer.", "board") }
}

fun Store.declineClaim(mgr: User, t: Task, devId: String) {
    requireManager(mgr, t)
    if (!t.claimRequests.removeIf { it.developerId == devId }) conflict("That developer has no request on this task.", "no_claim")
    reopenIfUnclaimed(t)
    touch(t, mgr, "claim_declined", mapOf("developerId" to devId))
    notify(devId, "claim_declined", "Claim declined", "Your request for “${t.title}” was declined.", "board")
}

fun Store.start(dev: User, t: Task) {
    requireAssignee(dev, t)
    requireStatus(t, "assigned", "changes_requested")
    t.status = "in_progress"
    touch(t, dev, "started")
}

fun Store.submitReview(dev: User, t: Task) {
    requireAssignee(dev, t)
    requireStatus(t, "in_progress")
    t.status = "in_review"
    touch(t, dev, "submitted")
    tellConsultants(t, "review_requested", "Ready for review", "${dev.name} submitted “${t.title}”.")
}

fun Store.review(mgr: User, t: Task, body: JsonObject) {
    requireManager(mgr, t)
    requireStatus(t, "in_review")
    val approve = when (body.requireStr("decision").lowercase()) {
        "approve", "approved" -> true
        "changes", "changes_requested", "request_changes", "reject" -> false
        else -> badRequest("decision must be 'approve' or 'changes'.")
    }
    val note = body.str("note")?.trim()?.ifEmpty { null }
    val checklist = body.get("checklist")?.takeIf { it.isJsonArray }?.let { plain(it) }
    t.status = if (approve) "approved" else "changes_requested"
    touch(t, mgr, "reviewed", mapOf("decision" to if (approve) "approve" else "changes", "note" to note, "checklist" to checklist))
    val dev = t.humanAssignee ?: return
    if (approve) notify(dev, "review_approved", "Work approved", "“${t.title}” was approved: ◈ ${round(t.bounty)}.", "tasks/${t.id}")
    else notify(dev, "changes_requested", "Changes requested", note ?: "“${t.title}” needs changes.", "tasks/${t.id}")
}

fun Store.abandon(dev: User, t: Task) {
    requireAssignee(dev, t)
    requireStatus(t, *HELD.toTypedArray())
    t.assignee = null
    t.status = "published"
    touch(t, dev, "abandoned")
    tellConsultants(t, "task_abandoned", "Task returned", "${dev.name} abandoned “${t.title}”.")
}

fun Store.unassign(mgr: User, t: Task) {
    requireManager(mgr, t)
    requireStatus(t, *(HELD + "in_review").toTypedArray())
    val dev = t.humanAssignee
    t.assignee = null
    t.status = "published"
    touch(t, mgr, "unassigned", mapOf("developerId" to dev))
    dev?.let { notify(it, "task_unassigned", "Unassigned", "“${t.title}” went back to the board.", "board") }
}

fun Store.publish(mgr: User, t: Task) {
    requireManager(mgr, t)
    requireStatus(t, "atomized")
    t.status = "published"
    t.publishedAt = nowIso()
    touch(t, mgr, "published")
}

fun Store.archive(mgr: User, t: Task) {
    requireManager(mgr, t)
    if (t.status == "archived") conflict("The task is already archived.")
    t.status = "archived"
    touch(t, mgr, "archived")
}

/** Runs [op] on each id; ids that fail (unknown, not allowed, wrong status) are listed, not thrown. */
fun Store.bulk(ids: List<String>, op: (Task) -> Unit): Pair<Int, List<String>> {
    var done = 0
    val failed = mutableListOf<String>()
    for (id in ids.distinct()) {
        try { op(task(id)); done++ } catch (e: ApiError) { failed += id }
    }
    return done to failed
}

fun Store.patchTask(mgr: User, t: Task, body: JsonObject) {
    requireManager(mgr, t)
    if (t.status in listOf("approved", "archived")) conflict("Approved and archived tasks can't be edited.", "read_only")
    val version = body.num("version")?.toInt() ?: badRequest("'version' is required.")
    if (version != t.version) conflict("This task changed since you loaded it — reload and try again.", "version_conflict")
    val changed = mutableListOf<String>()
    body.str("title")?.let { if (it.isBlank()) badRequest("Title can't be empty."); t.title = it.trim(); changed += "title" }
    body.str("description")?.let { t.description = it; changed += "description" }
    body.strList("acceptanceCriteria")?.let { ac -> t.acceptanceCriteria = ac.map { it.trim() }.filter { it.isNotEmpty() }.toMutableList(); changed += "acceptanceCriteria" }
    body.num("effortCoefficient")?.let { if (it < 0) badRequest("Effort can't be negative."); t.effortCoefficient = it; changed += "effortCoefficient" }
    body.num("budget")?.let { if (it < 0) badRequest("Budget can't be negative."); t.budget = it; changed += "budget" }
    t.bounty = round(t.effortCoefficient * t.budget)
    if (body.bool("cascadeBudget") == true && body.num("budget") != null) {
        tasks.values.filter { it.parentId == t.id && it.status !in listOf("approved", "archived") }.forEach { c ->
            c.budget = t.budget
            c.bounty = round(c.effortCoefficient * c.budget)
            touch(c, mgr, "edited", mapOf("fields" to listOf("budget"), "cascadedFrom" to t.id))
        }
    }
    touch(t, mgr, "edited", mapOf("fields" to changed))
}

fun Store.comment(u: User, t: Task, body: String): Comment {
    if (!canView(u, t)) forbidden("You can't see this task.")
    if (body.isBlank()) badRequest("A comment can't be empty.")
    val c = Comment(newId("cmt"), u.id, body.trim(), nowIso())
    t.comments += c
    touch(t, u, "commented", mapOf("commentId" to c.id))
    (consultantsOf(t) + listOfNotNull(t.humanAssignee)).distinct().filter { it != u.id }
        .forEach { notify(it, "comment", "New comment", "${u.name} on “${t.title}”: ${c.body.take(100)}", "tasks/${t.id}") }
    return c
}

fun Store.logTime(dev: User, t: Task, minutes: Int, note: String?): TimeLogEntry {
    requireAssignee(dev, t)
    requireStatus(t, *HELD.toTypedArray())
    if (minutes !in 1..1440) badRequest("Minutes must be between 1 and 1440.")
    val e = TimeLogEntry(dev.id, minutes, note?.trim()?.ifEmpty { null }, nowIso())
    t.timeLog += e
    touch(t, dev, "time_logged", mapOf("minutes" to minutes))
    return e
}

private fun Store.requireService(name: String) {
    val s = services[name] ?: return
    if (!s.healthy) throw ApiError(503, "service_unavailable", "The ${if (name == "atomizer") "atomizer" else "work performer"} is unavailable.")
}

private fun Store.child(parent: Task, title: String, description: String, criteria: List<String>, budget: Double, origin: String, note: String?): Task {
    val now = nowIso()
    val c = Task(
        id = newId("tsk"), customerId = parent.customerId, consultantId = parent.consultantId, origin = origin,
        parentId = parent.id, rootId = parent.rootId ?: parent.id, title = title, description = description,
        acceptanceCriteria = criteria.toMutableList(), effortCoefficient = parent.effortCoefficient, budget = budget,
        bounty = round(parent.effortCoefficient * budget), status = "atomized", atomizationNote = note,
        createdAt = now, updatedAt = now,
    )
    tasks[c.id] = c
    return c
}

/**
 * Stand-in for the atomizer: splits the task at once into child tasks (one per acceptance
 * criterion, kept within the constraints; two by default) and returns a job id.
 */
fun Store.subdivide(mgr: User, t: Task, body: JsonObject): String {
    requireManager(mgr, t)
    requireStatus(t, "imported", "atomized")
    requireService("atomizer")
    val cons = body.obj("constraints")
    val min = cons?.num("minTasks")?.toInt() ?: 2
    val max = cons?.num("maxTasks")?.toInt() ?: maxOf(min, 5)
    if (min < 1 || max < min) badRequest("Bad task-count constraints.")
    val open = tasks.values.filter { it.parentId == t.id && it.status in listOf("imported", "atomized") }
    if (open.isNotEmpty() && body.bool("confirmReplace") != true)
        conflict("This task already has unpublished parts; confirm to replace them.", "children_exist")
    open.forEach { it.status = "archived"; touch(it, mgr, "replaced") }
    val note = body.str("note")?.trim()?.ifEmpty { null }
    val criteria = t.acceptanceCriteria.ifEmpty { listOf("") }
    val n = criteria.size.coerceIn(min, max)
    val jobId = newId("job")
    val parts = (0 until n).map { i ->
        val chunk = criteria.filterIndexed { j, _ -> j % n == i }.filter { it.isNotBlank() }
        child(t, "${t.title} (part ${i + 1}/$n)", t.description, chunk, round(t.budget / n), "subdivided",
            note ?: "Split by the atomizer stand-in.")
    }
    if (t.status == "imported") t.status = "atomized"
    touch(t, mgr, "subdivided", mapOf("jobId" to jobId, "children" to parts.map { it.id }, "note" to note))
    parts.forEach { boardEvent("task.created", it) }
    return jobId
}

/** Stand-in for the atomizer's extension: creates the described parallel task at once. */
fun Store.extend(mgr: User, t: Task, body: JsonObject): String {
    requireManager(mgr, t)
    requireStatus(t, "imported", "atomized")
    requireService("atomizer")
    val note = body.requireStr("note")
    val budget = customers[t.customerId]?.defaultBudget?.takeIf { it > 0 } ?: t.budget
    val jobId = newId("job")
    val c = child(t, note.lineSequence().first().take(80), note, emptyList(), budget, "extended", "Extension of ${t.id}.")
    touch(t, mgr, "extended", mapOf("jobId" to jobId, "childId" to c.id))
    boardEvent("task.created", c)
    return jobId
}

/** Stand-in for the work performer: hands the task to an AI job, which takes it in progress. */
fun Store.assignAi(mgr: User, t: Task, body: JsonObject): String {
    requireManager(mgr, t)
    requireStatus(t, "published", "claim_requested")
    requireService("workPerformer")
    val ctx = body.obj("context") ?: JsonObject()
    val jobId = newId("job")
    val claimants = t.claimRequests.map { it.developerId }
    t.claimRequests.clear()
    t.assignee = Assignee("ai", null, jobId)
    t.status = "in_progress"
    touch(t, mgr, "assigned_ai", mapOf("jobId" to jobId, "repositoryUrl" to ctx.str("repositoryUrl"),
        "branch" to ctx.str("branch"), "instructions" to ctx.str("instructions")))
    claimants.forEach { notify(it, "claim_declined", "Claim declined", "“${t.title}” was given to the work performer.", "board") }
    return jobId
}
