/*
 * Holds one immutable snapshot of the radio screen: games, selection indices, playback, import
 * progress, time limit and entitlement flags. The selection-derived values are computed from the
 * indices when each instance is built.
 */
package com.sollerix.ui

import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import com.sollerix.model.SourceMode

data class RadioUiState(
    val games: List<GameFolder> = emptyList(),
    val selectedGameIndex: Int = 0,
    val selectedStationIndex: Int = 0,
    val isPlaying: Boolean = false,
    val rootFolderUri: String? = null,
    val remoteUrl: String? = null,
    val importUrl: String? = null,
    val sourceMode: SourceMode = SourceMode.REMOTE,
    val activeSourceMode: SourceMode? = null,
    val isLoading: Boolean = false,
    val frequencyPosition: Float = 0.5f,
    val importScanResults: List<ImportGameInfo> = emptyList(),
    val isScanningImport: Boolean = false,
    val downloadProgress: Map<String, Float> = emptyMap(),
    val isImporting: Boolean = false,
    val importedGames: List<GameFolder> = emptyList(),
    val remainingMinutes: Int = 30,
    val isTimeUp: Boolean = false,
    val isFullUnlocked: Boolean = false,
    val isNetworkError: Boolean = false,
    val favoriteStationUris: Set<String> = emptySet(),
    val entitlementLoaded: Boolean = false,
    val error: String? = null,
    val isBuffering: Boolean = false,
    val isAdsEnabled: Boolean = false,
    val radioEnabled: Boolean = true,
) {
    /**
     * Computed once per instance, so a copy with a new index recomputes it. An out-of-range index,
     * such as 0 on an empty list, yields null instead of throwing.
     */
    val selectedGame: GameFolder? = games.getOrNull(selectedGameIndex)

    /**
     * Null when no game is selected or the index is past that game's stations.
     */
    val selectedStation: RadioStation? = selectedGame?.stations?.getOrNull(selectedStationIndex)

    /**
     * Compares the audio URI's string form against the favorites set, and is false when no station
     * is selected.
     */
    val isFavorite: Boolean =
        selectedStation?.audioUri?.toString()?.let { it in favoriteStationUris } == true
}
