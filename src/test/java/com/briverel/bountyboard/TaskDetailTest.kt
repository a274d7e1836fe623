package com.briverel.bountyboard

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import bbstub.External
import bbstub.TaskAttachment
import org.junit.Assert.assertEquals
import org.junit.Test

/** Opens tasks as the app does and works TaskDetailScreen's buttons and dialogs. */
abstract class TaskScreenTest : AppTestBase() {
    private val inDialog = hasAnyAncestor(isDialog())

    /** Opens the task through a deep link, as a notification does; MainShell consumes it. */
    fun open(id: String) {
        container.setDeepLink("task/$id")
        waitFor("COMMENTS (")
    }

    /** Clicks a button of the screen (not of a dialog) by its label; buttons show it in capitals. */
    fun action(label: String) {
        compose.onNode(hasText(label.uppercase()) and hasClickAction() and !inDialog).performScrollTo().performClick()
    }

    /** The open dialog's button with this label (its last one, i.e. the confirm button, when two match). */
    fun dialogButton(label: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(label.uppercase()) and hasClickAction() and inDialog).onLast()

    /** Types into the open dialog's [index]th text field. */
    fun type(index: Int, text: String) {
        compose.onAllNodes(hasSetTextAction() and inDialog)[index].performTextReplacement(text)
    }

    /** Waits until a node shows exactly [text] (e.g. a status badge, which is in capitals). */
    fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }
}

/** The detail everyone sees, and the consultant's actions offered to an admin. */
class TaskDetailTest : TaskScreenTest() {
    override val signInAs = "admin@bb.test" to "admin123"

    @Test
    fun detailShowsEveryPartOfTheTask() {
        store {
            task("tsk_107").apply {
                external = External("demo", "DEMO-9", "https://tickets.example/DEMO-9")
                acceptanceCriteria = mutableListOf("Works in dark mail clients")
                attachments += TaskAttachment("mockup.png", "https://files.example/mockup.png")
                links += "https://design.example/receipts"
            }
        }
        open("tsk_107")
        shows("◈ 220") // bounty = coefficient 1.1 × budget 200
        shows("IN PROGRESS")
        listOf(
            "Email receipt template", "demo DEMO-9", "◈ 200", "1.1", "Imported", "Dana Developer",
            "New HTML template for order receipts.", "Works in dark mail clients", "mockup.png",
            "https://design.example/receipts", "Use the brand colours, please.", "Casey Consultant",
            "Total: 1h 30m", "Layout", "Claim approved", "Started",
        ).forEach { waitFor(it) }

        // Claim requests: who asked, with their pitch.
        open("tsk_105")
        waitFor("CLAIM REQUESTS (1)")
        waitFor("Eli Engineer")
        waitFor("I built the same for another shop.")
    }

    @Test
    fun adminArchivesTask() {
        open("tsk_104")
        action("Archive")
        dialogButton("Archive").performClick()
        shows("ARCHIVED")
        store { assertEquals("archived", task("tsk_104").status) }
    }
}
