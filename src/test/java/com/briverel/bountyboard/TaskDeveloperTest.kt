/*
 * Signs in as the developer account and runs each developer action on a seeded task. Each test
 * opens the task by deep link, presses the screen's button, and fills in and confirms the dialog
 * where there is one. It then waits for the new badge or text and reads the store to check what
 * was saved. Tests that need another starting state change the task in the store before opening
 * it, so the screen loads that state.
 */
package com.briverel.bountyboard

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import bbstub.ClaimRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The developer's actions on TaskDetailScreen, as Dana (usr_dev). */
class TaskDeveloperTest : TaskScreenTest() {
    override val signInAs = "dev@bb.test" to "dev12345"

    @Test
    fun requestAssignmentWithPitch() {
        open("tsk_102")
        action("Request assignment")
        type(0, "Fixed the same rounding bug last year.")
        dialogButton("Request").performClick()
        shows("CLAIM REQUESTED")
        waitFor("Dana Developer (you)")
        waitFor("Fixed the same rounding bug last year.")
        shows("WITHDRAW CLAIM")
        // single fails on zero or on two requests from usr_dev, so this also proves the request
        // was not added twice.
        store { assertEquals("Fixed the same rounding bug last year.", task("tsk_102").claimRequests.single { it.developerId == "usr_dev" }.note) }
    }

    @Test
    fun withdrawClaim() {
        // The claim by usr_dev is seeded before open, so the screen offers Withdraw claim instead
        // of Request assignment.
        store { task("tsk_104").apply { claimRequests += ClaimRequest("usr_dev", "Me please"); status = "claim_requested" } }
        open("tsk_104")
        action("Withdraw claim")
        dialogButton("Withdraw").performClick()
        shows("PUBLISHED")
        shows("REQUEST ASSIGNMENT")
        waitGone("CLAIM REQUESTS")
        store { assertTrue(task("tsk_104").claimRequests.isEmpty()) }
    }

    @Test
    fun startWork() {
        open("tsk_106")
        action("Start work")
        shows("IN PROGRESS")
        shows("SUBMIT FOR REVIEW")
        store { assertEquals("in_progress", task("tsk_106").status) }
    }

    @Test
    fun resumeWorkAfterChangesRequested() {
        store { task("tsk_106").status = "changes_requested" }
        open("tsk_106")
        action("Resume work")
        shows("IN PROGRESS")
        store { assertEquals("in_progress", task("tsk_106").status) }
    }

    @Test
    fun submitForReview() {
        open("tsk_107")
        action("Submit for review")
        shows("IN REVIEW")
        // Once the task is in review, the Log time button is no longer offered.
        waitGone("LOG TIME")
        store { assertEquals("in_review", task("tsk_107").status) }
    }

    @Test
    fun abandonReturnsTaskToBoard() {
        open("tsk_107")
        action("Abandon")
        dialogButton("Abandon").performClick()
        shows("PUBLISHED")
        shows("REQUEST ASSIGNMENT")
        store { assertNull(task("tsk_107").assignee) }
    }

    @Test
    fun logTimeOnlyWithinOneToFourteenForty() {
        open("tsk_107")
        action("Log time")
        // 1441 is one minute over 1440 (24 × 60), and 0 is under one; both must leave Log
        // disabled.
        type(0, "1441")
        dialogButton("Log").assertIsNotEnabled()
        type(0, "0")
        dialogButton("Log").assertIsNotEnabled()
        type(0, "45")
        type(1, "Dark mode tweaks")
        dialogButton("Log").performClick()
        // 135 minutes is shown as hours and minutes.
        waitFor("Total: 2h 15m") // 90 seeded + 45
        waitFor("Dark mode tweaks")
        store {
            val entry = task("tsk_107").timeLog.last()
            assertEquals(45 to "Dark mode tweaks", entry.minutes to entry.note)
            // Two entries are the seeded one plus this one, so the rejected values 1441 and 0
            // saved nothing.
            assertEquals(2, task("tsk_107").timeLog.size)
        }
    }

    @Test
    fun commentNotPostedBlank() {
        open("tsk_107")
        action("Comment")
        dialogButton("Post").assertIsNotEnabled()
        // Text of spaces only still counts as blank.
        type(0, "   ")
        dialogButton("Post").assertIsNotEnabled()
        type(0, "Template pushed for review.")
        dialogButton("Post").performClick()
        // The seeded comment plus the new one gives two.
        waitFor("COMMENTS (2)")
        waitFor("Template pushed for review.")
        waitFor("Dana Developer")
        store {
            val c = task("tsk_107").comments.last()
            assertEquals("usr_dev" to "Template pushed for review.", c.authorId to c.body)
        }
    }
}
