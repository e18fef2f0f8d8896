/*
 * Defines the app's preferences store and a migration that fills it from the older store when it
 * is read while still empty, dropping the unlock flag on the way.
 */
package com.sollerix.data

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

internal val legacyUnlockKey: Preferences.Key<Boolean> = booleanPreferencesKey("is_full_unlocked")
/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name.
 */
internal val Context.legacySettings: DataStore<Preferences> by preferencesDataStore(name = "settings")

// Copies the legacy settings into the new store once, without the unlock flag.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "radio_settings",
    produceMigrations = { context ->
        listOf<DataMigration<Preferences>>(object : DataMigration<Preferences> {
            override suspend fun shouldMigrate(
                currentData: Preferences
            ): Boolean {
                // The migration runs only while the new store has no entries, so any existing data
                // blocks it.
                return currentData.asMap().isEmpty()
            }

            override suspend fun migrate(
                currentData: Preferences
            ): Preferences {
                val legacyData = context.legacySettings.data.first()
                val mutablePreferences: MutablePreferences =
                    legacyData.toMutablePreferences()
                // Removing this key keeps the unlock state from carrying over, and the call does
                // nothing if the key is absent.
                mutablePreferences.remove(legacyUnlockKey)
                return mutablePreferences
            }

            override suspend fun cleanUp() {
            }
        })
    }
)
