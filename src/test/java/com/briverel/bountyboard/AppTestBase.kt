package com.briverel.bountyboard

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import bbstub.StubServer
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

    /** Waits until [text] shows (as part of a node's text) and returns the first such node. */
    fun waitFor(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = true).onFirst()
    }
}
