package com.briverel.bountyboard

import com.briverel.bountyboard.data.ApiException
import com.briverel.bountyboard.data.net.LoginRequest
import com.briverel.bountyboard.data.net.NotificationsReadBody
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** The data layer through the real AppContainer (no screens): an error without the envelope, CSRF. */
class DataLayerTest : AppTestBase() {
    private fun apiError(block: suspend () -> Any?): ApiException {
        try { runBlocking { block() } } catch (e: ApiException) { return e }
        fail("expected an ApiException")
        error("unreachable")
    }

    @Test
    fun errorWithoutEnvelopeFallsBackToTheStatus() {
        // The stub always answers with the envelope, so a bare server stands in for a gateway in front of it.
        val bare = MockWebServer()
        bare.enqueue(MockResponse().setResponseCode(503))
        bare.enqueue(MockResponse().setResponseCode(404).setBody("<html>nope</html>"))
        bare.start()
        waitFor("Forgot password?") // the app's own start-up call is done before the server changes
        try {
            container.setBaseUrl(bare.url("/").toString())
            val down = apiError { container.repo.call { me() } }
            assertEquals("http_503", down.code)
            assertEquals("The server had a problem. Try again shortly.", down.message)
            val missing = apiError { container.repo.action { logout() } }
            assertEquals("http_404", missing.code)
            assertEquals("Not found.", missing.message)
        } finally {
            container.setBaseUrl(stub.baseUrl)
            bare.shutdown()
        }
    }

    @Test
    fun csrfHeaderIsAddedOnWritesFromTheCookie() {
        runBlocking { container.repo.call { login(LoginRequest("dev@bb.test", "dev12345")) } }
        val host = container.currentHost()!!
        val csrf = container.cookieJar.cookieValue(host, "bb_csrf")!!
        assertEquals(csrf, synchronized(stub.store.lock) { stub.store.sessions.values.single().csrf })
        runBlocking { container.repo.call { markNotificationsRead(NotificationsReadBody()) } }
        assertEquals(0L, synchronized(stub.store.lock) { stub.store.unreadCount("usr_dev") })
        // The header follows the cookie: a wrong cookie value is refused by the server's check.
        container.cookieJar.putSimpleCookie(host, "bb_csrf", "forged")
        val refused = apiError { container.repo.call { markNotificationsRead(NotificationsReadBody()) } }
        assertEquals("csrf_failed", refused.code)
    }
}
