/*
 * Persists three user settings in one shared preferences store and exposes each as a Flow that
 * falls back to a default when its key is absent. Each setter writes one key through a suspending
 * edit, and collectors of the matching Flow then receive the new value.
 */
package com.briverel.bountyboard.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * All SettingsStore instances read and write this same "settings" store through the Context
 * extension.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

/** User-facing app settings backed by DataStore (server URL, theme, push toggle). */
class SettingsStore(private val context: Context) {
    private val keyBaseUrl = stringPreferencesKey("base_url")
    private val keyTheme = stringPreferencesKey("theme")
    private val keyPush = booleanPreferencesKey("push_enabled")

    // Each emission maps the whole preferences snapshot, so on a fresh install this emits
    // DEFAULT_BASE_URL.
    val baseUrl: Flow<String> =
        context.dataStore.data.map { it[keyBaseUrl] ?: DEFAULT_BASE_URL }
    val theme: Flow<String> = context.dataStore.data.map { it[keyTheme] ?: "light" }
    // Push counts as enabled until setPushEnabled(false) has been stored.
    val pushEnabled: Flow<Boolean> = context.dataStore.data.map { it[keyPush] ?: true }

    // Suspends until the edit completes.
    suspend fun setBaseUrl(url: String) {
        context.dataStore.edit { it[keyBaseUrl] = url }
    }
    suspend fun setTheme(theme: String) {
        context.dataStore.edit { it[keyTheme] = theme }
    }
    suspend fun setPushEnabled(enabled: Boolean) {
        context.dataStore.edit { it[keyPush] = enabled }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://server.example/"
    }
}
