package com.briverel.bountyboard

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.platform.app.InstrumentationRegistry
import com.briverel.bountyboard.data.push.PushNotifier
import com.briverel.bountyboard.ui.theme.BBPalette
import com.briverel.bountyboard.ui.theme.DarkPalette
import com.briverel.bountyboard.ui.theme.LightPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.annotation.GraphicsMode

/** The main shell's jobs: drawer by role, theme toggle, unread bell, deep links, back arrows. */
class ShellTest : AppTestBase() {
    /** Outside the harness's rules, so [signInAs] can follow the test: role tests sign in as that role. */
    @get:Rule(order = -2)
    val testName = TestName()

    override val signInAs: Pair<String, String>
        get() = when {
            testName.methodName.startsWith("admin") -> "admin@bb.test" to "admin123"
            testName.methodName.startsWith("consultant") -> "consultant@bb.test" to "consult123"
            else -> "dev@bb.test" to "dev12345"
        }


    // Positions, not boundsInRoot: a node clipped out of view (the closed drawer) has empty bounds at 0,0.
    private val inTopBar = SemanticsMatcher("in the top bar") { n ->
        val p = n.positionInRoot
        p.x >= 0f && p.y >= 0f && p.y + n.size.height <= with(compose.density) { 64.dp.toPx() }
    }
    private val drawerPane = SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)

    private fun drawer() = compose.onAllNodes(drawerPane).fetchSemanticsNodes().firstOrNull()
    private fun drawerClosed() = drawer()?.let { it.positionInRoot.x + it.size.width <= 0f } == true

    /** The top bar's buttons from left to right: navigation (menu or back), theme, bell. */
    private fun topButton(i: Int) = compose.onAllNodes(hasClickAction() and inTopBar).fetchSemanticsNodes()
        .sortedBy { it.positionInRoot.x }[i].let { n -> compose.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id }) }

    private fun waitTitle(title: String) = compose.waitUntil(10_000) {
        drawerClosed() && compose.onAllNodes(hasText(title) and !hasClickAction() and inTopBar).fetchSemanticsNodes().isNotEmpty()
    }

    private fun bellShows(count: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(count) and hasClickAction() and inTopBar).fetchSemanticsNodes().isNotEmpty() }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the drawer with the menu button and picks [label]; waits for the top bar to show [title]. */
    private fun open(label: String, title: String = label) {
        topButton(0).performClick()
        compose.waitUntil(5_000) { drawer()!!.positionInRoot.x >= 0f }
        compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
        waitTitle(title)
    }

    private fun back(toTitle: String) { topButton(0).performClick(); waitTitle(toTitle) }

    @Test
    fun developerDrawerShowsDeveloperAndAccountAndEachItemOpensItsScreen() {
        waitTitle("Bounty Board")
        assertTrue(shows("DEVELOPER") && shows("ACCOUNT") && !shows("CONSULTANT") && !shows("ADMIN"))
        open("My Tasks")
        open("Metrics")
        open("Leaderboard")
        open("Messages")
        open("Notifications")
        open("Profile")
        open("Bounty Board")
        waitFor("Shipment status webhook") // the board's own content
    }

    @Test
    fun consultantDrawerShowsConsultantAndAccountAndEachItemOpensItsScreen() {
        waitTitle("Bounty Board") // everyone but admins starts on the Board
        waitFor("Casey Consultant")
        assertTrue(shows("CONSULTANT") && shows("ACCOUNT") && !shows("DEVELOPER") && !shows("ADMIN"))
        open("Atomization Board")
        open("Reviews")
        open("Developer Pool")
        open("Metrics")
    }

    @Test
    fun adminStartsOnUsersAndEachAdminItemOpensItsScreen() {
        waitTitle("Users")
        waitFor("Ada Admin")
        assertTrue(shows("ADMIN") && shows("ACCOUNT") && !shows("DEVELOPER") && !shows("CONSULTANT"))
        open("Projects")
        open("Settings")
        open("Audit Log")
        open("Service Status")
        open("Users")
    }

    /** A pixel of the top bar between title and buttons. */
    private fun topBarPixel(): Int = drawWindow().let { it.getPixel(it.width / 2, 4) }

    /** The stored choice is [id], and once the colour animation ends the top bar has [palette]'s surface. */
    private fun waitTheme(id: String, palette: BBPalette) {
        // waitForIdle lets the main looper run the click's coroutine; a plain read would not.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { container.settings.theme.first() } == id }
        compose.waitForIdle()
        compose.waitUntil(20_000) { topBarPixel() == palette.surface.toArgb() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeButtonFlipsLightAndDarkAndKeepsTheChoice() {
        runBlocking { container.settings.setTheme("light") } // the settings file may outlive another test
        waitTitle("Bounty Board")
        waitTheme("light", LightPalette)
        topButton(1).performClick()
        waitTheme("dark", DarkPalette)
        topButton(1).performClick()
        waitTheme("light", LightPalette)
    }

    @Test
    fun bellShowsUnreadRefreshesFromTheLiveSocketAndOpensNotificationsThenFollowsTheNextUser() {
        waitTitle("Bounty Board")
        bellShows("3")
        // Visited once, Notifications is a saved screen when the bell opens it again.
        open("Notifications")
        waitFor("3 UNREAD")
        open("Bounty Board")
        // The stub has registered the app's socket once a frame sent to every socket comes back.
        val probe = CoroutineScope(Dispatchers.IO).async { container.live.boardEvents.first() }
        compose.waitUntil(10_000) { store { boardEvent("task.updated", tasks.getValue("tsk_102")) }; Thread.sleep(20); probe.isCompleted }
        // Another user's action: the stub stores and pushes Dana's notification.
        store { notify("usr_dev", "claim_approved", "Ping", "Start on “Email receipt template”.", "tasks/tsk_107") }
        bellShows("4")
        topButton(2).performClick()
        waitTitle("Notifications")
        waitFor("4 UNREAD")
        waitFor("Ping")
        // Signed out and in as Casey in the same activity, the bell counts Casey's.
        topButton(0).performClick()
        compose.onNode(hasText("Log out") and hasClickAction()).performScrollTo().performClick()
        signIn("consultant@bb.test", "consult123")
        waitTitle("Bounty Board")
        bellShows("2")
    }

    @Test
    fun deepLinkOpensItsScreenOnceNotAgainWhenTheActivityIsRecreated() {
        waitTitle("Bounty Board")
        // A tapped notification's route reaches the running activity, which keeps that intent.
        compose.runOnUiThread {
            val activity = compose.activity
            activity.intent.putExtra(PushNotifier.EXTRA_ROUTE, "task/tsk_106")
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, activity.intent)
        }
        waitTitle("Task")
        waitFor("Route optimizer API pagination")
        assertNull(container.pendingDeepLink.value)
        back("Bounty Board")
        compose.activityRule.scenario.recreate() // rotation: the new activity gets the same intent
        compose.waitForIdle()
        assertNull(container.pendingDeepLink.value)
        waitTitle("Bounty Board")
    }

    @Test
    fun childScreensBackArrowReturnsToTheirParent() {
        waitFor("Shipment status webhook").performScrollTo().performClick()
        waitTitle("Task")
        back("Bounty Board")
        open("Messages")
        waitFor("Casey Consultant")
        compose.onNode(hasText("Casey Consultant") and hasClickAction()).performClick()
        waitTitle("Conversation")
        back("Messages")
        open("Leaderboard")
        val row = hasClickAction() and hasText(" task", substring = true) // a ranked developer: "N tasks"
        compose.waitUntil(10_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row)[0].performClick()
        waitTitle("Profile")
        back("Leaderboard")
    }
}
