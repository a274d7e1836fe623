package com.briverel.bountyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import bbstub.Store
import bbstub.StubServer
import java.util.concurrent.CountDownLatch
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.net.LoginRequest
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * The real app (BountyBoardApp, its AppContainer, MainActivity) under Robolectric, talking to the
 * stub server on 127.0.0.1 through the app's own server-URL setting. [signInAs] signs in through
 * the API before the activity starts, so the app restores that session from its cookie as on a
 * real start.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    val stub = StubServer()

    /** Who is signed in when the activity starts; null starts on the login screen. */
    open val signInAs: Pair<String, String>? = null

    val app: BountyBoardApp
        get() = ApplicationProvider.getApplicationContext()

    val container: AppContainer
        get() = app.container

    private val server = object : ExternalResource() {
        override fun before() {
            // Robolectric starts no content provider, so WorkManager's start-up provider never runs.
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            stub.start()
            container.setBaseUrl(stub.baseUrl)
            signInAs?.let { (email, password) ->
                runBlocking { container.repo.call { login(LoginRequest(email, password)) } }
            }
        }

        override fun after() {
            container.live.disconnect()
            stub.shutdown()
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Waits on the app's or the stub's state rather than the screen: compose.waitUntil lets the main
     * looper (and so the app's coroutines) run only when a check reads the screen.
     */
    fun waitUntilState(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Whether [condition] comes true within [ms], the app's coroutines running meanwhile. */
    fun comesTrue(ms: Long, condition: () -> Boolean) = runCatching { compose.waitUntil(ms) { compose.waitForIdle(); condition() } }.isSuccess

    /**
     * Runs [first], whose request [held] picks by its line ("METHOD /path?query"), and then [then] while the stub
     * holds that request back; lets it go at the end.
     */
    fun holdingBack(held: (String) -> Boolean, first: () -> Unit, then: () -> Unit) {
        val gate = CountDownLatch(1)
        stub.beforeServe = { if (held(it)) gate.await() }
        try {
            first()
            waitUntilState { stub.requests.any(held) }
            then()
        } finally { gate.countDown() }
    }

    /** Draws the window as the screen shows it (for tests run with `GraphicsMode.Mode.NATIVE`). */
    fun drawWindow(): Bitmap = compose.runOnUiThread {
        val view = compose.activity.window.decorView
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Runs [block] on the stub's store under its lock. */
    fun <T> store(block: Store.() -> T): T = synchronized(stub.store.lock) { stub.store.block() }

    /**
     * Opens the drawer with a swipe from the left edge and picks [label], once the shell is up
     * (the drawer's header shows the signed-in user's name).
     */
    fun openDrawer(label: String) {
        waitUntilState { container.session.user.value != null }
        waitFor(container.session.user.value!!.name)
        compose.onRoot().performTouchInput { swipeRight(startX = left + 2f, endX = right) }
        val item = compose.onAllNodes(hasText(label) and hasClickAction()).onFirst()
        compose.waitUntil(5_000) { runCatching { item.assertIsDisplayed() }.isSuccess }
        item.performClick()
    }

    /** Opens the menu of the pill showing [pill] and picks [item] from it. */
    fun pick(pill: String, item: String) {
        compose.onNodeWithText(pill).performClick()
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Signs in through the login screen as a user does: both fields typed, then Sign In. */
    fun signIn(email: String, password: String) {
        waitFor("Forgot password?")
        listOf(email, password).forEachIndexed { i, v -> compose.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(v) }
        compose.onNode(hasText("Sign In", ignoreCase = true) and hasClickAction()).performScrollTo().performClick()
    }

    /** The periodic push work the app enqueues, as WorkManager reports it. */
    fun pushWork(): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bb_push_poll").get()

    /** Whether the shown list holds [text] anywhere (scrolling to it); null while no list shows. */
    fun listHas(text: String): Boolean? {
        if (compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isEmpty()) return null
        return runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Waits until no node shows [text] (as part of its text). */
    fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Waits until [text] shows (as part of a node's text) and returns the first such node. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = true).onFirst()
    }
}
