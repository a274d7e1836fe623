/*
 * Drives the authentication screens in Robolectric against the StubServer. Each test fills Compose
 * fields by index, taps buttons found by text and waits for a visible message. It then checks the
 * stub's store under its lock and the container's session user. AuthTest starts signed out and
 * covers sign-in, switching servers, registration, password reset, forced password change and SSO.
 * For SSO the test walks the redirect chain itself with OkHttp and hands each hop to the screen's
 * WebViewClient. AuthSessionTest starts signed in through signInAs and covers session restore and
 * signing out from the drawer.
 */
package com.briverel.bountyboard

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.dp
import bbstub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The sign-in jobs that start signed out, through the auth screens against the stub. */
class AuthTest : AppTestBase() {
    /**
     * Matches text without regard to case, so a label shown in capitals still matches. Requiring a
     * click action skips plain text nodes with the same words. The scroll brings a node below the
     * fold into view before the click.
     */
    private fun click(text: String) = compose.onNode(hasText(text, ignoreCase = true) and hasClickAction()).performScrollTo().performClick()
    /**
     * Indexes editable fields in semantics-tree order, so n depends on the screen that is showing.
     * On the login form index 1 is the password, as the first test shows.
     */
    private fun field(n: Int) = compose.onAllNodes(hasSetTextAction())[n].performScrollTo()
    /**
     * Value i goes into field i. performTextReplacement clears the old text first, so calling this
     * again replaces the text rather than appending to it.
     */
    private fun type(vararg values: String) = values.forEachIndexed { i, v -> field(i).performTextReplacement(v) }
    /**
     * Reads the sessions map under the store's lock because the stub's request threads change the
     * same map. Pass another StubServer to count its sessions instead of the default one's.
     */
    private fun sessionsOf(userId: String, s: StubServer = stub) = synchronized(s.store.lock) { s.store.sessions.values.count { it.userId == userId } }

    @Test
    fun signInRefusesEmptyFieldsShowsServerErrorThenOpensTheShell() {
        // With an empty password the form shows its own prompt.
        signIn("dev@bb.test", "")
        waitFor("Enter your email and password.")
        // A wrong password is checked by the server, and the server's error text is what appears
        // below.
        field(1).performTextReplacement("wrong-password")
        click("Sign In")
        waitFor("Wrong email or password.")
        // The failed attempt must leave no session on the stub.
        assertEquals(0, sessionsOf("usr_dev"))
        field(1).performTextReplacement("dev12345")
        click("Sign In")
        waitFor("Dana Developer") // the shell's drawer
        assertEquals("usr_dev", container.session.user.value?.id)
        // Exactly one session, so the successful login created a single session.
        assertEquals(1, sessionsOf("usr_dev"))
    }

