/*
 * Chooses the root screen from two session flows and the view model's boot flag. Until the first
 * session check finishes, only a loading box shows. After that, a null user leads to sign-in, and
 * a set password-change flag blocks the main shell.
 */
package com.briverel.bountyboard.ui.nav

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.auth.AuthFlow
import com.briverel.bountyboard.ui.auth.ForcedChangePasswordScreen
import com.briverel.bountyboard.ui.components.LoadingBox
import com.briverel.bountyboard.ui.theme.BB

/**
 * Top-level switch: auth flow → forced password change → main shell.
 */
@Composable
fun AppRoot() {
    val container = LocalAppContainer.current
    // The factory builds RootViewModel from the current container, and viewModel keeps one
    // instance per owner, so bootstrap runs once rather than on each recomposition.
    val vm: RootViewModel = viewModel(factory = viewModelFactory { initializer { RootViewModel(container) } })
    val user by container.session.user.collectAsStateWithLifecycle()
    val mustChange by container.session.mustChangePassword.collectAsStateWithLifecycle()

    Surface(modifier = Modifier.fillMaxSize(), color = BB.colors.bg) {
        when {
            // This is checked first, so the user and flag values are not consulted before
            // bootstrap has filled or cleared the session.
            !vm.booted -> LoadingBox()
            user == null -> AuthFlow()
            mustChange -> ForcedChangePasswordScreen()
            else -> MainShell()
        }
    }
}
