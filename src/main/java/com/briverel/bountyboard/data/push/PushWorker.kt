package com.briverel.bountyboard.data.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.briverel.bountyboard.BountyBoardApp
import com.briverel.bountyboard.ui.nav.Routes
import com.briverel.bountyboard.ui.util.parseInstant
import kotlinx.coroutines.flow.first

/**
 * Background check for new alerts + new messages, run by WorkManager.
 * The first run only seeds state (no spam for existing items); subsequent
 * runs notify only on items newer than the last one seen. Does nothing
 * while push is disabled or there is no session.
 */
class PushWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Returning success rather than failure stops WorkManager from retrying when there is
        // nothing to do.
        val app = applicationContext as? BountyBoardApp ?: return Result.success()
        val container = app.container
        val store = PushStateStore(applicationContext)

        if (!container.settings.pushEnabled.first()) return Result.success()
        val host = container.currentHost() ?: return Result.success()
        if (!container.cookieJar.hasSession(host)) return Result.success()

        val seeded = store.seeded()
        var lastNotifId = store.lastNotificationId()
        val convSeen = store.convSeen().toMutableMap()
        var failed = false

        // 1) Notifications
        try {
            val notifications = container.repo.call {
                it.notifications(unread = true, limit = 25)
            }.notifications.filter { it.isUnread }

            val fresh = notifications
                .filter { lastNotifId == null || it.id > lastNotifId!! }
                .sortedBy { it.id } // ascending so notifications fire oldest-first
            if (seeded) {
                for (n in fresh) PushNotifier.notifyAlert(applicationContext, n)
            }
            // Takes the highest id from all unread items, not just fresh ones, so the unseeded
            // first run still records a baseline.
            notifications.maxByOrNull { it.id }?.let {
                if (lastNotifId == null || it.id > lastNotifId!!) lastNotifId = it.id
            }
        } catch (e: Exception) {
            // Inbox failure is non-fatal; still try conversations.
            failed = true
        }

        // 2) Conversations
        try {
            val conversations = container.repo.call { it.conversations() }.conversations
            for (c in conversations) {
                val last = c.lastMessageAt
                val prevSeen = convSeen[c.id]
                // A conversation without lastMessageAt never notifies and is never recorded.
                val isNew = last != null && (prevSeen == null || isAfter(last, prevSeen))
                if (seeded && c.unread > 0 && isNew) {
                    PushNotifier.notifyMessage(
                        applicationContext,
                        id = ("m" + c.id).hashCode(),
                        title = c.title?.ifBlank { null } ?: "New message",
                        body = if (c.unread == 1) "New message" else "${c.unread} new messages",
                        route = Routes.conversation(c.id),
                    )
                }
                // Recorded even when unread is zero, so only messages newer than this timestamp
                // trigger a notification.
                if (last != null) convSeen[c.id] = last
            }
        } catch (e: Exception) {
            // Non-fatal.
            failed = true
        }

        // State is saved even when a fetch failed, but only a run whose fetches both succeeded
        // seeds it, so later runs notify only on items newer than a real baseline.
        store.update(seeded = seeded || !failed, lastNotificationId = lastNotifId, convSeen = convSeen)
        return Result.success()
    }

    /** Lenient timestamp comparison; falls back to string order when either value can't be parsed. */
    private fun isAfter(a: String, b: String): Boolean {
        val da = parseInstant(a)
        val db = parseInstant(b)
        // String order matches time order only when both values share one fixed-width format.
        return if (da != null && db != null) da.after(db) else a > b
    }
}
