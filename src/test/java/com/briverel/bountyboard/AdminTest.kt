/*
 * Drives the admin's screens through the real app: users, projects, settings, the audit log and
 * service status. Each test acts through the UI with the helpers here and the base class's
 * waitFor, pick and openDrawer. It then reads the stub's store under its lock to check what the
 * server kept. Some tests change the store first, so the screen must reflect server-side state.
 * Two tests use holdingBack to make an older request answer last, and check the newer result
 * stays.
 */
package com.briverel.bountyboard

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The admin jobs through their screens, signed in as the admin (who starts on Users).
 * The screen is taller than the default 470dp so lists and forms show whole; the width stays the
 * default 320dp, as a wider qualifier makes Robolectric loop on a dialog holding a text field
 * (robolectric#8460).
 */
@Config(qualifiers = "h1000dp")
class AdminTest : AppTestBase() {
    /**
     * Signed in through the API before the activity starts, so every test opens on the admin's
     * first screen, Users.
     */
    override val signInAs = "admin@bb.test" to "admin123"


    /**
     * Clicks the clickable node showing [text] once it shows, scrolling it into view where it sits in a
     * scrolling column. Waiting matters where the text also stands in the drawer (the admin's own name).
     */
    private fun click(text: String): SemanticsNodeInteraction {
        // Case is ignored so capitalised labels still match, and only clickable nodes count.
        // onNode below needs exactly one match, so the text must be unique among them.
        val node = hasText(text, ignoreCase = true) and hasClickAction()
        // Fails the test after 10 seconds if no such node appears.
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(node).scrolled().performClick()
    }

    /**
     * Nodes outside a scrolling container can't scroll and throw; the failure is dropped so the
     * action still runs.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }

    /** The n-th text field of the screen (or open dialog), counted from the top. */
    private fun field(n: Int) = compose.onAllNodes(hasSetTextAction())[n]

    /**
     * Counts every toggleable node on screen from the top, so an index means a different switch on
     * each screen.
     */
    private fun toggle(n: Int) = compose.onAllNodes(isToggleable())[n].scrolled().performClick()

    /** Searches the users for [query] and opens the editor of [name] once the search has replaced the full list. */
    private fun editUser(query: String, name: String) {
        // Field 0 is the users screen's search box.
        field(0).performTextReplacement(query)
        click("Search")
        // Each query these tests pass leaves Dana Developer out, so her disappearance shows the
        // search result has replaced the full list.
        waitGone("Dana Developer")
        waitFor(name)
        // With the search narrowed to one user, there is a single Edit button.
        click("Edit")
    }

    /** Opens a new project's form, named [name], with the jira ticketing type. */
    private fun newJiraProject(name: String) {
        openDrawer("Projects")
        click("New project")
        // The poll interval label showing means the form has loaded before field 0 is typed into.
        waitFor("Poll interval")
        field(0).performTextReplacement(name)
        pick("demo", "jira")
    }

    @Test
    fun usersSearchThenEditNameRolesDisabledAndForcedResetWhichARenameKeeps() {
        waitFor("Dana Developer")
        editUser("eli", "Eli Engineer")
        // The name field is found by its current text, since its index isn't relied on here.
        compose.onNode(hasSetTextAction() and hasText("Eli Engineer")).performTextReplacement("Eli Expert")
        toggle(1) // Consultant
        toggle(3) // Disabled
        toggle(4) // Force password reset
        click("Save")
        waitGone("Edit user")
        waitFor("Eli Expert")
        compose.onNodeWithText("DISABLED").assertExists()
        // Roles show in capitals, joined by " · ".
        compose.onNodeWithText("CONSULTANT · DEVELOPER").assertExists()
        // usr_dev2 is the store's id for the user shown as Eli Engineer.
        val u = store { users.getValue("usr_dev2") }
        assertEquals("Eli Expert", u.name)
        assertTrue(u.roles.consultant && u.roles.developer && !u.roles.admin)
        assertTrue(u.disabled && u.mustChangePassword)
        // Saved with the switch left off, a user's pending forced change stays.
        editUser("noa", "Noa Newcomer")
        compose.onNode(hasSetTextAction() and hasText("Noa Newcomer")).performTextReplacement("Noa Novak")
        click("Save")
        waitGone("Edit user")
        waitFor("Noa Novak")
        val noa = store { users.getValue("usr_new") }
        // Noa's pending forced change must survive a save that only renamed her.
        assertTrue(noa.name == "Noa Novak" && noa.mustChangePassword)
    }

    @Test
    fun usersFilterByRoleAndOpenAProfile() {
        waitFor("Dana Developer")
        // The role filter pill starts at "All roles".
        pick("All roles", "Consultant")
        waitGone("Dana Developer")
        waitFor("Morgan Mentor")
        // The admin has no consultant role, so their row must not show under this filter.
        compose.onNodeWithText("admin@bb.test").assertDoesNotExist()
        compose.onNodeWithText("Casey Consultant").performClick()
        // The profile shows text held in Casey Consultant's record.
        waitFor("Runs the Acme account.")
        waitFor("Lyon")
    }

    @Test
    fun quickRoleChangesShowTheLatestRolesUsers() {
        waitFor("Dana Developer")
        // The consultants' reply comes last, after the developers'.
        holdingBack({ "role=consultant" in it }, { pick("All roles", "Consultant") }) {
            pick("Consultant", "Developer")
            compose.waitUntil(10_000) { listHas("Noa Newcomer") == true }
        }
        // Once released, the stale consultant reply must not replace the developers' list within 2
        // seconds. Comparing with true also covers listHas returning null while no list shows.
        assertFalse(comesTrue(2_000) { listHas("Casey Consultant") == true })
    }

    @Test
    fun userDeleteAfterConfirmationRemovesIt() {
        waitFor("Dana Developer")
        editUser("eli", "Eli Engineer")
        click("Delete user")
        waitFor("Delete user?")
        click("Delete")
        // The search for "eli" held only Eli, so deleting him empties the list.
        waitFor("No users")
        assertFalse(store { users.containsKey("usr_dev2") })
    }

    @Test
    fun adminCannotDisableTheirOwnAccount() {
        waitFor("Dana Developer")
        editUser("ada", "Ada Admin")
        toggle(3) // Disabled
        click("Save")
        // The server refuses the save, the editor stays open with the message, and the store keeps
        // the account enabled.
        waitFor("You can't disable your own account.")
        compose.onNodeWithText("Edit user").assertExists()
        assertFalse(store { users.getValue("usr_admin").disabled })
    }

    @Test
    fun projectsSyncDeleteAndIncludeArchived() {
        // Archived before the screen loads, so the first list leaves Globex out.
        store { customers.getValue("cus_globex").archived = true }
        openDrawer("Projects")
        waitFor("Acme Retail")
        compose.onNodeWithText("Globex Logistics").assertDoesNotExist()
        click("Sync now")
        waitFor("Sync queued")
        // These checks expect the sync to be done once "Sync queued" has shown.
        store {
            assertEquals("ok", customers.getValue("cus_acme").ticketing.lastSyncStatus)
            assertTrue(tasks.values.any { it.customerId == "cus_acme" && it.title.startsWith("Demo ticket") })
        }
        click("Delete")
        waitFor("Delete project?")
        // More than one clickable node can read DELETE; onLast takes the last one in the tree,
        // which the test relies on being the dialog's confirm button.
        compose.onAllNodes(hasText("DELETE") and hasClickAction()).onLast().performClick()
        // Acme was the only unarchived project, so its deletion leaves none.
        waitFor("No projects")
        assertFalse(store { customers.containsKey("cus_acme") })
        // Including archived projects brings Globex back with its ARCHIVED tag.
        toggle(0) // Include archived
        waitFor("Globex Logistics")
        compose.onNodeWithText("ARCHIVED").assertExists()
    }

    @Test
    fun includeArchivedFlippedTwiceShowsTheLatestList() {
        store { customers.getValue("cus_globex").archived = true }
        openDrawer("Projects")
        waitFor("Acme Retail")
        // The reply with archived projects comes last, after the one without.
        holdingBack({ "includeArchived=true" in it }, { toggle(0) }) {
            toggle(0)
            waitFor("Acme Retail")
        }
        // Globex appearing within 2 seconds would mean the held reply overwrote the newer list.
        assertFalse(comesTrue(2_000) { compose.onAllNodesWithText("Globex Logistics").fetchSemanticsNodes().isNotEmpty() })
    }

    @Test
    fun newProjectWithEveryFieldTestsTheConnectionAndSaves() {
        newJiraProject("Initech Portal")
        // Fields from 1 to 6 are base URL, project key, poll interval, default budget, email and
        // API token; the last two sit lower and are scrolled to first.
        field(1).performTextReplacement("https://initech.example/jira")
        field(2).performTextReplacement("INI")
        field(3).performTextReplacement("90")
        field(4).performTextReplacement("150")
        toggle(1) // Morgan Mentor (consultants are sorted by name)
        field(5).performScrollTo().performTextReplacement("bot@initech.example")
        field(6).performScrollTo().performTextReplacement("secret-token")
        click("Test connection")
        // The message goes on with the time the test took, so only its start is matched.
        waitFor("Connected in")
        click("Save")
        waitFor("Acme Retail")
        compose.onNodeWithText("Initech Portal").assertExists()
        // single fails unless exactly one project has this name.
        val c = store { customers.values.single { it.name == "Initech Portal" } }
        assertEquals("jira", c.ticketing.type)
        assertEquals("https://initech.example/jira", c.ticketing.baseUrl)
        assertEquals("INI", c.ticketing.projectKey)
        assertEquals(90, c.ticketing.pollIntervalSec)
        assertEquals(150.0, c.defaultBudget, 0.0)
        // toggle(1) above picked usr_cons2, the second consultant by name.
        assertEquals(listOf("usr_cons2"), c.consultantIds)
        assertEquals(mapOf("email" to "bot@initech.example", "apiToken" to "secret-token"), c.credentials)
    }

    @Test
    fun editProjectKeepsBlankCredentialsAndSavesChanges() {
        openDrawer("Projects")
        waitFor("Globex Logistics").performClick()
        waitFor("Edit project")
        compose.onNodeWithText("GLX").assertExists()
        // The credential fields start empty when editing; this hint says saving them blank keeps
        // the stored ones.
        waitFor("Leave blank to keep existing credentials.")
        click("Test connection")
        waitFor("Connected in")
        field(3).performTextReplacement("600")
        click("Save")
        waitFor("Acme Retail")
        val c = store { customers.getValue("cus_globex") }
        assertEquals(600, c.ticketing.pollIntervalSec)
        assertEquals("Globex Logistics", c.name)
        // One save takes the project to version 2.
        assertEquals(2, c.version)
        // The blank credential fields left the stored token in place.
        assertEquals("stub-token", c.credentials["apiToken"])
    }

    @Test
    fun projectFormShowsFailedTestRefusedSaveAndVersionConflict() {
        newJiraProject("Broken")
        click("Test connection")
        // The new form has no base URL, so the connection test is refused before any save.
        waitFor("Base URL is missing or is not an http(s) URL.")
        field(3).performTextReplacement("5")
        click("Save")
        // A 5-second poll is below the minimum, so nothing named Broken reaches the store.
        waitFor("Poll interval must be at least 10 seconds.")
        assertTrue(store { customers.values.none { it.name == "Broken" } })

        // Back leaves the unsaved form for the project list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Acme Retail").performClick()
        waitFor("Edit project")
        // Raising the stored version after the form loaded makes the form's version stale, so the
        // save reports a conflict.
        store { customers.getValue("cus_acme").version = 5 }
        click("Save")
        waitFor("This project changed since you loaded it")
    }

    @Test
    fun settingsAreAFormThatSaves() {
        openDrawer("Settings")
        waitFor("System settings")
        compose.onNodeWithText("stub-atomizer").assertExists()
        // Fields are found by their current value. "5" must be the only field reading exactly
        // that; the check below ties it to maxOpenClaims.
        compose.onNode(hasSetTextAction() and hasText("BountyBoard (stub)")).performTextReplacement("Board QA")
        compose.onNode(hasSetTextAction() and hasText("5")).performTextReplacement("7")
        toggle(0) // Registration open
        click("Save")
        waitFor("Settings saved.")
        store {
            assertEquals("Board QA", settings.get("siteName").asString)
            // The JSON number is compared as text.
            assertEquals("7", settings.get("maxOpenClaims").toString())
            assertFalse(settings.get("registrationOpen").asBoolean)
        }
    }

    @Test
    fun settingsShowTheServersRefusal() {
        openDrawer("Settings")
        waitFor("System settings")
        // "10" is the maxUploadMb field, as the last check confirms.
        compose.onNode(hasSetTextAction() and hasText("10")).performTextReplacement("lots")
        click("Save")
        waitFor("'maxUploadMb' must be a number.")
        compose.onNodeWithText("Settings saved.").assertDoesNotExist()
        assertEquals(10, store { settings.get("maxUploadMb").asInt })
    }

    @Test
    fun auditLogShowsEntriesAndLoadsMoreByCursor() {
        // Adds 25 entries for usr_e00 to usr_e24; the newest, usr_e24, heads the log.
        store { val admin = users.getValue("usr_admin"); repeat(25) { audit(admin, "user.update", "user", "usr_e%02d".format(it)) } }
        openDrawer("Audit Log")
        waitFor("USER · USR_E24")
        compose.onAllNodesWithText("usr_admin")[0].assertExists()
        compose.onAllNodesWithText("just now")[0].assertExists()
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Load more"))
        // The first page ends before usr_e04, so reaching it needs another page.
        compose.onNodeWithText("USER · USR_E04").assertDoesNotExist()
        compose.onNodeWithText("Load more").performClick()
        compose.waitUntil(10_000) {
            // Scrolling is retried until the next page has loaded and holds the oldest added
            // entry.
            runCatching { list.performScrollToNode(hasText("USER · USR_E00")) }.isSuccess
        }
        // With no further page, the button is gone.
        compose.onNodeWithText("Load more").assertDoesNotExist()
    }

    @Test
    fun serviceStatusShowsTheServicesAndAnOutage() {
        openDrawer("Service Status")
        waitFor("atomizer")
        waitFor("workPerformer")
        assertEquals(2, compose.onAllNodesWithText("HEALTHY").fetchSemanticsNodes().size)
        compose.onNodeWithText("idle").assertExists() // the Acme sync worker, never synced
        // Marks the performer down in the store; Refresh fetches the status again and shows the
        // outage.
        store { services.getValue("workPerformer").apply { healthy = false; breaker = "open"; error = "Performer unreachable" } }
        click("Refresh")
        waitFor("Performer unreachable")
        compose.onNodeWithText("DOWN").assertExists()
        compose.onNodeWithText("open").assertExists()
    }
}
