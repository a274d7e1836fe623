/*
 * Exercises notification delivery under Robolectric: the in-app notifications list and its bell
 * badge, the periodic push work run through the WorkManager test driver, and the live socket with
 * its background service. Tests cause events by writing to the stub store under its lock, which
 * the stub turns into API responses and socket frames, then read the posted system notifications
 * from the shadow NotificationManager. A tap is replayed by handing a notification's saved content
 * intent to the running activity as a new intent. The push worker tests first enable push and
 * clear the saved push state, so the worker starts unseeded.
 */
package com.briverel.bountyboard

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.briverel.bountyboard.data.push.LiveSocketService
import com.briverel.bountyboard.data.push.PushNotifier
import com.briverel.bountyboard.data.push.PushStateStore
import com.briverel.bountyboard.ui.nav.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTestBase() {
    override val signInAs = "dev@bb.test" to "dev12345"

    private val store get() = stub.store

    /**
     * Reads the developer's unread count straight from the store, the value the screen's counters
     * are checked against.
     */
    private fun unreadOfDev() = synchronized(store.lock) { store.unreadCount("usr_dev") }

    /** The system notifications posted so far, but the live service's own ongoing one. */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId != PushNotifier.CHANNEL_LIVE }

    /**
     * Title and text come from the notification's extras; either is null when it was never set.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    /** Runs the periodic push work that the shell enqueued once through WorkManager, its period and constraints met. */
    private fun runPushWork() {
        // Waits for the shell to enqueue the work; single() then fails if more than one push work
        // entry exists.
        waitUntilState { pushWork().isNotEmpty() }
        val before = pushWork().single()
        // !! fails if WorkManager was not set up through the test helper; marking both the
        // constraints and the period delay as met lets the driver run the periodic work now
        // instead of waiting.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(before.id); setPeriodDelayMet(before.id) }
        // A finished run is enqueued again for the next period.
        waitUntilState { pushWork().single().let { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > before.nextScheduleTimeMillis } }
    }

    /**
     * Posts a message as the consultant into conversation cnv_1 with no attachments, the same
     * conversation the developer's seeded message comes from.
     */
    private fun consultantWrites(body: String) = synchronized(store.lock) {
        store.sendMessage(store.user("usr_cons"), store.conversations.getValue("cnv_1"), body, emptyList())
    }

    /** Waits until the shell's bell badge shows [count] (null: no badge). */
    private fun badgeShows(count: String?) = compose.waitUntil(10_000) {
        // Text matches are exact, so "3 UNREAD" is not picked up; for null, listOfNotNull gives an
        // empty list, which passes only when neither "3" nor "2" is on screen.
        val badges = compose.onAllNodesWithText("3").fetchSemanticsNodes() + compose.onAllNodesWithText("2").fetchSemanticsNodes()
        badges.map { it.config[SemanticsProperties.Text].joinToString() } == listOfNotNull(count)
    }

    /** Taps [n]: its intent reaches the running MainActivity as the system delivers it. */
    private fun tap(n: Notification) {
        // The shadow exposes the intent wrapped by the PendingIntent, which is what the system
        // would deliver on a tap.
        val intent = shadowOf(n.contentIntent).savedIntent
        compose.runOnUiThread {
            val activity = compose.activity
            val launch = activity.intent
            // Delivered on the UI thread, as a real new intent arrives on the running activity.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
            // MainActivity keeps the tapped intent; the test's scenario knows its activity by the launch intent.
            activity.intent = launch
        }
    }

    @Test
    fun notificationsListUnreadOnlyAndMarkRead() {
        container.setDeepLink(Routes.NOTIFICATIONS)
        // The seed data holds three unread notifications for the developer.
        waitFor("3 UNREAD")
        waitFor("Claim approved")
        badgeShows("3")

        // Assumes the unread-only filter is the screen's only toggleable node; once it is on, read
        // items such as Claim approved leave the list.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Claim approved").fetchSemanticsNodes().isEmpty() }
        waitFor("New tasks on the board")

        // Presses the first MARK READ in the filtered list; the store check that follows names the
        // item it belongs to.
        compose.onAllNodesWithText("MARK READ").onFirst().performClick()
        waitFor("2 UNREAD")
        assertEquals(2L, unreadOfDev())
        // A readAt value shows the server recorded the read, not only the screen.
        synchronized(store.lock) { assertTrue(store.notifications.single { it.title == "New tasks on the board" }.readAt != null) }
        badgeShows("2")

        compose.onNodeWithText("MARK ALL READ").performClick()
        waitFor("No unread notifications")
        assertEquals(0L, unreadOfDev())
        // With nothing unread the badge disappears instead of showing a zero.
        badgeShows(null)
    }

    @Test
    fun openingANotificationFollowsItsLink() {
        container.setDeepLink(Routes.NOTIFICATIONS)
        waitFor("Message from Casey Consultant").performClick()
        waitFor("Hi Dana, could you look at the webhook task?")
        // Opening the notification also marked it read, besides following its link.
        synchronized(store.lock) { assertTrue(store.notifications.single { it.link == "conversations/cnv_1" }.readAt != null) }

        // Each case reopens the list through the deep link, so every tap starts from a freshly
        // opened list.
        container.setDeepLink(Routes.NOTIFICATIONS)
        waitFor("New tasks on the board")
        // Scrolls the list's container to the item first, as a row below the fold may not be in
        // the tree yet.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Work approved"))
        waitFor("Work approved").performClick()
        waitFor("Cache carrier rates for an hour.")

        container.setDeepLink(Routes.NOTIFICATIONS)
        waitFor("New tasks on the board").performClick()
        waitFor("Shipment status webhook") // the board
    }

    @Test
    fun pushWorkerSeedsFirstThenNotifiesAndATapOpensTheScreen() {
        // Asked for when the app starts: without it Android 13+ shows none of these.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        // Clearing the push state makes the next run a first run.
        runBlocking { container.settings.setPushEnabled(true); container.clearPushState() }
        runPushWork()
        // The first run only marks the state seeded and posts nothing, so items already in the
        // seed data are never announced.
        assertTrue(runBlocking { PushStateStore(app).seeded() })
        assertEquals(emptyList<Notification>(), posted())

        // An alert and a message arrive after seeding, so the second run treats both as new.
        synchronized(store.lock) { store.notify("usr_dev", "claim_approved", "Claim approved", "Start on “Email receipt template”.", "tasks/tsk_107") }
        consultantWrites("Can you check the retries?")
        runPushWork()

        // One system notification a message: the message's own, no alert beside it.
        val alerts = posted().filter { it.channelId == PushNotifier.CHANNEL_ALERTS }
        // mapNotNull drops alert notifications that carry no title.
        assertEquals(listOf("Claim approved"), alerts.mapNotNull { it.title })
        val message = posted().single { it.channelId == PushNotifier.CHANNEL_MESSAGES }
        assertEquals("Casey Consultant" to "2 new messages", message.title to message.text)

        // The alert's link is tasks/tsk_107, whose description the next wait looks for.
        tap(alerts.single { it.title == "Claim approved" })
        waitFor("New HTML template for order receipts.")
        tap(message)
        waitFor("Hi Dana, could you look at the webhook task?")
    }

    @Test
    fun pushWorkCallsNothingWhileSignedOut() {
        runBlocking { container.settings.setPushEnabled(true); container.clearPushState() }
        container.cookieJar.clear()
        // Requests are counted from here, so only those made during the worker's run are
        // inspected.
        val before = stub.requests.size
        runPushWork()
        // The worker's own calls (the bell asks for one notification, the worker for 25).
        assertEquals(emptyList<String>(), stub.requests.drop(before).filter { "limit=25" in it || it == "GET /api/v1/conversations" })
        assertEquals(emptyList<Notification>(), posted())
    }

    @Test
    fun liveSocketReopenedAtOnceStaysOneSocket() {
        val live = container.live
        // The replay cache holds the latest connection state; waiting for true makes sure a socket
        // is open before counting.
        waitUntilState { live.connected.replayCache.lastOrNull() == true }
        // Counts the socket requests the stub has seen so far.
        val sockets = { stub.requests.count { it == "GET /ws" } }
        val before = sockets()
        live.disconnect()
        live.connect()
        // The disconnect and connect pair must produce exactly one new socket.
        waitUntilState { sockets() == before + 1 }
        // The old socket's close arrives after the new one is open, and leaves it alone: no reconnect follows.
        assertFalse(comesTrue(3_000) { sockets() > before + 1 })
        // The connection still reads as open after the wait.
        assertEquals(true, live.connected.replayCache.lastOrNull())
    }

    @Test
    fun liveServiceReconnectsAndPostsWhatArrivesWhileInTheBackground() {
        val live = container.live
        waitUntilState { live.connected.replayCache.lastOrNull() == true }
        live.disconnect()
        waitUntilState { live.connected.replayCache.lastOrNull() == false }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED) // the app leaves the foreground
        // The container must see the app as in the background, the state in which the shell starts
        // the live service.
        assertFalse(container.appForeground)

        // The service the shell started, built from the intent it sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(LiveSocketService::class.java.name, started.component?.className)
        // The service is built by hand from the recorded intent, since Robolectric only records a
        // started service and does not run it.
        val service = Robolectric.buildService(LiveSocketService::class.java, started).create()
        // Events are written only after this wait, so they reach the service's socket as frames.
        awaitLiveSocket()
        consultantWrites("Are you around?")
        // Frames come in order: once this alert shows, anything the message brought has shown too.
        synchronized(store.lock) { store.notify("usr_dev", "claim_approved", "Claim approved", "Start on “Email receipt template”.", "tasks/tsk_107") }

        // Polled because the frames are handled asynchronously.
        waitUntilState { posted().map { it.channelId }.containsAll(listOf(PushNotifier.CHANNEL_ALERTS, PushNotifier.CHANNEL_MESSAGES)) }
        val message = posted().single { it.channelId == PushNotifier.CHANNEL_MESSAGES }
        // The message notification carries the message body as its text.
        assertEquals("Are you around?", message.text)
        assertEquals(listOf("Claim approved"), posted().filter { it.channelId == PushNotifier.CHANNEL_ALERTS }.map { it.title })
        // The tap target travels as a route extra on the content intent, the same extra the shell
        // reads from a new intent.
        assertEquals(Routes.conversation("cnv_1"), shadowOf(message.contentIntent).savedIntent.getStringExtra(PushNotifier.EXTRA_ROUTE))
        // Destroyed here because the test built the service itself.
        service.destroy()
    }
}
