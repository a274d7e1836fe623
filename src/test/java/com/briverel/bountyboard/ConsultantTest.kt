/*
 * Exercises the consultant's screens against the StubServer while signed in as usr_cons. It covers
 * the atomization board's filters and publishing, the review list, searching and editing the
 * developer pool, and the metrics. Tests change the store under its lock to set up a case, drive
 * the UI by its visible text, and read the store back to check what the server recorded. Two tests
 * hold back one filter reply so that it arrives after a newer one, and check that the screen keeps
 * the newer result.
 */
package com.briverel.bountyboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import bbstub.approvedAt
import bbstub.weekBucket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** The consultant's atomization board, reviews, developer pool and metrics, as Casey (Acme; pool Dana and Eli). */
class ConsultantTest : AppTestBase() {
    override val signInAs = "consultant@bb.test" to "consult123"

    /**
     * Ignores case, so a label typed in normal case matches the capitals a button shows.
     */
    private fun button(label: String) = compose.onNodeWithText(label, ignoreCase = true) // buttons show capitals

    /**
     * Waits up to 10 s for any node whose text matches without regard to case.
     */
    private fun waitForCaps(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Read under the lock because the stub changes tasks on its own request threads.
     */
    private fun status(id: String) = synchronized(stub.store.lock) { stub.store.tasks.getValue(id).status }

    /** Shares Globex with Casey too, then opens the atomization board once its list shows. */
    private fun openBoardWithGlobex() {
        // Adds usr_cons to cus_globex's consultants so that customer's tasks appear as well. This
        // has to happen before the board opens, since the board loads its list when it opens.
        synchronized(stub.store.lock) { stub.store.customers.getValue("cus_globex").consultantIds += "usr_cons" }
        openDrawer("Atomization Board")
        // A known task on the list shows that the first load has finished.
        compose.waitUntil(10_000) { listHas("Add CSV export") == true }
    }

    @Test
    fun atomizationBoardFiltersByProjectAndStatusAndOpensATask() {
        openBoardWithGlobex()
        assertEquals(true, listHas("Carrier rate cache"))

        pick("All projects", "Globex Logistics")
        // Choosing a project hides tasks from other customers.
        compose.waitUntil(10_000) { listHas("Add CSV export") == false }
        assertEquals(true, listHas("Shipment status webhook"))

        pick("All statuses", "Approved")
        // The status filter narrows the list that the project filter left.
        compose.waitUntil(10_000) { listHas("Shipment status webhook") == false }
        assertEquals(true, listHas("Carrier rate cache"))
        // Opening a task that survives both filters shows its detail.
        waitFor("Carrier rate cache").performClick()
        waitFor("COMMENTS (") // the task's detail
        waitFor("TIMELINE")
    }

    @Test
    fun quickFilterChangesShowTheLatestFiltersResult() {
        openBoardWithGlobex()
        // The project's reply comes last, after the reply for project and status.
        holdingBack({ it.endsWith("customerId=cus_globex") }, { pick("All projects", "Globex Logistics") }) {
            pick("All statuses", "Approved")
            compose.waitUntil(10_000) { listHas("Carrier rate cache") == true }
        }
        // For two seconds the list must not show a task from the older, held-back reply, which had
        // no status filter.
        assertFalse(comesTrue(2_000) { listHas("Shipment status webhook") == true })
    }

    @Test
    fun publishFromTheBoardMakesTheTaskPublished() {
        openDrawer("Atomization Board")
        pick("All statuses", "Atomized")
        waitFor("Add CSV export to order history")
        // Publish on the only atomized task's card.
        button("Publish").performClick()
        // A reload with the Atomized filter returns nothing once tsk_101 has moved on.
        waitFor("No tasks here") // reloaded: nothing atomized is left
        synchronized(stub.store.lock) {
            val t = stub.store.tasks.getValue("tsk_101")
            assertEquals("published", t.status)
            assertNotNull(t.publishedAt)
        }
    }

    @Test
    fun publishRefusedByTheServerShowsItsMessage() {
        openDrawer("Atomization Board")
        pick("All statuses", "Atomized")
        waitFor("Add CSV export to order history")
        // The list already offers Publish, so the server's refusal is what the screen must show.
        synchronized(stub.store.lock) { stub.store.tasks.getValue("tsk_101").status = "archived" } // changed meanwhile
        button("Publish").performClick()
        waitFor("Not possible while the task is archived.")
        // The refused publish leaves the status that was set directly.
        assertEquals("archived", status("tsk_101"))
    }

    @Test
    fun reviewsListTasksAwaitingReviewAndOpenOne() {
        openDrawer("Reviews")
        waitFor("Inventory sync retry")
        assertEquals(false, listHas("Email receipt template")) // in progress, not in review
        waitFor("Inventory sync retry").performClick()
        waitFor("COMMENTS (")
        button("Review").assertExists() // the reviewer's action on the detail
    }

    @Test
    fun poolSearchesByNameOrEmailAndAddsAndRemoves() {
        openDrawer("Developer Pool")
        compose.waitUntil(10_000) { listHas("Noa Newcomer") == true }
        // An upper-case query checks that the search ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("NEWCOMER")
        compose.waitUntil(5_000) { listHas("Dana Developer") == false }
        button("Add").performClick()
        // After Add the row's button changes to "In pool".
        waitForCaps("In pool")
        // Adding appends usr_new to the end of the pool, after the existing members.
        synchronized(stub.store.lock) { assertEquals(listOf("usr_dev", "usr_dev2", "usr_new"), stub.store.users.getValue("usr_cons").pool) }

        // A partial email matches as well as a name.
        compose.onNode(hasSetTextAction()).performTextReplacement("dev2@")
        compose.waitUntil(5_000) { listHas("Noa Newcomer") == false && listHas("Eli Engineer") == true }
        button("Remove").performClick()
        // After Remove the row offers Add again.
        waitForCaps("Add")
        // Removing usr_dev2 keeps the order of the remaining members.
        synchronized(stub.store.lock) { assertEquals(listOf("usr_dev", "usr_new"), stub.store.users.getValue("usr_cons").pool) }
    }

    @Test
    fun consultantMetricsShowTotalsSeriesAndBreakdownsFromTasks() {
        openDrawer("Metrics")
        waitFor("TOTAL BOUNTY AWARDED")
        // Acme's approved work: coupon validation (Dana, 240) and lazy loading (Eli, 180).
        assertEquals(2, compose.onAllNodesWithText("◈ 420").fetchSemanticsNodes().size) // hero and Acme's row
        // The headings below confirm that the metrics screen shows all of its sections.
        compose.onNodeWithText("TASKS COMPLETED").assertExists()
        compose.onNodeWithText("66.7%").assertExists() // three review decisions, two approvals
        compose.onNodeWithText("BY DEVELOPER").assertExists()
        compose.onNodeWithText("Dana Developer").assertExists()
        compose.onNodeWithText("◈ 240").assertExists()
        compose.onNodeWithText("◈ 180").assertExists()
        compose.onNodeWithText("BY PROJECT").assertExists()
        compose.onNodeWithText("Acme Retail").assertExists()
        compose.onNodeWithText("2 done").assertExists()
        compose.onNodeWithText("OVER TIME").assertExists()
        val buckets = synchronized(stub.store.lock) {
            // Computes each expected week label with the same weekBucket and approvedAt helpers,
            // keeping the last five characters to match the chart's labels. distinct() covers both
            // approvals falling in the same week.
            listOf("tsk_109", "tsk_111").map { weekBucket(approvedAt(stub.store.tasks.getValue(it))!!).takeLast(5) }.distinct()
        }
        buckets.forEach { compose.onNodeWithText(it).assertExists() }
    }
}
