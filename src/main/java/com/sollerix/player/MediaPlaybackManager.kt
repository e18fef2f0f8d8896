/*
 * Keeps one process-wide ExoPlayer that loops each radio station's audio file, and exposes
 * playing, buffering, error and current-station state as StateFlows. A ForwardingPlayer wraps it
 * and reports every item as live and unseekable. That wrapper turns next, previous and queue-item
 * selection into calls to onNextAction, onPrevAction and onQueueAction instead of real seeks, and
 * it is the player handed to the MediaLibrarySession. playStation goes through updateQueue, which
 * rebuilds or re-targets the queue for one GameFolder and flags a pending live seek; the listener
 * applies that seek once the duration is known. syncState mirrors the player into the flows after
 * every event and re-prepares an idle player that should be playing while no error is stored.
 */
package com.sollerix.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import com.sollerix.MainActivity
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Единая точка владения ExoPlayer для UI и Android Auto.
 */
class MediaPlaybackManager private constructor(
    private val context: Context,
) {
    private val TAG = "MediaPlaybackManager"

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _isBuffering = MutableStateFlow(false)
    val isBuffering: StateFlow<Boolean> = _isBuffering

    private val _error = MutableStateFlow<Throwable?>(null)
    val error: StateFlow<Throwable?> = _error

    private val _currentStationUri = MutableStateFlow<Uri?>(null)
    val currentStationUri: StateFlow<Uri?> = _currentStationUri

    /**
     * Set only when a different station is selected. It is cleared when applyLiveSeek finds a
     * usable duration, or by stop. While it is true, READY and timeline events retry the seek.
     */
    private var needsLiveSeek = false

    /**
     * Assigned once in init. Every method still null-checks it and returns early when it is null.
     */
    private var basePlayer: ExoPlayer? = null
    /**
     * The view of the player given to the session: it delegates to basePlayer but overrides
     * positions, commands and seeking.
     */
    private var forwardingPlayer: Player? = null
    /**
     * Created lazily by createSession and cleared by releaseSession; release() releases it but
     * leaves the field set.
     */
    private var mediaSession: MediaLibrarySession? = null

    /** Вызывается при выборе элемента очереди: имя игры и URI станции. */
    var onQueueAction: ((String, Uri) -> Unit)? = null

    /** Обработчики переключения на следующую / предыдущую станцию. */
    var onNextAction: (() -> Unit)? = null
    var onPrevAction: (() -> Unit)? = null

    init {
        Log.d(TAG, "Initializing MediaPlaybackManager")

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Connect and read timeouts are 30 seconds each, and redirects between http and https are
        // followed.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true)

        // DefaultDataSource sends http(s) URIs to the HTTP factory above and handles local schemes
        // itself.
        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)

        // Every data type gets at least 6 load retries before the failure reaches onPlayerError.
        val loadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy() {
            override fun getMinimumLoadableRetryCount(dataType: Int): Int = 6
        }

        // Minimum buffer is 20 s and maximum 60 s; playback starts after 5 s is buffered and
        // resumes after 10 s following a rebuffer. 15 s of played media is kept, retained from the
        // previous keyframe.
        val loadControl =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(20000, 60000, 5000, 10000)
                .setBackBuffer(15000, true)
                .build()

        // Passing true with the attributes lets the player manage audio focus. It pauses when
        // output becomes noisy, and it holds CPU and Wi-Fi locks while playing.
        val exoBuilder = ExoPlayer.Builder(context)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            )

        basePlayer = exoBuilder.build().apply {
            // Looping one item lets applyLiveSeek map wall-clock time to an offset inside the
            // file; playStation sets this again before playing.
            repeatMode = Player.REPEAT_MODE_ONE

            addListener(object : Player.Listener {
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    syncState()
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    Log.d(TAG, "PlaybackState: $playbackState")
                    // A newly selected station gets its live offset only at READY, because its
                    // duration is unknown before that.
                    if (playbackState == Player.STATE_READY && needsLiveSeek) {
                        applyLiveSeek()
                    }
                    syncState()
                }

                // The duration may only appear with a timeline update, so a pending seek is
                // retried here as well.
                override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                    if (needsLiveSeek && playbackState == Player.STATE_READY) {
                        applyLiveSeek()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player Error: ${error.errorCodeName} (${error.errorCode})", error)
                    // A stored error stops syncState from re-preparing until clearError or
                    // prepareStationPlayback resets it.
                    _error.value = error
                    syncState()
                }
            })
        }

        forwardingPlayer = object : ForwardingPlayer(basePlayer!!) {
            // Live and unseekable items, together with the position overrides below, make
            // controllers show a stream with no scrubber and hide the real offset in the looped
            // file.
            override fun isCurrentMediaItemLive(): Boolean = true
            override fun isCurrentMediaItemSeekable(): Boolean = false

            // Next, previous and item selection are advertised so controllers show those buttons.
            // In-item seeking, skip back/forward, repeat and shuffle are withdrawn.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands()
                    .buildUpon()
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                    .add(Player.COMMAND_SEEK_TO_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_BACK)
                    .remove(Player.COMMAND_SEEK_FORWARD)
                    .remove(Player.COMMAND_SET_REPEAT_MODE)
                    .remove(Player.COMMAND_SET_SHUFFLE_MODE)
                    .build()

            // Duration is unset and every position and buffer value is zero, so sessions show no
            // progress.
            override fun getDuration(): Long = C.TIME_UNSET
            override fun getCurrentPosition(): Long = 0
            override fun getBufferedPosition(): Long = 0
            override fun getTotalBufferedDuration(): Long = 0
            override fun getBufferedPercentage(): Int = 0
            override fun getContentPosition(): Long = 0
            override fun getContentBufferedPosition(): Long = 0
            override fun getContentDuration(): Long = C.TIME_UNSET

            // Listeners (the session) get the adjusted set on command changes, not the base
            // player's, which drops next on the last item. A proxy forwards every other callback
            // (Kotlin's `by` skips Java default methods); the map lets removeListener find it.
            private val wrapped = mutableMapOf<Player.Listener, Player.Listener>()
            override fun addListener(listener: Player.Listener) =
                super.addListener(wrapped.getOrPut(listener) {
                    Proxy.newProxyInstance(Player.Listener::class.java.classLoader, arrayOf(Player.Listener::class.java)) { _, method, args ->
                        if (args?.singleOrNull() is Player.Commands) listener.onAvailableCommandsChanged(getAvailableCommands())
                        else method.invoke(listener, *args.orEmpty())
                    } as Player.Listener
                })
            override fun removeListener(listener: Player.Listener) =
                super.removeListener(wrapped.remove(listener) ?: listener)

            // Checks go through the overridden getAvailableCommands, so they match the adjusted
            // set rather than the base player's.
            override fun isCommandAvailable(command: Int): Boolean =
                getAvailableCommands().contains(command)

            // Next and previous never move within the queue; the host picks the station through
            // the callbacks, and nothing happens when no callback is set.
            override fun seekToNext() {
                onNextAction?.invoke()
            }

            override fun seekToNextMediaItem() {
                onNextAction?.invoke()
            }

            override fun seekToPrevious() {
                onPrevAction?.invoke()
            }

            override fun seekToPreviousMediaItem() {
                onPrevAction?.invoke()
            }

            // Routed to seekTo so that selecting an item at its default position also ends in
            // onQueueAction.
            override fun seekToDefaultPosition(mediaItemIndex: Int) {
                seekTo(mediaItemIndex, C.TIME_UNSET)
            }

            // Selecting a queue item is delegated to onQueueAction instead of seeking
            override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
                // An index outside the queue yields null and the call is ignored. positionMs is
                // never used.
                val item = basePlayer?.let {
                    if (mediaItemIndex in 0 until it.mediaItemCount)
                        it.getMediaItemAt(mediaItemIndex)
                    else null
                }
                // albumTitle holds the game name set by stationMediaItem, and the local URI is the
                // station; items missing either are ignored.
                val game = item?.mediaMetadata?.albumTitle?.toString()
                val uri = item?.localConfiguration?.uri
                if (game != null && uri != null) onQueueAction?.invoke(game, uri)
            }
        }
    }

    val session: MediaLibrarySession? get() = mediaSession

    fun createSession(
        service: MediaLibraryService,
        callback: MediaLibrarySession.Callback,
    ): MediaLibrarySession {
        // An existing session is returned as is, so repeated calls never build a second session on
        // the same player.
        mediaSession?.let { return it }
        // Tapping the session opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // and updates the same PendingIntent.
        val sessionActivityPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // forwardingPlayer, not basePlayer, goes to the session, so controllers see the
        // live-stream view.
        return MediaLibrarySession.Builder(service, forwardingPlayer!!, callback)
            .setSessionActivity(sessionActivityPendingIntent)
            .setCustomLayout(RadioLibraryCallback.gameButtons())
            .build()
            .also { mediaSession = it }
    }

    fun releaseSession() {
        mediaSession?.release()
        mediaSession = null
    }

    fun stationMediaItem(
        uri: Uri,
        name: String,
        iconUri: Uri?,
        gameName: String,
        mediaId: String = uri.toString(),
    ): MediaItem {
        // Game "Game" and station "Radio" give the title "Game — Radio". The album title holds
        // only the game name, which seekTo and refreshQueue read back.
        val metadata =
            MediaMetadata.Builder()
                .setTitle("$gameName — $name")
                .setDisplayTitle("$gameName — $name")
                .setAlbumTitle(gameName)
                .setArtist("Radio service is active")
                .setArtworkUri(iconUri)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build()

        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Items follow game.stations order, so a station's index in game.stations is its queue index,
     * which updateQueue relies on.
     */
    fun queueMediaItems(game: GameFolder): List<MediaItem> =
        game.stations.map { station ->
            stationMediaItem(
                uri = station.audioUri,
                name = station.name,
                iconUri = station.iconUri,
                gameName = game.name,
                mediaId = RadioMediaTree.stationId(game.name, station.audioUri),
            )
        }

    /**
     * Clearing the error lets syncState prepare again. Reselecting the current URI sets no live
     * seek, so playback keeps its position.
     */
    fun prepareStationPlayback(uri: Uri) {
        _error.value = null
        if (_currentStationUri.value != uri) {
            needsLiveSeek = true
        }
        _currentStationUri.value = uri
    }

    /**
     * The current station keeps the player's position when the queue is rebuilt; any other station
     * starts at 0 and is moved later by the live seek.
     */
    fun stationStartPosition(uri: Uri): Long {
        val player = basePlayer
        return if (_currentStationUri.value == uri && player != null) {
            player.currentPosition
        } else {
            0L
        }
    }

    private fun updateQueue(game: GameFolder, selectedUri: Uri) {
        val player = basePlayer
        if (player != null) {
            // A URI that is not in the game leaves the player untouched.
            val index = game.stations.indexOfFirst { it.audioUri == selectedUri }
            if (index >= 0) {
                val mediaItems = queueMediaItems(game)
                // Read before prepareStationPlayback sets _currentStationUri to selectedUri; read
                // afterwards, a new station would get the previous station's position.
                val startPosition = stationStartPosition(selectedUri)
                val currentItems = List(player.mediaItemCount) { player.getMediaItemAt(it) }

                prepareStationPlayback(selectedUri)

                // Queue title is the game name
                player.playlistMetadata =
                    MediaMetadata.Builder()
                        .setTitle(game.name)
                        .build()

                // The queue is replaced only when it differs, so choosing the same game again
                // doesn't interrupt playback. With a matching queue, only a different index seeks,
                // and the same station leaves the player alone.
                if (currentItems != mediaItems) {
                    player.setMediaItems(mediaItems, index, startPosition)
                } else if (player.currentMediaItemIndex != index) {
                    player.seekTo(index, startPosition)
                }

                // A player already READY may send no further state event to apply the pending
                // seek, so it is applied here; otherwise the listener does it.
                if (needsLiveSeek && player.playbackState == Player.STATE_READY) {
                    applyLiveSeek()
                }
            }
        }
    }

    /**
     * Rebuilds the queue from fresh game data and keeps the current station. It does nothing when
     * no station is set, the current item has no game title, or the game or station is missing
     * from the new list.
     */
    fun refreshQueue(games: List<GameFolder>) {
        val player = basePlayer ?: return
        val uri = _currentStationUri.value ?: return
        val gameName = player.currentMediaItem?.mediaMetadata?.albumTitle?.toString() ?: return
        val game = games.firstOrNull { it.name == gameName } ?: return
        if (game.stations.none { it.audioUri == uri }) return
        updateQueue(game, uri)
    }

    private fun syncState() {
        val player = basePlayer ?: return
        _isPlaying.value = player.playWhenReady
        // Buffering is reported only while playback is wanted, and IDLE counts too, so a loading
        // state shows before prepare completes.
        _isBuffering.value =
            player.playWhenReady &&
                (
                    player.playbackState == Player.STATE_BUFFERING ||
                        player.playbackState == Player.STATE_IDLE
                    )

        // An idle player that should play is prepared again only while no error is stored, so a
        // failing stream doesn't loop through prepare.
        if (
            player.playWhenReady &&
            player.playbackState == Player.STATE_IDLE &&
            _error.value == null
        ) {
            player.prepare()
        }
    }

    // Seeks into the looped track as if it had been playing since the epoch
    private fun applyLiveSeek() {
        val player = basePlayer ?: return
        val duration = player.duration
        // With an unset or zero duration, needsLiveSeek stays true and a later READY or timeline
        // event retries.
        if (duration != C.TIME_UNSET && duration > 0) {
            // With currentTimeMillis 10,000,500 and duration 3,000,000, the position is 1,000,500
            // ms. Every device computes the same offset at the same moment.
            val position = System.currentTimeMillis() % duration
            // The flag is cleared before seeking so that events caused by seekTo don't apply the
            // seek again.
            needsLiveSeek = false
            player.seekTo(position)
            Log.d(TAG, "Applied live seek: $position / $duration")
        } else {
            Log.d(TAG, "Live seek postponed: duration not available yet")
        }
    }

    fun playStation(game: GameFolder, station: RadioStation) {
        val player = basePlayer ?: return
        // Games without stations, or stations that don't belong to the game, are ignored.
        val list = game.stations
        if (list.isEmpty()) return
        if (!list.any { it.audioUri == station.audioUri }) return

        if (!player.playWhenReady) {
            val intent = Intent(context, PlaybackService::class.java)
            context.startForegroundService(intent)
        }

        updateQueue(game, station.audioUri)

        // A player that is IDLE after stop or an error, or ENDED, needs prepare before play; in
        // other states play() alone resumes.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            player.prepare()
        }
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.play()
        syncState()
    }

    fun pause() {
        basePlayer?.pause()
        syncState()
    }

    /**
     * The queue and station are cleared and any pending seek is dropped, so the next playStation
     * starts fresh with a live seek.
     */
    fun stop() {
        basePlayer?.apply {
            playWhenReady = false
            stop()
            clearMediaItems()
        }
        _currentStationUri.value = null
        needsLiveSeek = false
        syncState()

        // Notify the playback service after a short delay
        CoroutineScope(Dispatchers.Main).launch {
            // A new scope is created on each call and not kept, so the manager cannot cancel this
            // launch.
            delay(150)
            val intent = Intent(context, PlaybackService::class.java)
            context.startForegroundService(intent)
        }
    }

    /**
     * Clearing instance makes the next getInstance build a new manager with a new player.
     */
    fun release() {
        mediaSession?.release()
        basePlayer?.release()
        instance = null
    }

    fun clearError() {
        // Once the error is cleared, syncState may prepare the player again if playback is still
        // wanted.
        _error.value = null
        syncState()
    }

    companion object {
        @Volatile
        private var instance: MediaPlaybackManager? = null

        fun getInstance(context: Context): MediaPlaybackManager {
            return instance ?: synchronized(this) {
                instance ?: MediaPlaybackManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
