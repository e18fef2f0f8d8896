/*
 * Stores playback settings, daily listening-time counters and a set of favorite stations in a
 * preferences DataStore, and exposes each one as a Flow. Each read flow maps the whole preferences
 * snapshot to a single value and uses distinctUntilChanged, so collectors are notified only when
 * that value changes. Each write is a suspend function that runs one edit transaction. The
 * full-unlock flag combines a second, legacy preferences store with the application's premium
 * data.
 */
package com.sollerix.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sollerix.RadioApplication
import com.sollerix.model.SourceMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class SettingsManager(private val context: Context) {

    internal val rootFolderUriKey = stringPreferencesKey("root_folder_uri")
    internal val remoteUrlKey = stringPreferencesKey("remote_url")
    internal val importUrlKey = stringPreferencesKey("import_url")
    /**
     * Source mode is saved as the enum ordinal, so reordering the SourceMode constants would
     * change the meaning of values already saved.
     */
    internal val sourceModeKey = intPreferencesKey("source_mode")
    internal val lastGameKey = stringPreferencesKey("last_game")
    internal val lastStationKey = stringPreferencesKey("last_station")

    internal val lastListenDateKey = stringPreferencesKey("last_listen_date")
    internal val listenTimeTodayKey = intPreferencesKey("listen_time_today")
    internal val extraTimeGrantedKey = intPreferencesKey("extra_time_granted")

    internal val favoriteStationsKey = stringSetPreferencesKey("favorite_stations")

    val rootFolderUri: Flow<String?> = RootFolderUriFlow(context.dataStore.data, this).distinctUntilChanged()
    val remoteUrl: Flow<String?> = RemoteUrlFlow(context.dataStore.data, this).distinctUntilChanged()
    val importUrl: Flow<String?> = ImportUrlFlow(context.dataStore.data, this).distinctUntilChanged()
    val sourceMode: Flow<SourceMode> = SourceModeFlow(context.dataStore.data, this).distinctUntilChanged()
    val lastGame: Flow<String?> = LastGameFlow(context.dataStore.data, this).distinctUntilChanged()
    val lastStation: Flow<String?> = LastStationFlow(context.dataStore.data, this).distinctUntilChanged()
    
    /**
     * A missing counter, or one stored on an earlier day, reads as 0, so collectors never receive
     * null for either time value.
     */
    val listenTimeToday: Flow<Int> = ListenTimeTodayFlow(context.dataStore.data, this).distinctUntilChanged()
    val extraTimeGranted: Flow<Int> = ExtraTimeGrantedFlow(context.dataStore.data, this).distinctUntilChanged()
    val lastListenDate: Flow<String?> = LastListenDateFlow(context.dataStore.data, this).distinctUntilChanged()

    internal val legacyPlayUnlocked: Flow<Boolean> = LegacyUnlockFlow(context.legacySettings.data)
        .distinctUntilChanged()

    // Unlocked either by the legacy flag or by a premium license
    val isFullUnlocked: Flow<Boolean> = combine(
        legacyPlayUnlocked,
        (context.applicationContext as RadioApplication).premium.data
    ) { legacy, premium ->
        legacy || premium.license != null
    }.distinctUntilChanged()

    val favoriteStationUris: Flow<Set<String>> = FavoriteStationsFlow(context.dataStore.data, this).distinctUntilChanged()

    /**
     * A date different from the stored one starts a new day: the total becomes time and any extra
     * time resets to 0. Otherwise time is added to today's total. For example, with date A stored
     * and a total of 30, calling with (A, 10) gives 40, and calling with (B, 10) gives 10 with 0
     * extra. Dates are compared as plain strings, so every caller must pass the same format.
     */
    suspend fun updateListenTime(date: String, time: Int) {
        context.dataStore.edit { prefs ->
            if (prefs[lastListenDateKey] != date) {
                prefs[lastListenDateKey] = date
                prefs[listenTimeTodayKey] = time
                prefs[extraTimeGrantedKey] = 0
            } else {
                prefs[listenTimeTodayKey] = (prefs[listenTimeTodayKey] ?: 0) + time
            }
        }
    }

    /**
     * Uses the same day-rollover rule as updateListenTime. A new date sets listening time to 0 and
     * the extra time to minutes. The same date adds minutes to the existing grant.
     */
    suspend fun addExtraTime(date: String, minutes: Int) {
        context.dataStore.edit { prefs ->
            if (prefs[lastListenDateKey] != date) {
                prefs[lastListenDateKey] = date
                prefs[listenTimeTodayKey] = 0
                prefs[extraTimeGrantedKey] = minutes
            } else {
                prefs[extraTimeGrantedKey] = (prefs[extraTimeGrantedKey] ?: 0) + minutes
            }
        }
    }

    suspend fun setRootFolderUri(uri: String) {
        context.dataStore.edit { it[rootFolderUriKey] = uri }
    }

    suspend fun setRemoteUrl(url: String) {
        context.dataStore.edit { it[remoteUrlKey] = url }
    }
    
    suspend fun setImportUrl(url: String) {
        context.dataStore.edit { it[importUrlKey] = url }
    }

    suspend fun setSourceMode(mode: SourceMode) {
        context.dataStore.edit { it[sourceModeKey] = mode.ordinal }
    }

    /**
     * Both keys are written in one edit, so readers never see a game from one call paired with a
     * station from another.
     */
    suspend fun setLastPlayed(game: String, station: String) {
        context.dataStore.edit {
            it[lastGameKey] = game
            it[lastStationKey] = station
        }
    }

    /**
     * The read and the write happen inside one edit transaction, so toggles made close together
     * each see the previous result. Adding an existing uri removes it instead, and a new set built
     * with minus or plus replaces the stored one.
     */
    suspend fun toggleFavoriteStation(uri: String) {
        context.dataStore.edit { prefs ->
            val current = prefs[favoriteStationsKey] ?: emptySet()
            if (current.contains(uri)) prefs[favoriteStationsKey] = current - uri
            else prefs[favoriteStationsKey] = current + uri
        }
    }
}
