/*
 * Checks the consultant's task actions on the detail screen: each test opens a seeded task by id,
 * starts the action by its label, fills any dialog through type and presses a dialog button, then
 * waits for the status chip or message the screen shows. A store block afterwards reads the stub's
 * task records to confirm what the server saved, such as the assignee, the status, timeline data
 * or child tasks. Two tests change a task's version in the store while its editor is open and
 * expect the stale save to be rejected.
 */
package com.briverel.bountyboard

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The consultant's actions on TaskDetailScreen, as Casey (manages Acme's tasks). */
class TaskConsultantTest : TaskScreenTest() {
    override val signInAs = "consultant@bb.test" to "consult123"

    @Test
    fun approveClaimAssignsDeveloper() {
        // tsk_105 starts with a pending claim request, whose claimant shows in the claim list.
        open("tsk_105")
        waitFor("Eli Engineer")
        action("Approve")
        // Approving sets the status chip to ASSIGNED and removes the claim list.
        shows("ASSIGNED")
        waitGone("CLAIM REQUESTS")
        waitFor("Eli Engineer") // now as the assignee
        // usr_dev2 is the claimant's id in the store.
        store { assertEquals("usr_dev2", task("tsk_105").assignee?.userId) }
    }

    @Test
    fun declineClaimReopensTask() {
        open("tsk_105")
        action("Decline")
        shows("PUBLISHED")
        waitGone("CLAIM REQUESTS")
        // Declining empties the claim requests instead of keeping the one that was declined.
        store { assertTrue(task("tsk_105").claimRequests.isEmpty()) }
    }

    @Test
    fun subdivideWithNoteAndBoundsThenAgainReplacesTheParts() {
        open("tsk_112")
        action("Subdivide")
        // A note first, then the two bounds, 3 and 4.
        type(0, "Split by rule type")
        type(1, "3")
        type(2, "4")
        dialogButton("Subdivide").performClick()
        shows("ATOMIZED")
        waitFor("Subdivision queued")
        store {
            val parts = tasks.values.filter { it.parentId == "tsk_112" }
            assertEquals(3, parts.size) // no criteria, so the minimum (the stand-in's default is 2)
            assertTrue(parts.all { it.atomizationNote == "Split by rule type" })
        }
        // A second run replaces the unpublished parts of the first, as the dialog says.
        action("Subdivide")
        type(0, "Split by carrier")
        dialogButton("Subdivide").performClick()
        // Waits for the second run's parts, since the queued subdivision lands asynchronously.
        waitUntilState { store { tasks.values.any { it.parentId == "tsk_112" && it.atomizationNote == "Split by carrier" } } }
        store {
            val parts = tasks.values.filter { it.parentId == "tsk_112" }
            // The three parts from the first run are now archived, and the two live parts carry
            // the new note.
            assertEquals(listOf("Split by carrier", "Split by carrier"), parts.filter { it.status != "archived" }.map { it.atomizationNote })
            assertEquals(3, parts.count { it.status == "archived" })
        }
    }

    @Test
    fun extendCreatesParallelTask() {
        open("tsk_101")
        action("Extend")
        type(0, "Add a JSON export too")
        dialogButton("Extend").performClick()
        waitFor("Extension queued.")
        shows("Extended") // timeline
        // single() also proves that tsk_101 has exactly one extended child; the typed text becomes
        // that child's title.
        store { assertEquals("Add a JSON export too", tasks.values.single { it.parentId == "tsk_101" && it.origin == "extended" }.title) }
    }

    @Test
    fun publish() {
        open("tsk_101")
        action("Publish")
        shows("PUBLISHED")
        // The store confirms the status change, not only the chip on screen.
        store { assertEquals("published", task("tsk_101").status) }
    }

    @Test
    fun assignToAiPerformer() {
        open("tsk_105")
        action("Assign to AI")
        // Repository URL, branch and instructions are read back later from the last timeline
        // entry's data.
        type(0, "https://git.example/acme/shop")
        type(1, "feature/suggest")
        type(2, "Reuse the search index")
        dialogButton("Create job").performClick()
        shows("IN PROGRESS")
        shows("AI PERFORMER")
        waitFor("Work performer job created.")
        store {
            val t = task("tsk_105")
            // The assignee's kind changes to ai rather than pointing at a user.
            assertEquals("ai", t.assignee?.kind)
            assertEquals(
                listOf("https://git.example/acme/shop", "feature/suggest", "Reuse the search index"),
                t.timeline.last().data!!.let { listOf(it["repositoryUrl"], it["branch"], it["instructions"]) },
            )
        }
    }

    @Test
    fun unassign() {
        open("tsk_107")
        action("Unassign")
        // Unassigning asks for confirmation, so the dialog button has to be pressed as well.
        dialogButton("Unassign").performClick()
        shows("PUBLISHED")
        // The former assignee's name disappears from the screen.
        waitGone("Dana Developer")
        store { assertNull(task("tsk_107").assignee) }
    }

    @Test
    fun reviewApprovesWithChecklistAndNote() {
        open("tsk_108")
        action("Review")
        // Ticks only the first checklist toggle inside the dialog, so the first criterion is
        // recorded with ok true and the second with ok false.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).onFirst().performClick()
        type(0, "Solid retries.")
        dialogButton("Approve").performClick()
        shows("APPROVED")
        store {
            val data = task("tsk_108").timeline.last().data!!
            assertEquals("approve" to "Solid retries.", data["decision"] to data["note"])
            assertEquals(
                listOf(mapOf("criterion" to "Retries three times", "ok" to true), mapOf("criterion" to "Alerts after the last failure", "ok" to false)),
                data["checklist"],
            )
        }
    }

    @Test
    fun reviewRequestsChanges() {
        open("tsk_108")
        action("Review")
        dialogButton("Request changes").performClick() // the toggle
        dialogButton("Request changes").performClick() // the confirm button it turned into
        shows("CHANGES REQUESTED")
        store { assertEquals("changes_requested", task("tsk_108").status) }
    }

    @Test
    fun editTitleDescriptionCriteriaCoefficientBudget() {
        open("tsk_102")
        action("Edit")
        type(0, "Fix cart rounding with stacked discounts")
        type(1, "Totals drift by a cent.")
        // Criteria are typed one per line and stored as a list split at the newline.
        type(2, "Totals match the invoice\nWorks with three coupons")
        // A coefficient of 1.5 on a budget of 300 gives a bounty of 1.5 × 300 = 450, shown as ◈
        // 450.
        type(3, "1.5")
        type(4, "300")
        dialogButton("Save").performClick()
        waitFor("Fix cart rounding with stacked discounts")
        shows("◈ 450")
        waitFor("Works with three coupons")
        waitFor("Totals drift by a cent.")
        store {
            val t = task("tsk_102")
            assertEquals(listOf("Totals match the invoice", "Works with three coupons"), t.acceptanceCriteria)
            assertEquals(listOf(1.5, 300.0, 450.0), listOf(t.effortCoefficient, t.budget, t.bounty))
        }
    }

    @Test
    fun editOnStaleVersionShowsConflict() {
        open("tsk_102")
        action("Edit")
        store { task("tsk_102").version++ } // someone else saved meanwhile
        type(0, "Stale title")
        dialogButton("Save").performClick()
        waitFor("This task changed since you loaded it")
        // The rejected save leaves the stored title as it was seeded.
        store { assertEquals("Fix cart rounding error", task("tsk_102").title) }
    }
}
