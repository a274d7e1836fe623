/*
 * Runs a single sign-on flow inside a WebView and turns the server's final redirect into an app
 * sign-in result. The WebView client watches every navigation: server pages under the OIDC path
 * and pages on other hosts load normally. Any other page on the server host counts as the hand-off
 * and goes to `complete`. `complete` copies the WebView's cookies into the app's cookie jar,
 * checks for a session cookie and then asks the view model to finish. Three state values tie this
 * together: `loading` drives the progress bar, `failure` drives the message box, and `handled`
 * stops a second hand-off from being processed.
 */
package com.briverel.bountyboard.ui.auth

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.DiamondBrand
import com.briverel.bountyboard.ui.components.Hairline
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.theme.BB

/**
 * Brokered SSO flow.
 *
 * Loads the server's `/api/v1/auth/oidc/login` sign-on inside a WebView and waits for a
 * hand-off back to the server origin. On that hand-off the WebView's cookies are imported
 * into the app's cookie jar and, if a `bb_session` cookie is present, the sign-in is
 * finished through [AuthViewModel.completeOidc].
 */
@Composable
fun OidcWebViewScreen(onDone: (success: Boolean) -> Unit) {
    val container = LocalAppContainer.current
    val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
    val p = BB.colors

    val base = container.baseUrl.value
    val serverHost = remember(base) { Uri.parse(base).host.orEmpty() }
    // Trimming the trailing slash keeps the path from gaining a double slash when the base URL
    // ends in one.
    val startUrl = base.trimEnd('/') + "/api/v1/auth/oidc/login"

    // Set to true by `onPageStarted` and to false by `onPageFinished`, so the bar shows only while
    // a page is loading.
    var loading by remember { mutableStateOf(true) }
    // Guard for `complete`. It stays true after a cancel or rejection, and is reset only when the
    // session check or the view model fails.
    var handled by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    /** Harvest the WebView's cookies and finish the flow; later hand-offs are ignored once handled. */
    fun complete(success: Boolean, reason: String? = null) {
        // If a second same-host redirect arrives before the view model answers, it returns here
        // and no second completion starts.
        if (handled) return
        handled = true
        // On this path `handled` is left true, so later hand-offs are ignored and this failure
        // message stays on screen.
        if (!success) {
            failure = reason ?: "Single sign-on was cancelled or failed."
            return
        }

        // Seed the app's cookie jar from the WebView's cookies before completing.
        CookieManager.getInstance().flush()
        // Flushing first pushes in-memory cookies to storage before they are read as a header
        // string for the base URL.
        val raw = CookieManager.getInstance().getCookie(base)
        container.cookieJar.importCookieHeader(serverHost, raw)

        // Only checks that the cookie exists; its value is not inspected here.
        val hasSession = container.cookieJar.cookieValue(serverHost, "bb_session") != null
        if (hasSession) {
            vm.completeOidc { ok ->
                if (ok) {
                    onDone(true)
                } else {
                    // Clearing `handled` lets a later hand-off in the same WebView try again.
                    handled = false
                    failure = "SSO sign-in could not be completed."
                }
            }
        } else {
            // No session cookie was granted.
            handled = false
            failure = "Single sign-on isn't configured on this server."
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            DiamondBrand("Single sign-on")
            // Cancel calls `onDone(false)` directly and does not go through `complete`.
            IconButton(onClick = { onDone(false) }) { Icon(Icons.Outlined.Close, "Cancel", tint = p.text) }
        }
        Hairline()
        if (loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = p.accent,
                trackColor = p.surface2,
            )
        }
        failure?.let { Box(Modifier.padding(16.dp)) { MessageBox(it) } }

        // The factory builds the WebView once, so `startUrl` and the `serverHost` seen by the
        // client come from the first composition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(ctx).apply {
                    // Allows cookies from other hosts to be stored inside this WebView during
                    // sign-on.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val url = request.url
                            // A server URL whose path is under the OIDC prefix, for example the
                            // callback, keeps loading here.
                            if (url.host == serverHost && url.path.orEmpty().startsWith("/api/v1/auth/oidc")) {
                                return false // keep the OIDC handshake inside this WebView
                            }
                            if (url.host == serverHost) {
                                // The substring match covers the whole URL, query included. For
                                // example, a redirect to `/dashboard` counts as success, while
                                // `/login` or any URL containing "Error" counts as a rejection.
                                val failed = url.toString().contains("error", ignoreCase = true) ||
                                    url.path.orEmpty().startsWith("/login")
                                complete(
                                    success = !failed,
                                    reason = if (failed) "Single sign-on was rejected." else null,
                                )
                                // Returning true stops the WebView from loading the hand-off page.
                                return true // consume the hand-off URL
                            }
                            // Identity-provider pages on other hosts load normally.
                            return false // leave external redirects alone
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            loading = true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            loading = false
                        }
                    }
                    // Starts the flow. Everything after this is driven by the client callbacks
                    // above.
                    loadUrl(startUrl)
                }
            },
        )
    }
}
