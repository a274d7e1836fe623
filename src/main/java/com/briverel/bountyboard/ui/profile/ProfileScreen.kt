/*
 * Draws the profile screen: it gets a ProfileViewModel built from the app container, lets
 * ScreenState handle loading and errors, then shows the avatar, a summary card, editable profile
 * fields, settings and a sign-out-everywhere action. The form values live in local Compose state,
 * filled once from the loaded user, and reach the view model only through save, except that theme
 * and push changes also go through applyTheme and setPush straight away. A picked image is read
 * fully into memory and handed to uploadAvatar with its display name and MIME type.
 */
package com.briverel.bountyboard.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverel.bountyboard.di.LocalAppContainer
import com.briverel.bountyboard.ui.components.BBAvatar
import com.briverel.bountyboard.ui.components.BBButton
import com.briverel.bountyboard.ui.components.BBButtonStyle
import com.briverel.bountyboard.ui.components.BBCard
import com.briverel.bountyboard.ui.components.BBSwitch
import com.briverel.bountyboard.ui.components.BBTextField
import com.briverel.bountyboard.ui.components.ConfirmDialog
import com.briverel.bountyboard.ui.components.FilterPill
import com.briverel.bountyboard.ui.components.MessageBox
import com.briverel.bountyboard.ui.components.MessageKind
import com.briverel.bountyboard.ui.components.ScreenState
import com.briverel.bountyboard.ui.theme.BB

/**
 * Each pair is the theme id, which is passed to applyTheme and save, and the label shown on its
 * pill; list order is display order. "light" is also the fallback on two lines of ProfileScreen,
 * so removing it would leave no pill checked for users with no saved theme.
 */
private val THEMES = listOf(
    "light" to "Light",
    "dark" to "Dark",
    "neon" to "Neon",
    "terminal" to "Terminal",
    "blueprint" to "Blueprint",
    "sunset" to "Sunset",
)

