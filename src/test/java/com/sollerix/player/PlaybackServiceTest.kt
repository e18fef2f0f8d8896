/*
 * Drives PlaybackService's media session through a MediaBrowser the way a head unit would, using
 * stations served from a temporary folder. setUp writes three mp3 files under two game folders,
 * starts the service, points the radio model at the listing server and waits until both games list
 * URLs from that server before connecting the browser. The tests check browsing and paging, that
 * picking and skipping keeps the model's selection and the player's queue in step, that game
 * buttons switch queues, and that a pick past the day's allowance plays nothing. Every wait
 * advances the main looper's fake clock, since the session and the model post their work there.
 */
package com.sollerix.player

import com.sollerix.freshProcessState
import com.sollerix.idleUntil
import android.app.NotificationManager
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionError
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import com.sollerix.RadioApplication
import com.sollerix.data.SettingsManager
import com.sollerix.host.Host
import com.sollerix.host.ListingServer
import com.sollerix.host.Stations
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 16: a media controller browses and drives PlaybackService's session. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /**
     * Each test gets its own folder, which the rule deletes afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Getters, so each read fetches the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<RadioApplication>()
    private val model get() = app.radioModel
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var browser: MediaBrowser
    private lateinit var player: Player

    @Before
    fun setUp() {
        Host.install()
        // Settings stores of this test's own: the DataStore delegates outlive each test's app.
        freshProcessState()
        // Two games, Vice City with two stations and San Andreas with one; the tests rely on these
        // counts.
        val root = tmp.newFolder("radio")
        for ((game, station) in listOf("Vice City" to "Flash FM", "Vice City" to "V-Rock", "San Andreas" to "Radio X")) {
            Stations.mp3(File(root, game).apply { mkdirs() }.resolve("$station.mp3"))
        }
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val url = ListingServer.serve(root)
        model.setRemoteUrl(url)
        // Waits until both games are listed and every station URI starts with the server's URL, so
        // the tree the browser sees is built from the served folder.
        waitFor { model.uiState.value.games.run { size == 2 && all { it.stations.all { s -> s.audioUri.toString().startsWith(url) } } } }
        // The !! fails setup if the manager holds no session at this point.
        val session = MediaPlaybackManager.getInstance(app).session!!
        player = session.player
        browser = MediaBrowser.Builder(app, session.token).buildAsync().await()
    }

    @After
    fun tearDown() {
        // Releases the browser, then the service, then the manager, so the next test starts
        // without this session.
        browser.release()
        service.destroy()
        MediaPlaybackManager.getInstance(app).release()
    }

    @Test
    fun browsesRootGamesAndStations() {
        // Goes from the root to its single child, the game collection, and then to the games
        // sorted by name.
        val root = browser.getLibraryRoot(null).await().value!!
        val collection = browser.getChildren(root.mediaId, 0, 10, null).await().value!!.single()
        val games = browser.getChildren(collection.mediaId, 0, Int.MAX_VALUE, null).await().value!!
        assertEquals(listOf("San Andreas", "Vice City"), games.map { it.mediaMetadata.title.toString() })
        // Offset 1 with page size 1 returns only the second game, so paging is honoured.
        assertEquals(listOf("Vice City"), browser.getChildren(collection.mediaId, 1, 1, null).await().value!!.map { it.mediaMetadata.title.toString() })
        val stations = browser.getChildren(games[1].mediaId, 0, 10, null).await().value!!
        assertEquals(listOf("Flash FM", "V-Rock"), stations.map { it.mediaMetadata.title.toString() })
        assertEquals("V-Rock", browser.getItem(stations[1].mediaId).await().value!!.mediaMetadata.title.toString())
        // An unknown game id returns ERROR_BAD_VALUE instead of an empty list.
        assertEquals(SessionError.ERROR_BAD_VALUE, browser.getChildren("game/Nowhere", 0, 10, null).await().resultCode)
    }

    @Test
    fun pickedStationPlaysAndSessionControlsMoveTheSelection() {
        val vice = model.uiState.value.games[1]
        pick(vice.name, "Flash FM")
        waitFor { player.playbackState == Player.STATE_READY && player.currentMediaItem?.localConfiguration?.uri == vice.stations[0].audioUri }
        // Picking one station queues every station of its game in order, not just the one picked.
        assertEquals(vice.stations.map { it.audioUri }, List(player.mediaItemCount) { player.getMediaItemAt(it).localConfiguration?.uri })
        assertEquals("Flash FM", model.uiState.value.selectedStation?.name)
        // Playing shows the media notification on the service's channel and id.
        waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101) != null }

        // The session's next and previous move the model's selection along with the player's
        // index.
        browser.seekToNext()
        waitFor { model.uiState.value.selectedStation?.name == "V-Rock" && player.currentMediaItemIndex == 1 }
        browser.seekToPrevious()
        waitFor { model.uiState.value.selectedStation?.name == "Flash FM" && player.currentMediaItemIndex == 0 }
        browser.seekToDefaultPosition(1) // queue selection
        waitFor { model.uiState.value.selectedStation?.name == "V-Rock" && player.currentMediaItemIndex == 1 }
        // On the game's last station the controller still has next, and it wraps to the first.
        waitFor { browser.currentMediaItemIndex == 1 }
        assertTrue(browser.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        browser.seekToNext()
        waitFor { model.uiState.value.selectedStation?.name == "Flash FM" && player.currentMediaItemIndex == 0 }

        // Button 1 switches to San Andreas and its one-station queue, and button 0 goes back to
        // Vice City's two stations.
        browser.sendCustomCommand(RadioLibraryCallback.gameButtons()[1].sessionCommand!!, Bundle.EMPTY).await()
        waitFor { model.uiState.value.selectedGame?.name == "San Andreas" && player.mediaItemCount == 1 }
        browser.sendCustomCommand(RadioLibraryCallback.gameButtons()[0].sessionCommand!!, Bundle.EMPTY).await()
        waitFor { model.uiState.value.selectedGame?.name == "Vice City" && player.mediaItemCount == 2 }
    }

    @Test
    fun pastTheAllowanceAPickPlaysNothing() {
        // 30 minutes stored for today uses up the allowance, so remainingMinutes drops to 0.
        runBlocking { SettingsManager(app).updateListenTime(LocalDate.now().toString(), 30) }
        waitFor { model.uiState.value.remainingMinutes == 0 }
        // Dismissed first, so that the isTimeUp waited on below comes from the pick.
        model.dismissTimeUpDialog()
        browser.setMediaItem(station("Vice City", "V-Rock"))
        waitFor { model.uiState.value.isTimeUp }
        // The pick is refused: nothing is queued and nothing plays.
        assertEquals(0, player.mediaItemCount)
        assertFalse(model.uiState.value.isPlaying)
    }

    /** What a head unit does with a browsed station: set it, prepare, play. */
    private fun pick(game: String, name: String) {
        browser.setMediaItem(station(game, name))
        browser.prepare()
        browser.play()
    }

    /**
     * Finds the station by title among the game's first ten children; first throws if no title
     * matches.
     */
    private fun station(game: String, name: String) =
        browser.getChildren(RadioMediaTree.gameId(game), 0, 10, null).await().value!!.first { it.mediaMetadata.title.toString() == name }

    /**
     * Waits by advancing the looper instead of blocking in get(), since the future completes on
     * the main looper that this thread has to run.
     */
    private fun <T> ListenableFuture<T>.await(): T {
        waitFor { isDone }
        return get()
    }

    /**
     * Delegates to the shared idleUntil, which advances the fake clock 10 ms a round and fails
     * after 20 s of real time.
     */
    private fun waitFor(condition: () -> Boolean) {
        idleUntil(condition)
    }
}