    /**
     * NATIVE graphics makes Robolectric actually draw, which the pixel comparison on the Save
     * Server button needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun serverSettingsCardPointsTheAppAtAnotherServer() {
        // A second, separate server to point the app at. The finally block shuts it down even when
        // an assertion fails.
        val other = StubServer().start()
        try {
            waitFor("Server settings").performScrollTo().performClick()
            // Save Server is a Ghost button: inside its border the card shows through.
            val save = compose.onNode(hasText("Save Server", ignoreCase = true) and hasClickAction()).performScrollTo().fetchSemanticsNode()
            // Samples on the button's vertical centre, at its left edge in window coordinates.
            val x = save.positionInWindow.x
            val y = (save.positionInWindow.y + save.size.height / 2).toInt()
            // With density 2, 4 dp is 8 px, so a button whose left edge is at x=100 is compared at
            // x=92 and x=108.
            val inset = with(compose.density) { 4.dp.toPx() }
            // Equal colours outside and inside the border mean the button draws no fill of its
            // own.
            drawWindow().let { assertEquals(it.getPixel((x - inset).toInt(), y), it.getPixel((x + inset).toInt(), y)) }
            // field(2) is the server address field on this screen. The trailing slash is stripped,
            // so the confirmation below checks that one slash is added back.
            field(2).performTextReplacement(other.baseUrl.removeSuffix("/")) // normalized back to one slash
            click("Save Server")
            waitFor("Server set to ${other.baseUrl}")
            // waitForIdle inside the poll lets pending Compose and state updates run before each
            // check of the container's base URL.
            compose.waitUntil(10_000) { compose.waitForIdle(); container.baseUrl.value == other.baseUrl }
            // ...and kept for the next start.
            compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { container.settings.baseUrl.first() } == other.baseUrl }
            signIn("dev@bb.test", "dev12345")
            waitFor("Dana Developer")
            // The new login must land on the other server and create nothing on the default one.
            assertEquals(1, sessionsOf("usr_dev", other))
            assertEquals(0, sessionsOf("usr_dev"))
        } finally {
            // The live connection now targets the other server, so it is closed before that server
            // shuts down.
            container.live.disconnect()
            other.shutdown()
        }
    }

    @Test
    fun registerRefusesShortPasswordThenCreatesADeveloper() {
        waitFor("Create an account").performScrollTo().performClick()
        waitFor("Create account")
        // The register form's fields are name, email and password. "short" has five characters,
        // below the minimum of eight that the message names.
        type("Rita Rookie", "rita@bb.test", "short")
        click("Register")
        waitFor("Password must be at least 8 characters.")
        // The refusal happens before anything is stored.
        assertTrue(store { userByEmail("rita@bb.test") == null })
        // Only the password is replaced; the name and email keep what was typed.
        field(2).performTextReplacement("rookie123")
        click("Register")
        waitFor("Search the board") // the shell, on the Board
        val u = store { userByEmail("rita@bb.test") }
        assertNotNull(u)
        assertEquals("Rita Rookie", u!!.name)
        // A new account gets the developer role and no other.
        assertTrue(u.roles.developer && !u.roles.consultant && !u.roles.admin)
        assertEquals(u.id, container.session.user.value?.id)
    }

    @Test
    fun forgotPasswordSendsTheResetLinkAndShowsTheInfo() {
        waitFor("Forgot password?").performScrollTo().performClick()
        waitFor("Reset password")
        type("dev@bb.test")
        click("Send Reset Link")
        waitFor("If an account exists, a reset link has been sent.")
        // The screen's text is the same whether or not the account exists, so the store is checked
        // for a reset token mapped to usr_dev.
        assertTrue(store { resetTokens.values.contains("usr_dev") })
    }

    @Test
    fun forcedChangeRefusesMismatchThenSetsThePassword() {
        // This seeded account has to change its password, so signing in lands on the change screen
        // and not in the shell.
        signIn("new@bb.test", "change123")
        waitFor("Change password")
        // The fields are the current password, the new password, and a confirmation that differs
        // from it by one character.
        type("change123", "brandnew1", "brandnew2")
        click("Set new password")
        waitFor("The new passwords don't match.")
        // A mismatch must leave the stored password unchanged.
        assertEquals("change123", store { users.getValue("usr_new").password })
        // Only the confirmation is corrected; the other two fields keep their values.
        field(2).performTextReplacement("brandnew1")
        click("Set new password")
        waitFor("Noa Newcomer") // the shell's drawer
        val u = store { users.getValue("usr_new") }
        assertEquals("brandnew1", u.password)
        assertFalse(u.mustChangePassword)
    }

    @Test
    fun signOutFromTheForcedChangeScreenShowsTheLogin() {
        signIn("new@bb.test", "change123")
        waitFor("Change password")
        click("Sign out")
        waitFor("Forgot password?")
        // Polled because the server session and the local user are both cleared after the login
        // screen shows.
        compose.waitUntil(10_000) { sessionsOf("usr_new") == 0 && container.session.user.value == null }
    }

    // ---- SSO: Robolectric's WebView loads nothing, so the test does the WebView's fetching (one
    // request per URL, cookies into the CookieManager) and hands each redirect to the screen's own
    // WebViewClient, as a real WebView would.

    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    /**
     * The shape that shouldOverrideUrlLoading receives from a real WebView following a redirect: a
     * main-frame GET with no gesture and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Opens the SSO screen and runs its WebView's redirects until the client consumes one. */
    private fun runSso() {
        waitFor("SSO (OIDC)").performScrollTo().performClick()
        waitFor("Single sign-on")
        // The screen adds the WebView after composition, so the test waits until it appears in the
        // view tree.
        compose.waitUntil(10_000) { findWebView(compose.activity.window.decorView) != null }
        val web = findWebView(compose.activity.window.decorView)!!
        val client = shadowOf(web).webViewClient
        // lastLoadedUrl is what the screen asked the WebView to load; the chain has to start at
        // the server's OIDC login endpoint.
        var url = shadowOf(web).lastLoadedUrl
        assertEquals(stub.baseUrl + "api/v1/auth/oidc/login", url)
        // Redirects are not followed automatically, so each Location can be offered to the
        // screen's client one hop at a time.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // The WebView's own cookie store. Cookies saved here on one hop are sent on later hops, as
        // a browser would send them.
        val cookies = CookieManager.getInstance()
        while (true) {
            val req = Request.Builder().url(url)
            cookies.getCookie(url)?.let { req.header("Cookie", it) }
            val next = http.newCall(req.build()).execute().use { resp ->
                resp.headers("Set-Cookie").forEach { cookies.setCookie(url, it) }
                // Location may be relative, so it is resolved against the URL just fetched.
                url.toHttpUrl().resolve(resp.header("Location")!!).toString()
            }
            // Called on the UI thread, like a real WebView callback. A true result means the app
            // took the URL over, so the loop stops.
            val consumed = compose.runOnUiThread { client.shouldOverrideUrlLoading(web, request(next)) }
            if (consumed) break
            url = next
        }
    }

