package com.briverel.bountyboard.di

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.briverel.bountyboard.data.AppContainer

// Provides the AppContainer to composables; reading it without a provider fails.
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}

// Builds a ViewModelProvider.Factory that constructs VM from the given container.
inline fun <reified VM : ViewModel> containerVMFactory(
    container: AppContainer,
    crossinline create: (AppContainer) -> VM
): ViewModelProvider.Factory = viewModelFactory {
    // The reified VM type registers this initializer only for VM's class, so asking this factory
    // for any other ViewModel class throws.
    initializer { create(container) }
}
