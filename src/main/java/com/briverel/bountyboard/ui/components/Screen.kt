/*
 * Provides two shared screen wrappers. ScreenState shows exactly one of three states: a loading
 * box, an error panel, or the caller's content. ScreenColumn fills the screen with an evenly
 * spaced column of content that scrolls unless told not to.
 */
package com.briverel.bountyboard.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ScreenState(
    loading: Boolean,
    error: String?,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxSize()) {
        // Loading is checked first, so an error passed while loading is true stays hidden, and
        // content appears only when loading is false and error is null.
        when {
            loading -> LoadingBox()
            error != null -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The Retry button is built only when onRetry is non-null; otherwise EmptyState
                // receives a null action.
                EmptyState(
                    title = "Something went wrong",
                    subtitle = error,
                    icon = Icons.Outlined.ErrorOutline,
                    action = onRetry?.let {
                        { BBButton("Retry", onClick = it, style = BBButtonStyle.Primary, modifier = Modifier.fillMaxWidth()) }
                    },
                )
            }

            else -> content()
        }
    }
}

@Composable
fun ScreenColumn(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(16.dp),
    spacing: Dp = 14.dp,
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val base = modifier.fillMaxSize()
    // Padding comes after verticalScroll, so it pads the scrolled content and scrolls with it
    // rather than staying fixed around the viewport.
    val m = if (scroll) base.verticalScroll(rememberScrollState()).padding(padding) else base.padding(padding)
    Column(
        modifier = m,
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}