    @Test
    fun ssoSignsInThroughTheStandIn() {
        runSso()
        waitFor("Dana Developer") // the stand-in signs in the seed's oidcUser, dev@bb.test
        assertEquals("usr_dev", container.session.user.value?.id)
        assertEquals(1, sessionsOf("usr_dev"))
    }

    @Test
    fun ssoRejectedByTheProviderShowsTheMessage() {
        // Has the provider return an email that has no account, so the sign-in is refused.
        store { oidcUserEmail = "nobody@bb.test" }
        runSso()
        waitFor("Single sign-on was rejected.")
        assertEquals(null, container.session.user.value)
    }
}

/** The sign-in jobs that start signed in: session restore and sign out from the drawer. */
class AuthSessionTest : AppTestBase() {
    /**
     * Credentials the base class uses so each test here starts with a signed-in user.
     */
    override val signInAs = "dev@bb.test" to "dev12345"

    @Test
    fun sessionIsRestoredFromTheCookieOnStart() {
        waitFor("Dana Developer")
        assertEquals("usr_dev", container.session.user.value?.id)
        // The login screen's link must be absent, because the shell opened straight from the
        // restored session.
        assertTrue(compose.onAllNodesWithText("Forgot password?").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun signOutFromTheDrawerEndsTheSessionAndShowsTheLogin() {
        waitFor("Dana Developer")
        // A swipe from the left edge to the right edge opens the navigation drawer.
        compose.onRoot().performTouchInput { swipeRight(startX = left + 2f, endX = right) }
        compose.onNode(hasText("Log out") and hasClickAction()).performScrollTo().performClick()
        waitFor("Forgot password?")
        compose.waitUntil(10_000) {
            // Logout must empty the stub's sessions and also drop the local session cookie for
            // 127.0.0.1.
            synchronized(stub.store.lock) { stub.store.sessions.isEmpty() } &&
                !container.cookieJar.hasSession("127.0.0.1")
        }
        assertEquals(null, container.session.user.value)
    }
}
