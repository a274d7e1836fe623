/*
 * Drives the profile screens through Compose UI tests signed in as the developer account,
 * arranging state in the stub server's in-memory store and checking what the server, the local
 * settings and WorkManager recorded afterwards. Each test opens its screen through a deep link set
 * on the container, acts on nodes found by their text and scrolled into view, and waits for a
 * confirmation text before asserting. Every store read and write is wrapped in
 * synchronized(store.lock), because the stub answers the app's requests on other threads while the
 * test touches the same data.
 */
package com.briverel.bountyboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import com.briverel.bountyboard.ui.nav.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : AppTestBase() {
    override val signInAs = "dev@bb.test" to "dev12345"

    /**
     * A getter rather than a stored value, so each use reads the harness's current stub.
     */
    private val store get() = stub.store
    /**
     * Fetches the developer's stored record under the store lock, so the read does not race a
     * request being handled by the stub.
     */
    private fun dev() = synchronized(store.lock) { store.user("usr_dev") }

    private fun openOwnProfile() {
        container.setDeepLink(Routes.PROFILE)
        // The leaderboard opt-out label marks that the editable form has rendered, not only the
        // profile header.
        waitFor("Hide me from the leaderboard")
    }

    /**
     * Finds an editable field by the text it holds now, so each call must pass the field's current
     * value; onNode fails if no node or more than one node matches.
     */
    private fun field(value: String) = compose.onNode(hasSetTextAction() and hasText(value)).performScrollTo()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun publicProfileShowsTheCardAndMessageOpensTheDirectMessage() {
        // Adds an extra profile entry before the screen loads, so the public card is expected to
        // show it as a label with its value.
        synchronized(store.lock) { store.user("usr_cons").extra = mapOf("Timezone" to "Europe/Paris") }
        container.setDeepLink(Routes.publicProfile("usr_cons"))
        waitFor("Casey Consultant")
        waitFor("Runs the Acme account.")
        waitFor("Lyon")
        waitFor("Timezone")
        waitFor("Europe/Paris")

        click("MESSAGE")
        // Their existing direct message opens rather than a new one.
        waitFor("Hi Dana, could you look at the webhook task?")
        assertEquals(1, synchronized(store.lock) { store.conversations.size })
    }

    @Test
    fun ownProfileEditsAreSaved() {
        runBlocking { container.settings.setTheme("light") } // the settings file may outlive another test
        openOwnProfile()
        // The pills scroll sideways inside the page, so the page is scrolled to the row below them first.
        compose.onNodeWithText("Hide me from the leaderboard").performScrollTo()
        click("Dark")
        // Assumes the form has exactly one toggleable node; its effect is checked later as
        // leaderboardOptOut being true.
        compose.onNode(isToggleable()).performClick()
        field("Dana Developer").performTextReplacement("Dana Dev")
        field("Backend and payments.").performTextReplacement("Payments lead.")
        field("+33 6 00 00 00 01").performTextReplacement("+33 6 99")
        field("Nantes").performTextReplacement("Rennes")
        click("SAVE")

        waitFor("Profile saved.")
        with(dev()) {
            assertEquals(listOf("Dana Dev", "Payments lead.", "+33 6 99", "Rennes"), listOf(name, bio, contact?.phone, contact?.location))
            assertEquals("dark", settings.theme)
            assertTrue(settings.leaderboardOptOut)
            // One accepted save must leave the stored version at 2, the same version check that
            // the stale-profile test trips.
            assertEquals(2, version)
        }
        // The theme choice also lands in the local settings, not only in the server record.
        assertEquals("dark", runBlocking { container.settings.theme.first() })
    }

    @Test
    fun savingAStaleProfileShowsTheConflict() {
        openOwnProfile()
        // Changed elsewhere after this screen loaded it.
        synchronized(store.lock) { store.user("usr_dev").version = 7 }
        field("Dana Developer").performTextReplacement("Dana Dev")
        click("SAVE")
        waitFor("Your profile changed since you loaded it — reload and try again.")
        // The rejected save leaves the stored name as it was before the edit.
        assertEquals("Dana Developer", dev().name)
    }

    @Test
    fun changePhotoUploadsTheAvatar() {
        openOwnProfile()
        click("CHANGE PHOTO")
        // Hands the picker four bytes under a .png name; the stored file is then expected to be
        // recorded as image/png.
        pickFile("me.png", byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47))
        waitFor("Photo updated.")
        val fileId = dev().avatarFileId
        // fileId!! fails the test if the upload set no avatar id, and getValue throws if that id
        // has no stored file.
        synchronized(store.lock) { assertEquals("image/png", store.files.getValue(fileId!!).mimeType) }
        // The avatar now loads the picture (described by the user's name) instead of initials only.
        assertTrue(compose.onAllNodesWithContentDescription("Dana Developer").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun pushNotificationsTurnOffAndOn() {
        // Push is switched on before the screen opens, so the screen starts enabled and the
        // periodic work should already be queued.
        runBlocking { container.settings.setPushEnabled(true) }
        openOwnProfile()
        waitFor("Notifications: enabled")
        // The work may still be getting enqueued after the label shows, so its state is polled
        // rather than read once.
        waitUntilState { WorkInfo.State.ENQUEUED in pushWork().map { it.state } }

        click("DISABLE")
        waitFor("Notifications: disabled")
        // Disabling must cancel every push work entry, not only the newest one.
        waitUntilState { pushWork().all { it.state == WorkInfo.State.CANCELLED } }
        assertFalse(runBlocking { container.settings.pushEnabled.first() })

        click("ENABLE")
        waitFor("Notifications: enabled")
        waitUntilState { WorkInfo.State.ENQUEUED in pushWork().map { it.state } }
        assertTrue(runBlocking { container.settings.pushEnabled.first() })
    }

    @Test
    fun signOutEverywhereRevokesEverySession() {
        // Opens a second session for the developer, so the revoke has more to remove than the
        // session this test is using.
        synchronized(store.lock) { store.openSession(store.user("usr_dev")) }
        openOwnProfile()
        click("SIGN OUT EVERYWHERE")
        waitFor("This revokes every active session")
        compose.onNodeWithText("SIGN OUT").performClick()

        // Landing on the sign-in screen shows that the current session ended; the store check
        // covers the extra one.
        waitFor("Sign in")
        synchronized(store.lock) { assertTrue(store.sessions.values.none { it.userId == "usr_dev" }) }
    }
}
