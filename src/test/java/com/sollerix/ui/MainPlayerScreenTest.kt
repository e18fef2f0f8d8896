package com.sollerix.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.sollerix.MainActivity
import com.sollerix.RadioApplication
import com.sollerix.data.SettingsManager
import com.sollerix.host.ListingServer
import com.sollerix.host.Stations
import com.sollerix.idleUntil
import com.sollerix.player.MediaPlaybackManager
import com.sollerix.startsFresh
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 2-6 from MainActivity's player screen, over catalogs of real station files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainPlayerScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Stand-ins first, and settings stores of this test's own (the DataStore delegates outlive tests). */
    @get:Rule val chain: RuleChain = startsFresh(compose)
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = ApplicationProvider.getApplicationContext<RadioApplication>()
    private val model get() = app.radioModel
    private val manager get() = MediaPlaybackManager.getInstance(app)
    private val today = LocalDate.now().toString()

    @After
    fun tearDown() {
        // Later tests share the settings store: leave today's allowance untouched.
        runBlocking { SettingsManager(app).updateListenTime("2000-01-01", 0) }
        manager.release()
    }

    @Test
    fun browsesTunesAndShufflesACatalogOfStationFiles() {
        waitFor { model.catalogReady.value } // no source yet: an empty catalog sends the user to settings
        compose.onNodeWithText("Open settings").assertIsDisplayed()
        catalog("Alpha" to listOf("a1", "a2", "a3"), "Beta" to listOf("b1", "b2"))
        shows("Alpha", "a1")
        compose.onNodeWithText("30 minutes remaining today").assertIsDisplayed()

        click("Next station"); shows("Alpha", "a2")
        click("Previous station"); click("Previous station"); shows("Alpha", "a3") // wraps to the last
        click("Next station"); shows("Alpha", "a1") // and back to the first
        click("Next game"); shows("Beta", "b1")
        click("Next game"); shows("Alpha", "a1")
        click("Previous game"); shows("Beta", "b1")

        compose.onNodeWithContentDescription("Tuning").performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
        shows("Beta", "b2")

        val before = model.uiState.value.selectedStation
        repeat(20) { if (model.uiState.value.selectedStation == before) click("Shuffle") }
        val picked = model.uiState.value
        shows(picked.selectedGame!!.name, picked.selectedStation!!.name)
        assertEquals(picked.selectedStation!!.audioUri, manager.currentStationUri.value) // shuffle plays
    }

    @Test
    fun playsAndPausesTheShownStationAndShowsAPlaybackError() {
        val url = catalog("Alpha" to listOf("a1", "a2"))
        click("Next station")
        click("Play")
        waitFor { manager.isPlaying.value && !manager.isBuffering.value }
        assertEquals("${url}Alpha/a2.mp3", manager.currentStationUri.value.toString())
        compose.onNodeWithContentDescription("Pause").assertIsDisplayed()
        click("Pause")
        assertFalse(manager.isPlaying.value)
        compose.onNodeWithContentDescription("Play").assertIsDisplayed()

        // A station file no decoder can read.
        val broken = tmp.newFolder("broken", "Broken")
        File(broken, "noise.mp3").writeBytes(ByteArray(4096) { (it * 7).toByte() })
        model.setRemoteUrl(ListingServer.serve(broken.parentFile!!))
        waitFor { model.uiState.value.selectedGame?.name == "Broken" }
        click("Play")
        waitFor { model.uiState.value.error != null }
        compose.onNodeWithText(model.uiState.value.error!!).assertIsDisplayed()
        assertFalse(manager.isPlaying.value)
        assertNull(manager.currentStationUri.value)
    }

    @Test
    fun favoriteToggleShowsAndTheFavoritesFolderLeads() {
        catalog("Alpha" to listOf("a1", "a2"), "Beta" to listOf("b1"))
        click("Next game"); shows("Beta", "b1")
        click("Add to favorites")
        waitFor { model.uiState.value.games.first().name == "FAVORITE STATIONS" }
        compose.onNodeWithContentDescription("Remove from favorites").assertIsDisplayed()
        assertEquals(listOf("FAVORITE STATIONS", "Alpha", "Beta"), model.uiState.value.games.map { it.name })
        shows("Beta", "b1") // the selection follows the game's name, not its old index
        click("Next game"); shows("FAVORITE STATIONS", "b1")
        compose.onNodeWithContentDescription("Remove from favorites").assertIsDisplayed()
    }

    @Test
    fun theAllowanceEndsPlaybackAndTheRewardAddsHalfAnHour() {
        catalog("Alpha" to listOf("a1"))
        runBlocking { SettingsManager(app).updateListenTime(today, 29) }
        waitFor { model.uiState.value.remainingMinutes == 1 }
        click("Play")
        waitFor { manager.isPlaying.value }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)) // one minute played
        waitFor { model.uiState.value.isTimeUp }
        assertFalse(manager.isPlaying.value)
        compose.onNodeWithText("Free time is up for today").assertIsDisplayed()
        compose.onNodeWithText("0 minutes remaining today").assertIsDisplayed()

        waitFor { compose.onAllNodes(hasText("+30 min")).fetchSemanticsNodes().isNotEmpty() } // the ad stand-in loads
        compose.onNodeWithText("+30 min").performClick()
        waitFor { model.uiState.value.remainingMinutes == 30 && !model.uiState.value.isTimeUp }
        compose.onNodeWithText("30 minutes remaining today").assertIsDisplayed()
        assertEquals(0, compose.onAllNodes(hasText("Free time is up for today")).fetchSemanticsNodes().size)
    }

    @Test
    fun sliderMapsToStationsAndTheSavedSelectionIsRestoredByName() {
        catalog("Alpha" to listOf("a1", "a2", "a3"), "Beta" to listOf("b1", "b2"))
        // Three stations: each owns a third of the slider; the ends clamp.
        for ((position, index) in listOf(0f to 0, 0.33f to 0, 0.34f to 1, 0.66f to 1, 0.67f to 2, 1f to 2)) {
            model.seekToStation(position)
            assertEquals("at $position", index, model.uiState.value.selectedStationIndex)
            assertEquals(position, model.uiState.value.frequencyPosition)
        }
        model.nextStation() // wraps from the last station, slider to the first segment's centre
        assertEquals(0, model.uiState.value.selectedStationIndex)
        assertEquals(1f / 6, model.uiState.value.frequencyPosition, 1e-6f)

        model.nextGame(); model.nextStation() // Beta / b2
        model.toggleFavorite() // the favorites folder now leads, shifting Beta's index
        val settings = SettingsManager(app)
        waitFor { model.uiState.value.games.size == 3 && runBlocking { settings.lastStation.first() } == "b2" }

        val store = ViewModelStore()
        val fresh = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = GTARadioViewModel(app) as T
        })[GTARadioViewModel::class.java]
        try {
            waitFor { fresh.catalogReady.value && fresh.uiState.value.games.size == 3 && !fresh.uiState.value.isLoading }
            assertEquals("Beta", fresh.uiState.value.selectedGame?.name)
            assertEquals("b2", fresh.uiState.value.selectedStation?.name)
            assertEquals(0.75f, fresh.uiState.value.frequencyPosition)
            assertTrue(fresh.uiState.value.isFavorite)
        } finally {
            store.clear()
        }
    }

    /** Serves the games' station files and makes them the catalog (remote source); returns its URL. */
    private fun catalog(vararg games: Pair<String, List<String>>): String {
        val root = tmp.newFolder()
        for ((game, stations) in games) {
            val dir = File(root, game).apply { mkdirs() }
            stations.forEach { Stations.mp3(File(dir, "$it.mp3")) }
            Stations.png(File(dir, "logo.png"))
            Stations.png(File(dir, "${stations.first()}.png"))
        }
        val url = ListingServer.serve(root)
        model.setRemoteUrl(url)
        waitFor {
            val state = model.uiState.value
            !state.isLoading && state.games.map { it.name } == games.map { it.first } &&
                state.games.all { g -> g.stations.all { it.audioUri.toString().startsWith(url) } }
        }
        return url
    }

    private fun click(label: String) {
        compose.onNodeWithContentDescription(label).performClick()
        compose.waitForIdle()
    }

    private fun shows(game: String, station: String) {
        compose.waitForIdle()
        compose.onNodeWithText(game).assertIsDisplayed()
        compose.onNodeWithText(station).assertIsDisplayed()
    }

    private fun waitFor(condition: () -> Boolean) {
        idleUntil(condition)
        compose.waitForIdle()
    }
}
