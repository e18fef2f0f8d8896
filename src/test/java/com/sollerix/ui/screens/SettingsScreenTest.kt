package com.sollerix.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sollerix.MainActivity
import com.sollerix.RadioApplication
import com.sollerix.host.ListingServer
import com.sollerix.idleUntil
import com.sollerix.model.SourceMode
import com.sollerix.startsFresh
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings jobs from MainActivity: local, remote and import sources, source modes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = startsFresh(rule)

    private val model get() = (rule.activity.application as RadioApplication).radioModel
    private val state get() = model.uiState.value

    private fun folder(vararg paths: String): File =
        FolderTree.write(Files.createTempDirectory("stations").toFile(), *paths)

    private fun openSettings() = rule.onNodeWithContentDescription("Settings").performClick()

    @Test
    fun remoteListingThenPickedFolderThenActivatingRemoteAgain() {
        val remote = ListingServer.serve(folder("San Andreas/Radio X.mp3", "San Andreas/radio x.png"))
        val tree = FolderTree.publish(folder("Vice City/Flash FM.mp3", "Vice City/V-Rock.mp3", "Vice City/logo.png"))
        openSettings()

        // The remote URL typed and used becomes the catalog.
        rule.onNodeWithText("Remote").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(remote)
        rule.onNodeWithContentDescription("Use URL").performClick()
        rule.idleUntil { state.activeSourceMode == SourceMode.REMOTE && state.games.map { it.name } == listOf("San Andreas") }
        rule.onNodeWithText("Active source").assertExists()

        // The folder picked in the document tree picker becomes the catalog.
        rule.onNodeWithText("Local").performClick()
        rule.onNodeWithText("Choose folder").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        rule.idleUntil { state.activeSourceMode == SourceMode.LOCAL && state.games.map { it.name } == listOf("Vice City") }
        assertEquals(listOf("Flash FM", "V-Rock"), state.games[0].stations.map { it.name })

        // The remote source, still stored, is activated again from its tab.
        rule.onNodeWithText("Remote").performClick()
        rule.onNodeWithText("Activate").performClick()
        rule.idleUntil { state.activeSourceMode == SourceMode.REMOTE && state.games.map { it.name } == listOf("San Andreas") }

        // Clearing the active remote URL empties the catalog; clearing the folder forgets it.
        rule.onNodeWithContentDescription("Clear remote URL").performClick()
        rule.idleUntil { state.games.isEmpty() && state.remoteUrl.isNullOrEmpty() }
        rule.onNodeWithText("Local").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.idleUntil { state.rootFolderUri.isNullOrEmpty() }
        rule.onNodeWithText("No folder selected").assertExists()
        rule.onNodeWithContentDescription("Delete").assertDoesNotExist()
        rule.onNodeWithText("Activate").assertDoesNotExist()
    }

    @Test
    fun importScannedTickedDownloadedPlayedThenDeleted() {
        val url = ListingServer.serve(folder(
            "GTA 3/Flash FM.mp3", "GTA 3/Chatterbox.mp3", "Vice City/Wave 103.mp3", "Vice City/wave 103.png"))
        openSettings()
        rule.onNodeWithText("Import").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(url)
        rule.onNodeWithContentDescription("Scan folder").performClick()
        rule.idleUntil { state.importScanResults.size == 2 }
        rule.onNodeWithText("Select games to download").assertExists()
        val boxes = rule.onAllNodes(isToggleable())
        repeat(2) { boxes[it].performClick() }
        rule.idleUntil { state.importScanResults.all { it.isSelected } }

        val progress = mutableListOf<Float>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            model.uiState.collect { progress += it.downloadProgress.values }
        }
        rule.onNodeWithText("Download selected").performClick()
        rule.idleUntil { state.activeSourceMode == SourceMode.IMPORT && state.games.size == 2 && state.importedGames.size == 2 }
        watch.cancel()
        assertTrue(progress.toString(), progress.any { it > 0f && it < 1f } && 1f in progress)

        // The downloaded game plays offline.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Play").performClick()
        rule.idleUntil { state.isPlaying }
        assertEquals("file", state.selectedStation!!.audioUri.scheme)

        // One game, then all of them, are deleted from the imported list.
        openSettings()
        rule.onAllNodesWithText("✕")[0].performClick()
        rule.idleUntil { state.importedGames.map { it.name } == listOf("Vice City") }
        rule.onNodeWithContentDescription("Delete all").performClick()
        rule.idleUntil { state.importedGames.isEmpty() && state.games.isEmpty() }
    }

    @Test
    fun aGameGoneFromTheServerBeforeItsDownloadEndsTheImport() {
        val site = folder("GTA 3/Flash FM.mp3")
        model.scanImportUrl(ListingServer.serve(site))
        rule.idleUntil { state.importScanResults.size == 1 }
        model.toggleImportSelection("GTA 3")
        File(site, "GTA 3").deleteRecursively()
        model.startImport()
        rule.idleUntil { !state.isImporting && state.sourceMode == SourceMode.IMPORT }
    }
}
