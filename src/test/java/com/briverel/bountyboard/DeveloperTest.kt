/*
 * Checks the developer's screens against the StubServer while signed in as usr_dev. It covers the
 * board's sort, search and project filter, claim requests, the My Tasks grouping, the leaderboard
 * and the metrics. Order on screen is checked by comparing semantic bounds: top() gives a node's
 * top edge in root coordinates, so a smaller value is higher up. Setup changes the store under its
 * lock before the screen loads, and results are read back the same way. One test points the
 * container at a MockWebServer to serve leaderboard rows that have no developer id.
 */
package com.briverel.bountyboard

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import bbstub.ClaimRequest
import bbstub.approvedAt
import bbstub.weekBucket
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The developer's bounty board, my tasks, leaderboard and metrics, as Dana (pool of Acme and Globex). */
class DeveloperTest : AppTestBase() {
    override val signInAs = "dev@bb.test" to "dev12345"

    /**
     * Uses the first node whose text contains the given text, so a title that appears more than
     * once resolves to its first match.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().fetchSemanticsNode().boundsInRoot.top

    /** The value of the stat card labelled [label]: the text straight above the label in its card. */
    private fun statValue(label: String): String {
        // Keeps text nodes that share the label's left edge and end at or above its top, then
        // takes the lowest of them, which is the one nearest above. A label at top 300 with
        // candidates ending at 120 and 280 yields the one at 280. maxBy throws when no node
        // qualifies.
        val l = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left == l.left && it.boundsInRoot.bottom <= l.top }
            .maxBy { it.boundsInRoot.bottom }.config[SemanticsProperties.Text].joinToString()
    }

    private fun scrollTo(text: String) {
        // The node with a scroll-to-index action is the lazy list. Items that are off screen are
        // not in the tree until the list scrolls to them.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))
    }

    private fun firstInList(text: String) = compose.waitUntil(10_000) {
        // Retried because the list reloads. It succeeds once the list's first child contains the
        // text.
        runCatching { compose.onNode(hasScrollToIndexAction()).onChildren().onFirst().assert(hasText(text, substring = true)) }.isSuccess
    }

    private fun requestOnCard(title: String) {
        scrollTo(title)
        // Every card has its own button, so the click is limited to the one inside the card with
        // this title.
        compose.onNode(hasText("Request assignment", ignoreCase = true) and hasAnyAncestor(hasText(title, substring = true))).performClick()
    }

    @Test
    fun boardShowsPoolTasksSearchFilterAndSortFromServer() {
        // Dark mode (published longest ago) gets the highest bounty, so the two orders differ.
        synchronized(stub.store.lock) { stub.store.tasks.getValue("tsk_104").bounty = 1000.0 }
        // Newest first, then highest bounty first after a tap on the sort pill.
        firstInList("Shipment status webhook")
        // One tap on the sort pill switches from Newest to Highest bounty.
        compose.onNodeWithText("Newest").performClick()
        waitFor("Highest bounty")
        firstInList("Dark mode")
        assertEquals(true, listHas("Fix cart rounding error"))
        // Claim-requested and atomized tasks are not on the board.
        assertEquals(false, listHas("Search suggestions"))
        assertEquals(false, listHas("Add CSV export"))

        // Typing alone does not search; the Search button does.
        compose.onNode(hasSetTextAction()).performTextInput("webhook")
        assertEquals(true, listHas("Dark mode"))
        compose.onNodeWithText("Search", ignoreCase = true).performClick() // buttons show their label in capitals
        // The search runs only on the button, so Dark mode drops out only after this tap.
        compose.waitUntil(10_000) { listHas("Dark mode") == false }
        assertEquals(true, listHas("Shipment status webhook"))

        // Project filter: the search still applies, so Acme has nothing matching "webhook".
        pick("All projects", "Acme Retail")
        // The search text still applies, and nothing under this customer matches it.
        waitFor("No bounties available")

        // pick names the filter's current label, which is now the customer chosen before.
        pick("Acme Retail", "Globex Logistics")
        waitFor("Shipment status webhook").performClick()
        waitFor("COMMENTS (") // the task's detail
        waitFor("Signed payloads")
    }

    @Test
    fun quickProjectChangesShowTheLatestProjectsTasks() {
        // Waits for the first load before holding back any replies.
        waitFor("Shipment status webhook")
        // Acme's reply comes last, after Globex's.
        holdingBack({ "customerId=cus_acme" in it }, { pick("All projects", "Acme Retail") }) {
            pick("Acme Retail", "Globex Logistics")
            compose.waitUntil(10_000) { listHas("Shipment status webhook") == true }
        }
        // For two seconds the held-back reply must not bring back the first customer's task.
        assertFalse(comesTrue(2_000) { listHas("Fix cart rounding error") == true })
    }

    @Test
    fun requestAssignmentFromCardMakesTaskClaimRequested() {
        waitFor("Shipment status webhook")
        requestOnCard("Fix cart rounding error")
        // The dialog's only text field is the note sent with the request.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("I wrote the discount engine.")
        compose.onNode(hasText("Request", ignoreCase = true) and hasAnyAncestor(isDialog()) and hasClickAction()).performClick()
        // No longer published, so the reloaded board leaves it off.
        compose.waitUntil(10_000) { listHas("Fix cart rounding error") == false && listHas("Dark mode") == true }
        synchronized(stub.store.lock) {
            val t = stub.store.tasks.getValue("tsk_102")
            assertEquals("claim_requested", t.status)
            // Exactly one request, from usr_dev, carrying the typed note.
            assertEquals(listOf("usr_dev" to "I wrote the discount engine."), t.claimRequests.map { it.developerId to it.note })
        }
    }

    @Test
    fun refusedClaimShowsServerMessageAndKeepsTask() {
        waitFor("Shipment status webhook")
        // Meanwhile the server already holds a request of Dana's on the task.
        synchronized(stub.store.lock) { stub.store.tasks.getValue("tsk_102").claimRequests += ClaimRequest("usr_dev", null, null) }
        requestOnCard("Fix cart rounding error")
        compose.onNode(hasText("Request", ignoreCase = true) and hasAnyAncestor(isDialog()) and hasClickAction()).performClick()
        waitFor("You already asked for this task.")
        // The dialog closes even though the request was refused.
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
        // The task stays published after the refusal.
        synchronized(stub.store.lock) { assertEquals("published", stub.store.tasks.getValue("tsk_102").status) }
    }

    @Test
    fun myTasksAreGroupedByStatusAndOpenTheirDetail() {
        synchronized(stub.store.lock) {
            val t = stub.store.tasks.getValue("tsk_102")
            // Puts tsk_102 into claim_requested with a request from usr_dev, so the REQUESTED
            // group holds one task.
            t.claimRequests += ClaimRequest("usr_dev", null, null); t.status = "claim_requested"
        }
        openDrawer("My Tasks")
        waitFor("REQUESTED · 1")
        // Each group header sits above its first task, and the groups follow one another down the
        // list.
        assertTrue(top("REQUESTED · 1") < top("Fix cart rounding error"))
        assertTrue(top("Fix cart rounding error") < top("ASSIGNED · 1"))
        assertTrue(top("ASSIGNED · 1") < top("Route optimizer API pagination"))
        // The later groups are off screen in the lazy list, so each one is scrolled into the tree
        // before it is measured.
        scrollTo("DONE · 2")
        scrollTo("Carrier rate cache")
        assertTrue(top("DONE · 2") < top("Carrier rate cache"))
        assertEquals(false, listHas("Shipment status webhook")) // on the board, but not Dana's
        scrollTo("IN PROGRESS · 1")
        waitFor("Email receipt template").performClick()
        waitFor("Use the brand colours, please.") // the task's detail with its comment
    }

    @Test
    fun leaderboardRanksByApprovedBountyAndOpensProfile() {
        openDrawer("Leaderboard")
        waitFor("◈ 690") // Dana: coupon (240) + carrier cache (450)
        // "2 tasks" ranks above "1 task" because 690 is more than 180.
        assertTrue(top("2 tasks") < top("1 task")) // Eli: 180, one task
        assertTrue(top("◈ 690") < top("◈ 180"))
        compose.onNodeWithText("◈ 690").performClick()
        waitFor("Backend and payments.") // Dana's profile
        waitFor("Nantes")
    }

    @Test
    fun leaderboardShowsRowsThatCarryNoDeveloperId() {
        waitFor("Shipment status webhook")
        // A server whose two rows have neither a developer id nor a name.
        val rows = """{"entries":[{"totalBounty":5.0,"rank":1},{"totalBounty":3.0,"rank":2}]}"""
        val other = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/api/v1/leaderboard") MockResponse().setBody(rows) else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        container.setBaseUrl("http://127.0.0.1:${other.port}/")
        openDrawer("Leaderboard")
        // Both rows, lacking id and name, are shown under the fallback name Unknown.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Unknown").fetchSemanticsNodes().size == 2 }
        other.shutdown()
    }

    @Test
    fun developerMetricsShowTotalsSeriesAndProjectsFromTasks() {
        openDrawer("Metrics")
        // 690.00 is the 240 and 450 bounties from usr_dev's two approved tasks.
        waitFor("690.00")
        assertEquals("2", statValue("TASKS COMPLETED"))
        compose.onNodeWithText("100%").assertExists() // two reviews, both approvals
        compose.onNodeWithText("180h").assertExists() // lead times 240 h and 120 h
        compose.onNodeWithText("9h 30m").assertExists() // 90 + 180 + 300 minutes logged
        val buckets = synchronized(stub.store.lock) {
            // Expected week labels, computed from each approved task's approval time with the same
            // helpers.
            listOf("tsk_109", "tsk_110").map { weekBucket(approvedAt(stub.store.tasks.getValue(it))!!) }.distinct()
        }
        scrollTo("Earnings over time")
        buckets.forEach { compose.onNodeWithText(it).assertExists() }
        scrollTo("By customer")
        scrollTo("Acme Retail")
        // Amounts per customer: 450 for the carrier cache and 240 for the coupon work.
        compose.onNodeWithText("450.00").assertExists()
        compose.onNodeWithText("240.00").assertExists()
        // The customer with 450 is listed above the one with 240, so the list is sorted by amount,
        // highest first.
        assertTrue(top("Globex Logistics") < top("Acme Retail"))
    }
}
