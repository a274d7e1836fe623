// Stand-in for the BountyBoard app's server, written for local runs and tests; not the real server.
// Leaderboard and metrics, computed from the stored tasks: an approved task counts for its human
// assignee, at the time of its approving review.
package bbstub

import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant

/** When the task was approved: its last approving review, else its last update. */
fun approvedAt(t: Task): Instant? =
    parseTime(t.timeline.lastOrNull { it.event == "reviewed" && it.data?.get("decision") == "approve" }?.at ?: t.updatedAt)

private fun reviews(t: Task) = t.timeline.filter { it.event == "reviewed" }

private fun inRange(i: Instant?, from: Instant?, to: Instant?) =
    i != null && (from == null || !i.isBefore(from)) && (to == null || !i.isAfter(to))

/** `{ entries: [LeaderboardEntry] }`: developers with approved work, best first, opted-out ones left out. */
fun Store.leaderboard(): JsonObject {
    val rows = tasks.values.filter { it.status == "approved" && it.humanAssignee != null }
        .groupBy { it.humanAssignee!! }
        .mapNotNull { (devId, done) ->
            val u = users[devId]?.takeIf { !it.disabled && !it.settings.leaderboardOptOut } ?: return@mapNotNull null
            Triple(u, round(done.sumOf { it.bounty }), done.size)
        }
        .sortedWith(compareByDescending<Triple<User, Double, Int>> { it.second }.thenByDescending { it.third }.thenBy { it.first.name })
    var rank = 0
    var prev: Pair<Double, Int>? = null
    val entries = rows.mapIndexed { i, (u, total, count) ->
        if (prev != total to count) rank = i + 1
        prev = total to count
        jsonOf("developerId" to u.id, "name" to u.name, "avatarFileId" to u.avatarFileId,
            "totalBounty" to total, "tasksCompleted" to count, "rank" to rank)
    }
    return jsonOf("entries" to entries)
}

/**
 * The Metrics shape both metrics screens read: totalBounty, tasksCompleted, approvalRate (0..1,
 * only when there were reviews), avgLeadTimeHours (published to approved, only when there is a
 * completed task), timeLoggedMinutes, boardDepth, series (weekly buckets, Monday's date),
 * byCustomer and, for consultants, byDeveloper (`{key, label, totalBounty, tasksCompleted}`).
 */
fun Store.metrics(
    scope: List<Task>,
    from: Instant?,
    to: Instant?,
    timeLog: List<TimeLogEntry>,
    boardDepth: Int,
    byDeveloper: Boolean,
): JsonObject {
    val done = scope.filter { it.status == "approved" && inRange(approvedAt(it), from, to) }
    val decisions = scope.flatMap { reviews(it) }.filter { inRange(parseTime(it.at), from, to) }
    val leads = done.mapNotNull { t ->
        val start = parseTime(t.publishedAt ?: t.createdAt) ?: return@mapNotNull null
        Duration.between(start, approvedAt(t)).toMinutes() / 60.0
    }
    val out = JsonObject()
    out.addProperty("totalBounty", round(done.sumOf { it.bounty }))
    out.addProperty("tasksCompleted", done.size)
    if (decisions.isNotEmpty())
        out.addProperty("approvalRate", round(decisions.count { it.data?.get("decision") == "approve" }.toDouble() / decisions.size, 3))
    if (leads.isNotEmpty()) out.addProperty("avgLeadTimeHours", round(leads.average(), 1))
    out.addProperty("timeLoggedMinutes", timeLog.filter { inRange(parseTime(it.at), from, to) }.sumOf { it.minutes.toLong() })
    out.addProperty("boardDepth", boardDepth)
    out.add("series", toTree(done.groupBy { weekBucket(approvedAt(it)!!) }.toSortedMap().map { (bucket, ts) ->
        jsonOf("bucket" to bucket, "amount" to round(ts.sumOf { it.bounty }), "count" to ts.size)
    }))
    out.add("byCustomer", toTree(breakdown(done, { it.customerId }) { customers[it]?.name ?: it }))
    if (byDeveloper) out.add("byDeveloper", toTree(breakdown(done, { it.humanAssignee.orEmpty() }) { users[it]?.name ?: "AI" }))
    return out
}

private fun breakdown(done: List<Task>, key: (Task) -> String, label: (String) -> String) =
    done.groupBy(key).map { (k, ts) ->
        jsonOf("key" to k, "label" to label(k), "totalBounty" to round(ts.sumOf { it.bounty }), "tasksCompleted" to ts.size)
    }.sortedByDescending { it.get("totalBounty").asDouble }

fun Store.developerMetrics(dev: User, from: Instant?, to: Instant?): JsonObject {
    val mine = tasks.values.filter { it.humanAssignee == dev.id }
    val log = tasks.values.flatMap { it.timeLog }.filter { it.developerId == dev.id }
    val board = boardCustomers(dev).map { it.id }.toSet()
    val depth = tasks.values.count { it.customerId in board && it.status in listOf("published", "claim_requested") }
    return metrics(mine, from, to, log, depth, byDeveloper = false)
}

fun Store.consultantMetrics(u: User, customerId: String?, developerId: String?, from: Instant?, to: Instant?): JsonObject {
    val scope = tasks.values.filter { t ->
        manages(u, customers[t.customerId]) &&
            (customerId == null || t.customerId == customerId) &&
            (developerId == null || t.humanAssignee == developerId)
    }
    val log = scope.flatMap { it.timeLog }.filter { developerId == null || it.developerId == developerId }
    val depth = scope.count { it.status in listOf("published", "claim_requested") }
    return metrics(scope, from, to, log, depth, byDeveloper = true)
}
