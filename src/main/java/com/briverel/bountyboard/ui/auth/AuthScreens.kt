/*
 * Compose screens for signing in, registering, requesting a password reset and making a forced
 * password change. AuthFlow hosts a NavHost that starts at "login". The login screen pushes the
 * register, forgot and oidc routes, and each of those pops back to it. Every screen in this file
 * gets an AuthViewModel from a factory built on LocalAppContainer. Each keeps its field text in
 * rememberSaveable state and reads the view model's error, info and loading values to show
 * messages and the button spinner. All of them share the same AuthScaffold shell and Masthead
 * header.
 */
package com.briverel.bountyboard.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.Kicker
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.theme.BB
import com.briverel.bountyboard.ui.theme.Fraunces

/** Auth flows: login, register, forgot password and OIDC. */

@Composable
fun AuthFlow() {
    // The controller is remembered across recompositions, so the back stack survives redraws. With
    // "login" as the start destination, every other route sits above it, and popBackStack returns
    // to login.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "login") {
        // Inside a NavHost, viewModel() is scoped to the current back-stack entry. Login, register
        // and forgot therefore each get their own AuthViewModel, so an error set on one screen is
        // not shown on another.
        composable("login") {
            LoginScreen(
                onRegister = { nav.navigate("register") },
                onForgot = { nav.navigate("forgot") },
                onOidc = { nav.navigate("oidc") },
            )
        }
        // Back pops the register entry, which also clears that entry's view model and its error
        // state.
        composable("register") { RegisterScreen(onBack = { nav.popBackStack() }) }
        composable("forgot") { ForgotScreen(onBack = { nav.popBackStack() }) }
        // Finishing the OIDC screen pops its route the same way the back buttons do, landing on
        // login again.
        composable("oidc") { OidcWebViewScreen(onDone = { nav.popBackStack() }) }
    }
}

/** Centered, width-capped column on a full-bleed surface — the auth "page" shell. */
@Composable
private fun AuthScaffold(content: @Composable () -> Unit) {
    // The scroll modifier comes before padding, so the 20dp and 32dp insets scroll along with the
    // content. Tall forms stay reachable when the keyboard shrinks the viewport.
    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max = 460) is applied before fillMaxWidth. On a 360dp phone the column takes
        // 320dp, which is the width minus 40dp of horizontal padding. On a wide screen it stops at
        // 460dp and TopCenter centres it.
        Column(
            Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) { content() }
    }
}

/** Editorial masthead: kicker over the BB diamond + Fraunces Bounty Board. */
@Composable
private fun Masthead() {
    // Masthead has no container of its own. Its spacers, row and ornament are emitted straight
    // into the caller's Column, so they stack vertically and are centred by AuthScaffold's
    // horizontal alignment.
    val p = BB.colors
    Spacer(Modifier.height(16.dp))
    Kicker("Consulting Work Exchange")
    Spacer(Modifier.height(10.dp))
    // The accent glyph and the title share displayMedium Bold Fraunces so their baselines match.
    // spacedBy places exactly 8dp between them.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "◈",
            style = MaterialTheme.typography.displayMedium,
            color = p.accent,
            fontWeight = FontWeight.Bold,
            fontFamily = Fraunces,
        )
        Text(
            "Bounty Board",
            style = MaterialTheme.typography.displayMedium,
            color = p.text,
            fontWeight = FontWeight.Bold,
            fontFamily = Fraunces,
        )
    }
    Spacer(Modifier.height(6.dp))
    // The smaller ornament closes the masthead, and the 24dp spacer below it separates the header
    // from the first card.
    Text("❦", style = MaterialTheme.typography.titleLarge, color = p.accent)
    Spacer(Modifier.height(24.dp))
}

