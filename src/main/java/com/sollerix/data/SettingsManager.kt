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
import kotlinx.coroutines.flow.map

class SettingsManager(private val context: Context) {

    private val rootFolderUriKey = stringPreferencesKey("root_folder_uri")
    private val remoteUrlKey = stringPreferencesKey("remote_url")
    private val importUrlKey = stringPreferencesKey("import_url")
    /**
     * Source mode is saved as the enum ordinal, so reordering the SourceMode constants would
     * change the meaning of values already saved.
     */
    private val sourceModeKey = intPreferencesKey("source_mode")
    private val lastGameKey = stringPreferencesKey("last_game")
    private val lastStationKey = stringPreferencesKey("last_station")

    private val lastListenDateKey = stringPreferencesKey("last_listen_date")
    private val listenTimeTodayKey = intPreferencesKey("listen_time_today")
    private val extraTimeGrantedKey = intPreferencesKey("extra_time_granted")

    private val favoriteStationsKey = stringSetPreferencesKey("favorite_stations")

    val rootFolderUri: Flow<String?> = context.dataStore.data.map { it[rootFolderUriKey] }.distinctUntilChanged()
    val remoteUrl: Flow<String?> = context.dataStore.data.map { it[remoteUrlKey] }.distinctUntilChanged()
    val importUrl: Flow<String?> = context.dataStore.data.map { it[importUrlKey] }.distinctUntilChanged()
    val sourceMode: Flow<SourceMode> = context.dataStore.data.map { 
        // A missing key reads as ordinal 0. An out-of-range ordinal, such as 7 when there are
        // fewer constants, falls back to LOCAL.
        val ordinal = it[sourceModeKey] ?: 0
        SourceMode.values().getOrElse(ordinal) { SourceMode.LOCAL }
    }.distinctUntilChanged()
    val lastGame: Flow<String?> = context.dataStore.data.map { it[lastGameKey] }.distinctUntilChanged()
    val lastStation: Flow<String?> = context.dataStore.data.map { it[lastStationKey] }.distinctUntilChanged()
    
    /**
     * A missing counter reads as 0, so collectors never receive null for either time value.
     */
    val listenTimeToday: Flow<Int> = context.dataStore.data.map { it[listenTimeTodayKey] ?: 0 }.distinctUntilChanged()
    val extraTimeGranted: Flow<Int> = context.dataStore.data.map { it[extraTimeGrantedKey] ?: 0 }.distinctUntilChanged()
    val lastListenDate: Flow<String?> = context.dataStore.data.map { it[lastListenDateKey] }.distinctUntilChanged()

    internal val legacyPlayUnlocked: Flow<Boolean> = context.legacySettings.data
        .map { it[LEGACY_PLAY_UNLOCKED] ?: false }
        .distinctUntilChanged()

    // Unlocked either by the legacy flag or by a premium license
    val isFullUnlocked: Flow<Boolean> = combine(
        legacyPlayUnlocked,
        (context.applicationContext as RadioApplication).premium.data
    ) { legacy, premium ->
        legacy || premium.license != null
    }.distinctUntilChanged()

    val favoriteStationUris: Flow<Set<String>> = context.dataStore.data.map { 
        it[favoriteStationsKey] ?: emptySet() 
    }.distinctUntilChanged()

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
