/*
 * Holds the profile screen's state as Compose snapshot state and runs each network or settings
 * action in viewModelScope. Loading the profile drives loading and error, while avatar upload,
 * save and logout-all share actionLoading, actionError and actionInfo. Each of these clears its
 * flags before launching and resets its loading flag in finally, so a failure still ends the
 * spinner. After a successful upload or save, the server's user replaces the shown one and is
 * written to the session.
 */
package com.briverel.bountyboard.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.briverel.bountyboard.data.AppContainer
import com.briverel.bountyboard.data.model.Contact
import com.briverel.bountyboard.data.model.User
import com.briverel.bountyboard.data.net.ProfilePatchBody
import com.briverel.bountyboard.data.net.ProfileSettingsPatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every call to the server, settings, session and background work goes through this container.
 */
class ProfileViewModel(private val container: AppContainer) : ViewModel() {
    var user by mutableStateOf<User?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set
    var actionInfo by mutableStateOf<String?>(null)
        private set
    var actionLoading by mutableStateOf(false)
        private set

    var pushEnabled by mutableStateOf(true)
        private set

    /**
     * The push flag starts as true and is replaced by the first value the stored setting emits, so
     * the switch can briefly show true before that read finishes.
     */
    init {
        load()
        viewModelScope.launch { pushEnabled = container.settings.pushEnabled.first() }
    }

    /** Toggle push notifications, persisting the setting and starting or stopping the background work. */
    fun setPush(enabled: Boolean) {
        // Set before launching so the switch updates at once. The setting is stored before push
        // work and the live service are started or stopped.
        pushEnabled = enabled
        viewModelScope.launch {
            container.settings.setPushEnabled(enabled)
            if (enabled) container.schedulePush() else container.cancelPush()
            if (enabled) container.startLiveService() else container.stopLiveService()
        }
    }

    fun load() {
        loading = true
        error = null
        viewModelScope.launch {
            try {
                // If the exception has no message, error stays null even though loading ends.
                user = container.repo.call { profile() }.user
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    fun uploadAvatar(bytes: ByteArray, name: String, mime: String) {
        actionLoading = true
        actionError = null
        actionInfo = null
        viewModelScope.launch {
            try {
                // The bytes go in a form field named "file". If mime cannot be parsed, the part is
                // sent with no content type.
                val part = MultipartBody.Part.createFormData(
                    "file", name, bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
                container.repo.call { uploadAvatar(part) }
                // Reload the profile so the new avatar is reflected
                val u = container.repo.call { profile() }.user
                user = u
                container.session.setSession(u, false)
                actionInfo = "Photo updated."
            } catch (e: Exception) {
                actionError = e.message
            } finally {
                actionLoading = false
            }
        }
    }

    fun save(name: String, bio: String, phone: String, location: String, theme: String, optOut: Boolean) {
        // With no profile loaded yet, this returns without changing any flag.
        val current = user ?: return
        actionLoading = true
        actionError = null
        actionInfo = null
        viewModelScope.launch {
            try {
                // Only name is trimmed. A blank phone or location is sent as null, links are
                // copied unchanged from the loaded profile, and the loaded version is sent along.
                val body = ProfilePatchBody(
                    name = name.trim(),
                    bio = bio,
                    contact = Contact(
                        phone = phone.ifBlank { null },
                        location = location.ifBlank { null },
                        links = current.contact?.links,
                    ),
                    settings = ProfileSettingsPatch(
                        theme = theme,
                        leaderboardOptOut = optOut,
                    ),
                    version = current.version,
                )
                val u = container.repo.call { patchProfile(body) }.user
                user = u
                container.session.setSession(u, false)
                actionInfo = "Profile saved."
            } catch (e: Exception) {
                actionError = e.message
            } finally {
                actionLoading = false
            }
        }
    }

    fun applyTheme(themeId: String) {
        // Stored only in local settings. The profile's settings.theme changes only through save.
        viewModelScope.launch { container.settings.setTheme(themeId) }
    }

    /**
     * Unlike upload and save, this clears only actionError, so an earlier actionInfo stays
     * visible.
     */
    fun logoutAll(onDone: () -> Unit) {
        actionLoading = true
        actionError = null
        viewModelScope.launch {
            try {
                container.repo.call { logoutAll() }
                // Local session and cookies are cleared only after the server call succeeds. On
                // failure they are kept and onDone is not called.
                // As with the drawer's Log out, nothing keeps listening or polling once signed out.
                container.live.disconnect()
                // Push work and the live service are stopped here as in setPush(false), but the
                // stored push setting is left unchanged.
                container.cancelPush()
                container.stopLiveService()
                container.clearSignIn()
                onDone()
            } catch (e: Exception) {
                actionError = e.message
            } finally {
                actionLoading = false
            }
        }
    }
}