@Composable
fun LoginScreen(onRegister: () -> Unit, onForgot: () -> Unit, onOidc: () -> Unit) {
    val container = LocalAppContainer.current
    // The factory closure captures the container, but it runs only when no AuthViewModel exists
    // yet for this owner. Later recompositions get back the existing instance.
    val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
    val p = BB.colors

    // rememberSaveable restores the typed values after rotation or activity recreation, so a
    // half-filled form is not lost.
    var email by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }
    var serverOpen by rememberSaveable { mutableStateOf(false) }
    // The saved URL is seeded from vm.initialBaseUrl only on first composition. After that the
    // saved text takes priority, even if the view model's value differs.
    var baseUrl by rememberSaveable { mutableStateOf(vm.initialBaseUrl) }

    AuthScaffold {
        Masthead()

        BBCard(Modifier.fillMaxWidth()) {
            Text("Sign in", style = MaterialTheme.typography.headlineLarge, color = p.text)
            Text(
                "\"Excellence we can bank.\"",
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = Fraunces,
                color = p.muted,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            BBTextField(email, onValueChange = { email = it }, label = "Email", keyboardType = KeyboardType.Email)
            BBTextField(pw, onValueChange = { pw = it }, label = "Password", isPassword = true)

            // The error text appears only while vm.error is non-null. The layout shifts when it
            // shows, because its 8dp spacer is added along with it.
            vm.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.err, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))
            // The lambda reads email and pw when it is clicked, so the view model receives exactly
            // what is in the fields at that moment.
            BBButton("Sign In", { vm.login(email, pw) }, Modifier.fillMaxWidth(), loading = vm.loading)
            TextButton(onClick = onForgot) { Text("Forgot password?", color = p.accent) }

            // SSO only navigates to the oidc route. No credentials from this form are passed
            // along.
            OutlinedButton(
                onClick = onOidc,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(p.radius.dp),
            ) { Text("SSO (OIDC)", color = p.text) }

            TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                Text("Create an account", color = p.accent)
            }
        }

        // Server config card: lets the backend address be changed before signing in.
        Spacer(Modifier.height(16.dp))
        BBCard(Modifier.fillMaxWidth()) {
            // Tapping the header toggles serverOpen, and the chevron switches between ExpandMore
            // and ExpandLess to match.
            TextButton(
                onClick = { serverOpen = !serverOpen },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(
                    if (serverOpen) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    tint = p.muted,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    "Server settings",
                    style = MaterialTheme.typography.labelSmall,
                    color = p.muted,
                )
            }
            // The URL field and Save button are composed only while the card is open. baseUrl
            // lives above this block, so collapsing the card keeps any unsaved edit.
            if (serverOpen) {
                BBTextField(
                    baseUrl,
                    onValueChange = { baseUrl = it },
                    label = "Backend URL",
                    placeholder = "https://bountyboard.example or http://192.168.1.10:5000",
                    keyboardType = KeyboardType.Uri,
                )
                Spacer(Modifier.height(8.dp))
                // The URL is handed over exactly as typed. The confirmation below depends on
                // vm.info, which this screen shows only while the card is open.
                BBButton("Save Server", { vm.applyBaseUrl(baseUrl) }, Modifier.fillMaxWidth(), style = BBButtonStyle.Ghost)
                vm.info?.let {
                    Spacer(Modifier.height(8.dp))
                    MessageBox(text = it, kind = MessageKind.Ok)
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }
}

@Composable
fun RegisterScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    // This is a separate view model instance from the login screen's, because it is created under
    // the register back-stack entry.
    val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
    val p = BB.colors

    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var pw by rememberSaveable { mutableStateOf("") }

    AuthScaffold {
        Masthead()

        BBCard(Modifier.fillMaxWidth()) {
            Text("Create account", style = MaterialTheme.typography.headlineLarge, color = p.text)
            BBTextField(name, onValueChange = { name = it }, label = "Display name")
            BBTextField(email, onValueChange = { email = it }, label = "Email", keyboardType = KeyboardType.Email)
            BBTextField(pw, onValueChange = { pw = it }, label = "Password", isPassword = true)
            vm.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.err, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            // The view model takes the arguments as email, name, password, which is not the order
            // the fields appear on screen.
            BBButton("Register", { vm.register(email, name, pw) }, Modifier.fillMaxWidth(), loading = vm.loading)
            // Going back discards the typed values along with this entry.
            TextButton(onClick = onBack) { Text("Back to sign in", color = p.accent) }
        }

        Spacer(Modifier.height(32.dp))
    }
}

@Composable
fun ForgotScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
    val p = BB.colors

    var email by rememberSaveable { mutableStateOf("") }

    AuthScaffold {
        Masthead()

        BBCard(Modifier.fillMaxWidth()) {
            Text("Reset password", style = MaterialTheme.typography.headlineLarge, color = p.text)
            Text(
                "Enter your email to receive a reset link.",
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = Fraunces,
                color = p.muted,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            BBTextField(email, onValueChange = { email = it }, label = "Email", keyboardType = KeyboardType.Email)
            // Success text uses p.ok and is placed above any error, so both can be visible at once
            // if the view model sets both.
            vm.info?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.ok, style = MaterialTheme.typography.bodyMedium)
            }
            vm.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.err, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            // The completion lambda is empty, so a successful request does not navigate. The user
            // stays here with the info message and returns with the back button.
            BBButton("Send Reset Link", { vm.forgot(email) {} }, Modifier.fillMaxWidth(), loading = vm.loading)
            TextButton(onClick = onBack) { Text("Back to sign in", color = p.accent) }
        }

        Spacer(Modifier.height(32.dp))
    }
}

/** Password change gate: a new password must be set before continuing. */
@Composable
fun ForcedChangePasswordScreen() {
    val container = LocalAppContainer.current
    val vm: AuthViewModel = viewModel(factory = viewModelFactory { initializer { AuthViewModel(container) } })
    val p = BB.colors

    // All three fields are kept in separate saveable state and passed through unmodified.
    var current by rememberSaveable { mutableStateOf("") }
    var next by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    AuthScaffold {
        Masthead()

        BBCard(Modifier.fillMaxWidth()) {
            Text("Change password", style = MaterialTheme.typography.headlineLarge, color = p.text)
            Text(
                "Your account was created with a temporary password that has expired. Please set a new one to continue.",
                style = MaterialTheme.typography.bodyMedium,
                fontFamily = Fraunces,
                color = p.muted,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            BBTextField(current, onValueChange = { current = it }, label = "Current password", isPassword = true)
            BBTextField(next, onValueChange = { next = it }, label = "New password", isPassword = true)
            BBTextField(confirm, onValueChange = { confirm = it }, label = "Confirm new password", isPassword = true)

            vm.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = p.err, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))
            BBButton("Set new password", {
                // The current, new and confirmation values go to the view model as entered. The
                // empty callback means this composable takes no action of its own once the call
                // finishes.
                vm.changePassword(current, next, confirm) {}
            }, Modifier.fillMaxWidth(), loading = vm.loading)

            // Sign out calls the container directly instead of going through the view model, so
            // loading and error state play no part in it.
            OutlinedButton(
                onClick = { container.logout() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(p.radius.dp),
            ) { Text("Sign out", color = p.text) }
        }

        // This bottom spacer matches the other screens, so the last button can scroll clear of the
        // screen edge.
        Spacer(Modifier.height(32.dp))
    }
}
