/*
 * Runs the media library service that hosts the playback session and keeps media browsers informed
 * of the game list. onCreate builds the session through MediaPlaybackManager with a
 * RadioLibraryCallback and registers it. It then starts a coroutine that watches the radio model's
 * games, refreshing the queue and telling clients which browse nodes changed. The other callbacks
 * look the session up again from the same manager. Both notification paths share one channel and
 * one notification id, and onDestroy cancels the scope before the session is released.
 */
package com.sollerix.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.Player
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.sollerix.MainActivity
import com.sollerix.R
import com.sollerix.RadioApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    private val TAG = "PlaybackService"
    private val CHANNEL_ID = "gta_radio_playback_channel"
    private val NOTIFICATION_ID = 101

    /**
     * Tapping the notification opens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT means
     * repeated calls reuse and refresh the same PendingIntent, and FLAG_IMMUTABLE keeps other apps
     * from filling in the intent.
     */
    private fun getSessionActivityIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * With SupervisorJob, one failing child coroutine does not cancel the scope. Main.immediate
     * runs work on the main thread without redispatching when it is already there.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        val playbackManager = MediaPlaybackManager.getInstance(this)
        val radioModel = (application as RadioApplication).radioModel
        
        // 1. Create the library session
        val session = playbackManager.createSession(this, RadioLibraryCallback(radioModel, playbackManager, serviceScope))
        
        // 2. Register the session with the service
        addSession(session)

        // 3. Keep the queue and the browse tree in sync with the game list.
        serviceScope.launch {
            // This keeps the last emitted list, so games that have since vanished still get a
            // change notice and clients drop their cached station lists.
            var previousGames = emptyList<com.sollerix.model.GameFolder>()
            // distinctUntilChanged compares lists with equals, so uiState emissions that leave the
            // games unchanged trigger no refresh and no notifications.
            radioModel.uiState
                .map { it.games }
                .distinctUntilChanged()
                .collect { games ->
                    playbackManager.refreshQueue(games)
                    session.notifyChildrenChanged(RadioMediaTree.GAME_COLLECTION, games.size, null)

                    // Covers the union of old and new games by name. For example, previous [A, B]
                    // and current [B, C] notifies A, B and C. Games with duplicate names collapse
                    // into the first one found.
                    for (game in (previousGames + games).distinctBy { it.name }) {
                        // Counts come from the current list only, so a removed game such as A
                        // above is reported with 0 children.
                        val stationCount = games.firstOrNull { it.name == game.name }?.stations?.size ?: 0
                        session.notifyChildrenChanged(RadioMediaTree.gameId(game.name), stationCount, null)
                    }
                    previousGames = games
                }
        }

        // Create Notification Channel
        createNotificationChannel()

        // The provider uses the same channel id and notification id as the fallback notification
        // built in onStartCommand, so both post under id 101.
        val customNotificationProvider = DefaultMediaNotificationProvider.Builder(applicationContext)
            .setChannelId(CHANNEL_ID)
            .setChannelName(R.string.app_name)
            .setNotificationId(NOTIFICATION_ID)
            .build()
        customNotificationProvider.setSmallIcon(android.R.drawable.ic_media_play)
        setMediaNotificationProvider(customNotificationProvider)
    }

    /**
     * Low importance keeps the channel silent. Recreating a channel whose id already exists does
     * not add a second channel, so calling this on every onCreate is harmless.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Radio Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Controls for GTA Radio playback"
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Hands every controller the manager's current session. A null return makes Media3 reject the
     * connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        val session = MediaPlaybackManager.getInstance(this).session
        Log.d(TAG, "onGetSession: session is ${if (session != null) "active" else "null"}")
        return session
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        
        val session = MediaPlaybackManager.getInstance(this).session
        val player = session?.player
        
        // Only post our own foreground notification when the player is not actively playing.
        val isActuallyPlaying = player?.playWhenReady == true && 
                               (player.playbackState == Player.STATE_READY || 
                                player.playbackState == Player.STATE_BUFFERING)
        
        if (!isActuallyPlaying) {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("GTA Radio")
                .setContentText("Radio service is active")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(getSessionActivityIntent())
                .build()

            // The three-argument startForeground declares the media playback type. Any exception
            // is logged and not rethrown, so the superclass call below still runs.
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } catch (e: Exception) {
                Log.e(TAG, "Error starting foreground", e)
            }
        }

        // The superclass result is discarded. START_STICKY asks the system to recreate the service
        // if it kills the process.
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    /**
     * Removing the task pauses and stops the player, then stops the service, which leads to
     * onDestroy releasing the session.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val session = MediaPlaybackManager.getInstance(this).session
        session?.player?.let { player ->
            player.pause()
            player.stop()
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // The scope is cancelled first, so the game-list collector cannot call into the session
        // after releaseSession.
        serviceScope.cancel()
        MediaPlaybackManager.getInstance(this).releaseSession()
        super.onDestroy()
    }
}
