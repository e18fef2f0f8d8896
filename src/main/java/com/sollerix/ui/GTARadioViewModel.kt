/*
 * Holds the radio screen's state in one StateFlow of RadioUiState and drives a shared
 * MediaPlaybackManager from it. Settings flows from SettingsManager fill the source fields, and
 * any change to the root folder, remote URL, import URL or source mode reruns loadRadioData. That
 * method applies a cached catalog from RadioRepository first and a fresh scan second, and
 * applyGamesUpdate puts a synthetic favorites folder ahead of the scanned games. Navigation
 * methods change the game index, station index and slider frequencyPosition together, persist the
 * pair with saveSelection, and restart playback through playSelectedStation when something is
 * already playing. A per-minute timer and a combined flow over listen time, extra time and unlock
 * status enforce a daily allowance for locked users.
 */
package com.sollerix.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sollerix.data.RadioRepository
import com.sollerix.data.SettingsManager
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import com.sollerix.model.SourceMode
import com.sollerix.player.MediaPlaybackManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GTARadioViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RadioRepository(application)
    private val settingsManager = SettingsManager(application)
    /**
     * Obtained through getInstance rather than constructed; init registers next, previous and
     * queue callbacks on it so media-session actions run this view model's navigation.
     */
    internal val playbackManager = MediaPlaybackManager.getInstance(application)

    internal val _uiState = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    // Tracks whether catalog initialization has finished (cache loaded or remote fetch completed)
    val catalogReady: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Only the newest loadRadioData run is kept: starting a new one cancels the previous job, so
     * an older scan can't apply its games after a newer one.
     */
    private var loadJob: Job? = null
    /**
     * At most one ticking listen timer exists; startListenTimer returns early while this job is
     * active.
     */
    private var timerJob: Job? = null
    /**
     * Wall-clock milliseconds of the last network-dialog dismissal; starting at 0 means the first
     * network error always passes the 3000 ms check.
     */
    internal var lastNetworkErrorDismissTime: Long = 0

    // Free users get 30 minutes of listening per day
    internal val FREE_DAILY_MINUTES = 30
    // 30 minutes of extra time per ad watched
    private val AD_REWARD_MINUTES = 30

    /**
     * Every collector below runs in viewModelScope, so all of them end when the view model is
     * cleared.
     */
    init {
        // Media session transport and queue actions
        playbackManager.onNextAction = {
            nextStation()
        }
        playbackManager.onPrevAction = {
            prevStation()
        }
        // selectForAuto throws IllegalStateException when the allowance is used up, after it has
        // already set isTimeUp; catching it turns that case into a null station, so nothing plays.
        playbackManager.onQueueAction = { gameName, uri ->
            viewModelScope.launch {
                val station = try {
                    selectForAuto(gameName, uri)
                } catch (e: IllegalStateException) {
                    null
                }
                if (station != null) {
                    playSelectedStation()
                }
            }
        }

        // Observe setting changes in SettingsManager and trigger scanning pipeline reactively
        viewModelScope.launch {
            // combine emits once all four settings have a value and again on any change, so one
            // collector handles every source edit.
            combine(
                settingsManager.rootFolderUri,
                settingsManager.remoteUrl,
                settingsManager.importUrl,
                settingsManager.sourceMode
            ) { uri, url, importUrl, mode ->
                DataSources(uri, url, importUrl, mode)
            }.collect { sources ->
                _uiState.update { it.copy(
                    rootFolderUri = sources.uri,
                    remoteUrl = sources.url,
                    importUrl = sources.importUrl,
                    sourceMode = sources.mode
                ) }
                // forceStop is true so current playback stops whenever a source setting changes,
                // even if the mode stays the same.
                loadRadioData(forceStop = true)
            }
        }

        // Sync UI state with playback state and run the listen timer while playing
        viewModelScope.launch {
            playbackManager.isPlaying.collect { playing ->
                _uiState.update { it.copy(isPlaying = playing) }
                // The timer only runs for locked users while playing; pausing or stopping cancels
                // it.
                if (playing && !_uiState.value.isFullUnlocked) startListenTimer()
                else stopListenTimer()
            }
        }

        // Observe full unlock status
        viewModelScope.launch {
            settingsManager.isFullUnlocked.collect { unlocked ->
                _uiState.update { it.copy(isFullUnlocked = unlocked) }
                if (unlocked) stopListenTimer()
                else if (_uiState.value.isPlaying) startListenTimer()
            }
        }

        // Observe favorites: store them in state and rebuild the games list with its favorites folder
        viewModelScope.launch {
            settingsManager.favoriteStationUris.collect(GTARadioViewModelFavoritesCollector(this@GTARadioViewModel))
        }

        // Track playback time, auto-pause when daily limit reached
        viewModelScope.launch {
            // Recomputes the allowance whenever listen time, extra time, unlock status or playing
            // state changes; isPlaying is only a trigger, deduplicated so other UI updates don't
            // refire it. For a locked user with 30 extra minutes and 45 listened, the maximum is
            // 30 + 30 = 60 and 15 remain. Unlocked users get 999 added instead of
            // FREE_DAILY_MINUTES.
            combine(
                settingsManager.listenTimeToday,
                settingsManager.extraTimeGranted,
                settingsManager.isFullUnlocked,
                _uiState.map { it.isPlaying }.distinctUntilChanged()
            ) { listenTime, extraTime, isUnlocked, isPlaying ->
                Triple(listenTime, extraTime + (if (isUnlocked) 999 else FREE_DAILY_MINUTES), isUnlocked)
            }.collect { (listenTime, maxMinutes, isUnlocked) ->
                val remaining = maxMinutes - listenTime
                // Clamped so the UI never shows a negative count, even when listen time overshoots
                // the maximum.
                _uiState.update { it.copy(remainingMinutes = remaining.coerceAtLeast(0)) }
                // Unlocked users never reach this branch, however large listenTime grows.
                if (!isUnlocked && remaining <= 0) {
                    _uiState.update { it.copy(isTimeUp = true) }
                    playbackManager.stop()
                }
            }
        }

        // Observe playback buffering and error states from MediaPlaybackManager
        viewModelScope.launch {
            playbackManager.isBuffering.collect { isBuffering ->
                _uiState.update { it.copy(isBuffering = isBuffering) }
            }
        }
        viewModelScope.launch {
            // A null value means no pending error; clearError afterwards resets the manager so the
            // next failure is handled afresh.
            playbackManager.error.collect { playbackError ->
                if (playbackError == null) return@collect
                val message = playbackError.message ?: playbackError.toString()

                // Network failures are recognised only by their message text and shown as a
                // dialog. Every other error is stored in error and stops playback.
                if (message.contains("Check internet connection", ignoreCase = true)) {
                    val currentState = _uiState.value
                    val timeSinceDismiss = System.currentTimeMillis() - lastNetworkErrorDismissTime
                    // The dialog appears only when nothing is playing, no dialog is up and more
                    // than 3000 ms have passed since the last dismissal; otherwise the error is
                    // left uncleared.
                    if (!currentState.isPlaying &&
                        !currentState.isNetworkError &&
                        timeSinceDismiss > 3000
                    ) {
                        _uiState.update { it.copy(isNetworkError = true, error = null) }
                        playbackManager.clearError()
                    }
                } else {
                    _uiState.update { it.copy(error = message) }
                    stopPlayback()
                    playbackManager.clearError()
                }
            }
        }

        // Refresh imported games on init
        refreshImportedGames()
    }

    /**
     * Rescans imported files into importedGames. They are applied as the catalog only while import
     * is the selected mode, and then the current selection is kept.
     */
    private fun refreshImportedGames() {
        viewModelScope.launch {
            val importedGames = repository.scanImportedFiles()
            _uiState.update { it.copy(importedGames = importedGames) }

            if (_uiState.value.sourceMode == SourceMode.IMPORT) {
                // Apply updates based on current source list
                applyGamesUpdate(importedGames)
            }
        }
    }

    /**
     * Drops any existing FAVORITE STATIONS folder, then gathers stations from the remaining games
     * whose audioUri string is in favoriteUris into a new folder at index 0. Duplicates across
     * games collapse by URI, keeping the first. With no matches no folder is added, so games [A,
     * B] with empty favorites stay [A, B].
     */
    private fun getCombinedGames(baseGames: List<GameFolder>, favoriteUris: Set<String>): List<GameFolder> {
        // Filter out any existing synthetic folders from baseGames to prevent duplicates
        val cleanBaseGames = baseGames.filter { it.name != "FAVORITE STATIONS" }
        
        val allStations = cleanBaseGames.flatMap { it.stations }
        val favoriteStations = allStations.filter { favoriteUris.contains(it.audioUri.toString()) }
        val distinctFavorites = favoriteStations.distinctBy { it.audioUri.toString() }

        return if (distinctFavorites.isNotEmpty()) {
            val favoritesFolder = GameFolder(
                name = "FAVORITE STATIONS",
                stations = distinctFavorites,
                iconUri = Uri.parse("android.resource://${getApplication<Application>().packageName}/raw/favorite_stations"),
                bannerUri = Uri.parse("android.resource://${getApplication<Application>().packageName}/raw/favorite_stations")
            )
            // Putting favorites first shifts every other game's index by one, which is why
            // applyGamesUpdate restores the selection by name rather than by index.
            listOf(favoritesFolder) + cleanBaseGames
        } else {
            cleanBaseGames
        }
    }

    // With preserveSelection the current selection is kept, otherwise the last saved one is restored
    internal suspend fun applyGamesUpdate(baseGames: List<GameFolder>, forceMode: SourceMode? = null, preserveSelection: Boolean = true, favorites: Set<String>? = null) {
        // Favorites are read once, so the folder reflects them at call time; later changes reach
        // it through the favorites collector's rebuild, which hands them in so that it does not
        // suspend and then write back a games list that a load has replaced meanwhile.
        val favoriteUris = favorites ?: settingsManager.favoriteStationUris.first()
        val games = getCombinedGames(baseGames, favoriteUris)

        // Either the names currently on screen or the last names saved by saveSelection; both may
        // be null.
        val savePair = if (preserveSelection) {
            Pair(_uiState.value.selectedGame?.name, _uiState.value.selectedStation?.name)
        } else {
            val lastGameName = settingsManager.lastGame.first()
            val lastStationName = settingsManager.lastStation.first()
            Pair(lastGameName, lastStationName)
        }
        val targetGameName = savePair.first
        val targetStationName = savePair.second

        var tGameIdx = 0
        var tStationIdx = 0

        // Lookups go by name, and a missing game or station falls back to index 0. A saved station
        // no longer in its game selects that game's first station; a missing game selects the
        // first game.
        if (targetGameName != null) {
            val gIdx = games.indexOfFirst { it.name == targetGameName }
            if (gIdx != -1) {
                tGameIdx = gIdx
                if (targetStationName != null) {
                    val sIdx = games[gIdx].stations.indexOfFirst { it.name == targetStationName }
                    if (sIdx != -1) {
                        tStationIdx = sIdx
                    }
                }
            }
        }

        _uiState.update { currentState ->
            val selectedG = games.getOrNull(tGameIdx)
            val numStations = selectedG?.stations?.size ?: 0
            // Centre of the station's segment on a 0..1 slider: with 4 stations and index 2, the
            // width is 0.25 and the result is 0.5 + 0.125 = 0.625. A game with no stations gives
            // 0.5.
            val calculatedFreq = if (numStations > 0) {
                val segmentWidth = 1.0f / numStations
                segmentWidth * tStationIdx + (segmentWidth / 2f)
            } else 0.5f

            // The slider moves only when a target name existed; with none, the previous position
            // stays while the indexes reset to 0.
            val newFreq = if (targetGameName != null) calculatedFreq else currentState.frequencyPosition
            // forceMode records which source the games came from; refreshImportedGames passes
            // none, leaving activeSourceMode unchanged.
            currentState.copy(
                games = games,
                selectedGameIndex = tGameIdx,
                selectedStationIndex = tStationIdx,
                activeSourceMode = forceMode ?: currentState.activeSourceMode,
                frequencyPosition = newFreq
            )
        }
    }

    /**
     * Bundles the four source settings so combine emits a single value per change.
     */
    internal data class DataSources(val uri: String?, val url: String?, val importUrl: String?, val mode: SourceMode)

    /**
     * Loads the catalog for the current sourceMode in two stages inside one cancellable job.
     * Cached games are shown first with the saved selection, then the source is scanned, the cache
     * is refreshed and the result applied. The source fields are read from _uiState, so callers
     * must have updated them first, as the settings collector does.
     */
    fun loadRadioData(forceStop: Boolean = false) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }
                val mode = _uiState.value.sourceMode
                val rootUriStr = _uiState.value.rootFolderUri
                val remoteUrl = _uiState.value.remoteUrl

                // Null for local or remote mode without a value, in which case no cache is read or
                // written.
                val fingerprint = when (mode) {
                    SourceMode.LOCAL -> rootUriStr?.let { repository.getCacheKey(mode, it) }
                    SourceMode.REMOTE -> remoteUrl?.let { repository.getCacheKey(mode, it) }
                    SourceMode.IMPORT -> repository.getCacheKey(mode, "import")
                }

                // 1. Instantly resolve and apply cached games if available to unblock UI
                if (fingerprint != null) {
                    val cached = repository.loadCache(fingerprint)
                    // An empty cached list counts as a miss, so the UI stays loading until the
                    // scan finishes.
                    if (cached != null && cached.isNotEmpty()) {
                        // preserveSelection is false so the last saved game and station from
                        // settings are restored, not whatever the previous source had selected.
                        applyGamesUpdate(cached, mode, preserveSelection = false)
                        // Lets selectForAuto proceed on cached data before the scan completes.
                        catalogReady.value = true
                        _uiState.update { it.copy(isLoading = false) }
                    }
                }

                // 2. Perform the actual source scan to keep data completely fresh
                val hasSource = when (mode) {
                    SourceMode.LOCAL -> !rootUriStr.isNullOrEmpty()
                    SourceMode.REMOTE -> !remoteUrl.isNullOrEmpty()
                    SourceMode.IMPORT -> true
                }

                if (hasSource) {
                    // Playback stops on request, or when the games about to load come from a
                    // different source than those currently applied.
                    if (forceStop || _uiState.value.activeSourceMode != mode) {
                        stopPlayback()
                    }

                    val scannedGames = when (mode) {
                        SourceMode.LOCAL -> rootUriStr?.let { repository.scanRootFolder(Uri.parse(it)) } ?: emptyList()
                        SourceMode.REMOTE -> remoteUrl?.let { repository.scanRemoteUrl(it) } ?: emptyList()
                        SourceMode.IMPORT -> repository.scanImportedFiles()
                    }

                    // An empty scan doesn't overwrite the cache, so the previous cached catalog
                    // survives for the next start.
                    if (fingerprint != null && scannedGames.isNotEmpty()) {
                        repository.saveCache(fingerprint, scannedGames)
                    }

                    // If the cache step or an earlier load already set activeSourceMode, the
                    // visible selection is kept. Otherwise, as on a first launch with no cache,
                    // the last saved game and station are restored.
                    val preserveSelection = (_uiState.value.activeSourceMode != null)
                    applyGamesUpdate(scannedGames, mode, preserveSelection = preserveSelection)
                } else {
                    // No source configured for this mode, so the game list is emptied.
                    _uiState.update {
                        it.copy(
                            games = emptyList(),
                            isLoading = false
                        )
                    }
                    // activeSourceMode is reset and playback stopped only when the emptied source
                    // is the one the current games came from.
                    if (_uiState.value.activeSourceMode == mode) {
                        _uiState.update { it.copy(activeSourceMode = null) }
                        stopPlayback()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // isActive is false when a newer load cancelled this one; skipping these updates
                // leaves catalogReady and isLoading to the newer job.
                if (isActive) {
                    catalogReady.value = true
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * Uses overrideUrl, else the stored import URL, and returns without scanning when both are
     * null. The URL is saved to settings, which the importUrl collector in init watches.
     */
    fun scanImportUrl(overrideUrl: String? = null) {
        val targetUrl = overrideUrl ?: _uiState.value.importUrl ?: return
        viewModelScope.launch {
            settingsManager.setImportUrl(targetUrl)
            // Show loading state
            _uiState.update { it.copy(isScanningImport = true, importUrl = targetUrl) }
            
            // The results replace importScanResults entirely and aren't merged with an earlier
            // scan.
            val scanned = repository.scanRemoteUrlForImport(targetUrl)
            _uiState.update { 
                it.copy(
                    isScanningImport = false, 
                    importScanResults = scanned
                )
            }
        }
    }

    /**
     * Matches by name, so every scanned game with that name flips its isSelected flag.
     */
    fun toggleImportSelection(gameName: String) {
        _uiState.update { state ->
            val updated = state.importScanResults.map { game ->
                if (game.name == gameName) {
                    game.copy(isSelected = !game.isSelected)
                } else game
            }
            state.copy(importScanResults = updated)
        }
    }

    /**
     * Only selected games not yet downloaded are fetched; with none, the method changes nothing.
     */
    fun startImport() {
        val targets = _uiState.value.importScanResults.filter { it.isSelected && !it.isDownloaded }
        if (targets.isEmpty()) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isImporting = true) }
            
            // Each progress callback copies the map and sets that game's entry, so the StateFlow
            // receives a new value each time. A listing that can't be fetched stops the remaining
            // games; the import then ends as below with the games already downloaded.
            try {
                repository.downloadGames(targets) { gameName, progress ->
                    _uiState.update { state ->
                        val newMap = state.downloadProgress.toMutableMap()
                        newMap[gameName] = progress
                        state.copy(downloadProgress = newMap)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Automatically switch to Import mode once done
            settingsManager.setSourceMode(SourceMode.IMPORT)
            // sourceMode is set in state at once, ahead of the settings flow, and the scan results
            // and progress are cleared for the next import.
            _uiState.update { it.copy(sourceMode = SourceMode.IMPORT, isImporting = false, importScanResults = emptyList(), downloadProgress = emptyMap()) }
            
            // Re-scan imported games
            refreshImportedGames()
            // No forceStop: playback stops only if the games applied so far came from another
            // source.
            loadRadioData()
        }
    }

    /**
     * isCurrentlyPlaying is computed before deletion, because the selection can change once games
     * are rescanned. It is true only when the deleted game is the selected one and the current
     * games came from imports.
     */
    fun deleteGame(gameName: String) {
        viewModelScope.launch {
            val isCurrentlyPlaying = _uiState.value.activeSourceMode == SourceMode.IMPORT && 
                                      _uiState.value.selectedGame?.name == gameName
            
            repository.deleteGame(gameName)
            
            // Re-scan imported games
            refreshImportedGames()
            
            if (_uiState.value.sourceMode == SourceMode.IMPORT) {
                // In import mode the catalog reloads, stopping playback only if the deleted game
                // was selected.
                loadRadioData(forceStop = isCurrentlyPlaying)
            } else if (isCurrentlyPlaying) {
                // Otherwise the shown games still came from imports while another mode is
                // selected; playback stops, and activeSourceMode is cleared if no imported games
                // remain.
                stopPlayback()
                val refreshedGames = repository.scanImportedFiles()
                if (refreshedGames.isEmpty()) {
                    _uiState.update { it.copy(activeSourceMode = null) }
                }
            }
        }
    }

    fun deleteImportedData() {
        viewModelScope.launch {
            repository.clearImportedData()
            // The empty URL also clears the importUrl field through the settings collector.
            settingsManager.setImportUrl("")

            // Re-scan imported games (will be empty)
            refreshImportedGames()
            
            if (_uiState.value.activeSourceMode == SourceMode.IMPORT) {
                _uiState.update { it.copy(activeSourceMode = null) }
                stopPlayback()
            }
            
            // Clears the list at once instead of waiting for a reload, resetting both indexes to
            // 0.
            if (_uiState.value.sourceMode == SourceMode.IMPORT) {
                _uiState.update { it.copy(
                    games = emptyList(),
                    selectedGameIndex = 0,
                    selectedStationIndex = 0
                ) }
            }
        }
    }

    /**
     * State is updated first so the UI shows the folder and local mode immediately.
     * takePersistableUriPermission keeps read access to the tree across restarts; if it throws,
     * the settings aren't saved and no load runs.
     */
    fun setRootFolder(uri: Uri) {
        _uiState.update { it.copy(
            rootFolderUri = uri.toString(),
            sourceMode = SourceMode.LOCAL
        ) }
        viewModelScope.launch {
            try {
                val context = getApplication<Application>()
                val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.contentResolver.takePersistableUriPermission(uri, flags)
                settingsManager.setRootFolderUri(uri.toString())
                settingsManager.setSourceMode(SourceMode.LOCAL)
                // If the settings collector also starts a load, cancelling loadJob leaves only the
                // latest run.
                loadRadioData(forceStop = true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The empty string counts as no source, since loadRadioData checks isNullOrEmpty.
     */
    fun clearRootFolder() {
        viewModelScope.launch {
            settingsManager.setRootFolderUri("")
        }
    }

    fun clearRemoteUrl() {
        viewModelScope.launch {
            settingsManager.setRemoteUrl("")
        }
    }

    fun setRemoteUrl(url: String) {
        // Previous values are captured before saving so the later comparison can tell whether
        // anything changed.
        val previousUrl = _uiState.value.remoteUrl
        val previousMode = _uiState.value.sourceMode
        viewModelScope.launch {
            settingsManager.setRemoteUrl(url)
            settingsManager.setSourceMode(SourceMode.REMOTE)
            // Manually invoke load when current config is updated if not naturally triggered by combined flow collector
            if (previousUrl == url && previousMode == SourceMode.REMOTE) {
                loadRadioData(forceStop = true)
            }
        }
    }

    fun setSourceMode(mode: SourceMode) {
        // Same reasoning as setRemoteUrl: reloading explicitly only when the mode is unchanged.
        val previousMode = _uiState.value.sourceMode
        viewModelScope.launch {
            settingsManager.setSourceMode(mode)
            if (previousMode == mode) {
                loadRadioData(forceStop = true)
            }
        }
    }

    fun nextGame() {
        val current = _uiState.value
        if (current.games.isEmpty()) return
        val wasPlaying = current.isPlaying
        // Wraps from the last game to 0.
        val newIndex = (current.selectedGameIndex + 1) % current.games.size
        
        // Calculate frequency for position 0 of the next game (midpoint of 0's range)
        val stationCount = current.games[newIndex].stations.size
        // 1/(2n) is the centre of segment 0; for example, 5 stations give 0.1.
        val targetF = if (stationCount > 0) (1f / (stationCount * 2f)) else 0.5f
        
        _uiState.update { it.copy(
            selectedGameIndex = newIndex,
            selectedStationIndex = 0,
            frequencyPosition = targetF
        ) }
        saveSelection()
        
        // Resume playback on new selection if it was playing previously
        if (wasPlaying) {
            playSelectedStation()
        }
    }

    fun prevGame() {
        val current = _uiState.value
        if (current.games.isEmpty()) return
        val wasPlaying = current.isPlaying
        // Wraps from the first game to the last.
        val newIndex = if (current.selectedGameIndex > 0) current.selectedGameIndex - 1 else current.games.size - 1
        
        // Calculate frequency for position 0 of the previous game
        val stationCount = current.games[newIndex].stations.size
        val targetF = if (stationCount > 0) (1f / (stationCount * 2f)) else 0.5f
        
        _uiState.update { it.copy(
            selectedGameIndex = newIndex,
            selectedStationIndex = 0,
            frequencyPosition = targetF
        ) }
        saveSelection()
        
        // Resume playback on new selection if it was playing previously
        if (wasPlaying) {
            playSelectedStation()
        }
    }

    fun nextStation() {
        val selectedGame = _uiState.value.selectedGame ?: return
        if (selectedGame.stations.isEmpty()) return
        
        // Wraps forward: with 3 stations, index 2 goes to 0 and the slider to 1/6.
        val newIndex = (_uiState.value.selectedStationIndex + 1) % selectedGame.stations.size
        
        // When navigating buttons, align frequency slider to the exact center of the new position
        val segmentWidth = 1f / selectedGame.stations.size
        val targetF = newIndex * segmentWidth + (segmentWidth / 2f)
        
        _uiState.update { it.copy(
            selectedStationIndex = newIndex,
            frequencyPosition = targetF
        ) }
        saveSelection()
        
        if (_uiState.value.isPlaying) {
            playSelectedStation()
        }
    }

    fun prevStation() {
        val selectedGame = _uiState.value.selectedGame ?: return
        if (selectedGame.stations.isEmpty()) return
        
        // Wraps backward: index 0 goes to the last station.
        val newIndex = if (_uiState.value.selectedStationIndex > 0) _uiState.value.selectedStationIndex - 1 else selectedGame.stations.size - 1
        
        // When navigating buttons, align frequency slider to the exact center of the new position
        val segmentWidth = 1f / selectedGame.stations.size
        val targetF = newIndex * segmentWidth + (segmentWidth / 2f)
        
        _uiState.update { it.copy(
            selectedStationIndex = newIndex,
            frequencyPosition = targetF
        ) }
        saveSelection()
        
        if (_uiState.value.isPlaying) {
            playSelectedStation()
        }
    }

    /**
     * A pause goes straight to the manager, and the isPlaying collector then updates state and
     * stops the timer. A play request is subject to the allowance check in playSelectedStation.
     */
    fun togglePlayPause() {
        if (_uiState.value.isPlaying) {
            playbackManager.pause()
        } else {
            playSelectedStation()
        }
    }

    /**
     * Picks uniformly over every station of every game, not over games, so games with more
     * stations come up more often. The slider value isn't tied to the chosen station's segment,
     * and playback always starts.
     */
    fun shuffle() {
        val games = _uiState.value.games
        if (games.isEmpty()) return

        val allStations = games.flatMapIndexed { gIdx, game ->
            game.stations.indices.map { sIdx -> gIdx to sIdx }
        }
        if (allStations.isEmpty()) return

        val randomPair = allStations.random()
        _uiState.update { it.copy(
            selectedGameIndex = randomPair.first,
            selectedStationIndex = randomPair.second,
            frequencyPosition = (0..100).random() / 100f // Randomize frequency too!
        ) }
        playSelectedStation()
    }

    /**
     * Maps a 0..1 slider position to a station. With 4 stations the width is 0.25, so position 0.6
     * gives index 2; position 1.0 gives 4, which is coerced to 3.
     */
    fun seekToStation(position: Float) {
        val selectedGame = _uiState.value.selectedGame ?: return
        if (selectedGame.stations.isEmpty()) return

        val numStations = selectedGame.stations.size
        val segmentWidth = 1f / numStations

        val targetIndex = (position / segmentWidth).toInt().coerceIn(0, numStations - 1)
        // The station changes and is saved only on crossing a segment boundary; within a segment
        // only the slider moves.
        if (_uiState.value.selectedStationIndex != targetIndex) {
            _uiState.update { it.copy(
                selectedStationIndex = targetIndex,
                frequencyPosition = position
            ) }
            saveSelection()
            if (_uiState.value.isPlaying) {
                playSelectedStation()
            }
        } else {
            // Already in target, simply continuous update position to let slider drag gracefully
            _uiState.update { it.copy(frequencyPosition = position) }
        }
    }

    /**
     * Extra time is keyed by today's ISO date. isTimeUp clears at once, and remainingMinutes
     * follows when extraTimeGranted emits.
     */
    fun grantRewardTime() {
        viewModelScope.launch {
            val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
            settingsManager.addExtraTime(today, AD_REWARD_MINUTES)
            _uiState.update { it.copy(isTimeUp = false) }
        }
    }

    /**
     * Suspends until catalogReady is true, so queue requests made during startup wait for the
     * first catalog. Throws IllegalStateException when a locked user has no minutes left, and
     * returns null when the game name or station URI isn't in the current games. On success it
     * selects and saves the station but doesn't play it; the caller does.
     */
    suspend fun selectForAuto(gameName: String, stationUri: Uri): RadioStation? {
        // Only wait for catalog readiness if it hasn't been set yet (initialization)
        catalogReady.first { it }
        
        // Check limit before auto-play
        val isUnlocked = settingsManager.isFullUnlocked.first()
        if (!isUnlocked) {
            // Same formula as the init collector, read straight from settings: 30 + 0 extra with
            // 30 listened leaves 0, which throws.
            val maxMinutes = FREE_DAILY_MINUTES + settingsManager.extraTimeGranted.first()
            val listenTime = settingsManager.listenTimeToday.first()
            if (maxMinutes - listenTime <= 0) {
                _uiState.update { it.copy(isTimeUp = true) }
                throw IllegalStateException("Daily listening limit reached. Open SolleRix on your phone.")
            }
        }

        val gameIdx = _uiState.value.games.indexOfFirst { it.name == gameName }
        val game = _uiState.value.games.getOrNull(gameIdx) ?: return null
        val stationIdx = game.stations.indexOfFirst { it.audioUri == stationUri }
        val station = game.stations.getOrNull(stationIdx) ?: return null

        // (index + 0.5) / n is the segment centre; for example, index 1 of 4 gives 0.375.
        _uiState.update { it.copy(
            selectedGameIndex = gameIdx,
            selectedStationIndex = stationIdx,
            frequencyPosition = (stationIdx + 0.5f) / game.stations.size
        ) }
        saveSelection()
        
        return station
    }

    /**
     * Toggling updates the favorites set, whose collector stores it in state and rebuilds the
     * games list with its favorites folder.
     */
    fun toggleFavorite() {
        val station = _uiState.value.selectedStation ?: return
        viewModelScope.launch {
            settingsManager.toggleFavoriteStation(station.audioUri.toString())
        }
    }

    /**
     * Refuses to play for a locked user with no minutes left, setting isTimeUp and forcing
     * isPlaying false in state. It also does nothing when the game or station index points at
     * nothing.
     */
    internal fun playSelectedStation() {
        val current = _uiState.value
        if (!current.isFullUnlocked && current.remainingMinutes <= 0) {
            _uiState.update { it.copy(isTimeUp = true, isPlaying = false) }
            return
        }
        val game = current.selectedGame
        val station = current.selectedStation
        if (game != null && station != null) {
            playbackManager.playStation(game, station)
            saveSelection()
        }
    }

    /**
     * Names are stored rather than indexes, matching the name-based restore in applyGamesUpdate.
     */
    private fun saveSelection() {
        val game = _uiState.value.selectedGame
        val station = _uiState.value.selectedStation
        if (game != null && station != null) {
            viewModelScope.launch {
                settingsManager.setLastPlayed(game.name, station.name)
            }
        }
    }

    internal fun stopPlayback() {
        // Stops only when the manager has a current station.
        if (playbackManager.currentStationUri.value != null) {
            playbackManager.stop()
        }
    }

    // ── Daily listening limit timer ──
    // Increments listen-time-today every minute while playing (free users only)
    internal fun startListenTimer() {
        // The early return keeps a single timer, although both the playing and unlock collectors
        // call this.
        if (timerJob?.isActive == true) return
        timerJob = viewModelScope.launch {
            while (isActive) {
                // The first increment comes after a full minute, so playback shorter than that
                // adds nothing, and every restart begins a fresh minute.
                delay(60_000) // 1 minute
                // Rechecked on each tick, since unlock status can change between stopListenTimer
                // calls.
                if (!_uiState.value.isFullUnlocked) {
                    // The date is taken on each tick, so minutes after midnight count toward the
                    // new day.
                    val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                    settingsManager.updateListenTime(today, 1)
                }
            }
        }
    }

    internal fun stopListenTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    fun dismissTimeUpDialog() {
        _uiState.update { it.copy(isTimeUp = false) }
    }

    fun dismissNetworkErrorDialog() {
        // Recorded so the error collector suppresses the network dialog for the next 3000 ms.
        lastNetworkErrorDismissTime = System.currentTimeMillis()
        _uiState.update { it.copy(isNetworkError = false) }
        playbackManager.clearError()
    }
}