@Composable
fun ProfileScreen() {
    val container = LocalAppContainer.current
    // The factory lambda captures the container; viewModel returns the instance already held by
    // the current ViewModelStoreOwner, so the initializer runs only when none exists yet.
    val vm: ProfileViewModel = viewModel(factory = viewModelFactory { initializer { ProfileViewModel(container) } })
    val ctx = LocalContext.current
    val c = BB.colors

    // These are plain remember values, not rememberSaveable, so a configuration change resets them
    // and initialized goes back to false; the effect below then refills them from the user the
    // view model still holds.
    var name by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var theme by remember { mutableStateOf("light") }
    var optOut by remember { mutableStateOf(false) }
    // Once set, later changes to vm.user, such as after an avatar upload or save, no longer
    // overwrite what the user has typed.
    var initialized by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }

    // Fill the form fields once, from the first loaded user.
    LaunchedEffect(vm.user) {
        val u = vm.user
        if (u != null && !initialized) {
            name = u.name
            // A missing bio or contact becomes an empty string, and missing settings fall back to
            // the "light" theme with opt-out off.
            bio = u.bio ?: ""
            phone = u.contact?.phone ?: ""
            location = u.contact?.location ?: ""
            theme = u.settings?.theme ?: "light"
            optOut = u.settings?.leaderboardOptOut ?: false
            initialized = true
        }
    }

    // GetContent passes null when the picker is cancelled, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val stream = ctx.contentResolver.openInputStream(uri)
            // use closes the stream after reading; if openInputStream gives null, bytes is null
            // and no upload is made.
            val bytes = stream?.use { it.readBytes() }
            if (bytes != null) {
                val fileName = queryName(ctx, uri)
                // Used when the resolver cannot report a type for the uri.
                val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
                vm.uploadAvatar(bytes, fileName, mime)
            }
        }
    }

    ScreenState(vm.loading, vm.error, onRetry = { vm.load() }) {
        // With no user loaded the content lambda returns early and draws nothing.
        val user = vm.user ?: return@ScreenState
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BBAvatar(name = user.name, fileId = user.avatarFileId, size = 96.dp)
                BBButton(text = "Change photo", onClick = { picker.launch("image/*") }, style = BBButtonStyle.Default, loading = vm.actionLoading, modifier = Modifier.fillMaxWidth())
            }

            // Error and info are checked separately, so both boxes show if both are set.
            vm.actionError?.let { MessageBox(it, MessageKind.Error) }
            vm.actionInfo?.let { MessageBox(it, MessageKind.Ok) }

            BBCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The header shows the loaded user's name, not the edited field, so it changes
                    // only when vm.user changes.
                    Text(user.name, style = MaterialTheme.typography.headlineMedium, color = c.text)
                    user.bio?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = c.muted, modifier = Modifier.padding(top = 4.dp)) }
                    // The account's email and role badges.
                    Box(Modifier.padding(top = 6.dp)) { ProfileInfoContent(user, c)() }
                }
            }

            BBCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Profile", style = MaterialTheme.typography.headlineSmall)
                    BBTextField(label = "Name", value = name, onValueChange = { name = it })
                    BBTextField(label = "Bio", value = bio, onValueChange = { bio = it }, singleLine = false, minLines = 3)
                    BBTextField(label = "Phone", value = phone, onValueChange = { phone = it })
                    BBTextField(label = "Location", value = location, onValueChange = { location = it })
                }
            }

            BBCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Settings", style = MaterialTheme.typography.headlineSmall, color = c.text)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The push state comes from the view model, not the form, and the button
                        // sends its negation to setPush without waiting for Save.
                        Text(if (vm.pushEnabled) "Notifications: enabled" else "Notifications: disabled", style = MaterialTheme.typography.bodySmall, color = c.muted, modifier = Modifier.weight(1f))
                        BBButton(
                            text = if (vm.pushEnabled) "Disable" else "Enable",
                            onClick = { vm.setPush(!vm.pushEnabled) },
                            style = BBButtonStyle.Ghost,
                            loading = vm.actionLoading,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Theme", style = MaterialTheme.typography.labelSmall, color = c.muted)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            THEMES.forEach { (id, label) ->
                                // The chosen theme carries a check mark.
                                FilterPill(
                                    text = label,
                                    onClick = { theme = id; vm.applyTheme(id) },
                                    icon = if (theme == id) Icons.Outlined.Check else null,
                                    showCaret = false,
                                )
                            }
                        }
                    }
                    // optOut is only persisted when Save is pressed.
                    BBSwitch(checked = optOut, onCheckedChange = { optOut = it }, label = "Hide me from the leaderboard")
                }
            }

            BBButton(
                text = "Save",
                onClick = { vm.save(name, bio, phone, location, theme, optOut) },
                style = BBButtonStyle.Primary,
                loading = vm.actionLoading,
                modifier = Modifier.fillMaxWidth(),
            )

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // This button takes no loading flag, so it stays usable while other actions run.
                BBButton(
                    text = "Sign out everywhere",
                    onClick = { confirmLogout = true },
                    style = BBButtonStyle.Danger,
                )
            }

            Spacer(Modifier.height(32.dp))
        }
    }

    // The dialog sits outside ScreenState's content, so showing it does not depend on a user being
    // loaded.
    if (confirmLogout) {
        // On confirm the dialog is closed first, then logoutAll is called with an empty callback.
        ConfirmDialog(
            title = "Sign out everywhere",
            body = "This revokes every active session on all devices. You'll need to sign in again.",
            confirmLabel = "Sign out",
            danger = true,
            onConfirm = {
                confirmLogout = false
                vm.logoutAll {}
            },
            onDismiss = { confirmLogout = false },
        )
    }
}

/**
 * Gets the picked file's DISPLAY_NAME from the first cursor row; a picked "cat.png" gives
 * "cat.png", while a missing column, empty or null cursor, blank name or any exception gives
 * "upload".
 */
private fun queryName(ctx: Context, uri: Uri): String {
    try {
        // A null projection asks for all columns; use closes the cursor even when the name is
        // returned early.
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 for a missing column, so idx is checked before moveToFirst
            // and getString.
            if (idx >= 0 && cursor.moveToFirst()) {
                val n = cursor.getString(idx)
                if (!n.isNullOrBlank()) return n
            }
        }
    } catch (_: Exception) {}
    // The fallback name passed to uploadAvatar when no usable display name was found.
    return "upload"
}
