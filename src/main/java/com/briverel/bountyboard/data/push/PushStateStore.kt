/*
 * Keeps push-notification polling state in one Preferences DataStore file, reached through a
 * process-wide Context extension. Each read takes only the first emitted snapshot, so it returns
 * the current values but does not observe later changes. update writes all three values in one
 * atomic edit, and clear wipes them.
 */
package com.briverel.bountyboard.data.push

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

/**
 * The top-level delegate gives one DataStore per process for this file name, so every
 * PushStateStore instance shares the same data.
 */
private val Context.pushDataStore: DataStore<Preferences> by preferencesDataStore(name = "bb_push_state")

/**
 * Persists local push-notification state: whether the state has been seeded,
 * the last notification id, and the per-conversation seen markers.
 */
class PushStateStore(private val context: Context) {

    private val gson = Gson()
    private val keySeeded = booleanPreferencesKey("seeded")
    private val keyLastNotif = stringPreferencesKey("last_notif_id")
    // The seen map is stored as one JSON string because Preferences has no map type.
    private val keyConvSeen = stringPreferencesKey("conv_seen")

    // Returns false when the key was never written or after clear.
    suspend fun seeded(): Boolean =
        context.pushDataStore.data.first()[keySeeded] ?: false

    suspend fun lastNotificationId(): String? =
        context.pushDataStore.data.first()[keyLastNotif]

    suspend fun convSeen(): Map<String, String> {
        // A missing key yields an empty map; malformed JSON or a null parse result also becomes an
        // empty map, so bad stored data never throws to callers.
        val raw = context.pushDataStore.data.first()[keyConvSeen] ?: return emptyMap()
        return try {
            gson.fromJson<Map<String, String>>(raw, object : TypeToken<Map<String, String>>() {}.type)
                ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** Persists the poll result in one edit. A null [lastNotificationId] leaves the stored id unchanged. */
    suspend fun update(
        seeded: Boolean,
        lastNotificationId: String?,
        convSeen: Map<String, String>,
    ) {
        context.pushDataStore.edit {
            it[keySeeded] = seeded
            if (lastNotificationId != null) it[keyLastNotif] = lastNotificationId
            // The serialized map replaces the stored one whole, so any conversation absent from
            // convSeen loses its marker.
            it[keyConvSeen] = gson.toJson(convSeen)
        }
    }

    /** Clears all stored push state. */
    suspend fun clear() {
        context.pushDataStore.edit { it.clear() }
    }
}
