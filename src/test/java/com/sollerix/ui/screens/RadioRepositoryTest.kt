package com.sollerix.ui.screens

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sollerix.data.RadioRepository
import com.sollerix.host.ListingServer
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import com.sollerix.model.SourceMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RadioRepository's rules: pairing stations with images, games with their image, listing links; the cache. */
@RunWith(RobolectricTestRunner::class)
class RadioRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val repository = RadioRepository(context)

    @Test
    fun pairsStationsAndGameImagesIgnoringCaseInImportsAndListings() {
        val imports = FolderTree.write(File(context.filesDir, "imported_radio"),
            "GTA 3/Flash FM.mp3", "GTA 3/flash fm.PNG", "GTA 3/Chatterbox.MP3", "GTA 3/gta 3.jpg",
            "Vice City/V-Rock.mp3", "Vice City/BANNER.webp", "No Music/cover.png")
        val remote = runBlocking { repository.scanRemoteUrl(ListingServer.serve(imports)) }
        for (games in listOf(runBlocking { repository.scanImportedFiles() }, remote)) {
            assertEquals(listOf("GTA 3", "Vice City"), games.map { it.name })
            val (gta, vice) = games
            assertEquals(listOf("Chatterbox", "Flash FM"), gta.stations.map { it.name })
            assertNull(gta.stations[0].iconUri)
            assertTrue(gta.stations[1].iconUri.toString().endsWith("fm.PNG"))
            assertTrue(gta.iconUri.toString().endsWith("3.jpg"))
            assertTrue(vice.bannerUri.toString().endsWith("BANNER.webp"))
        }
    }

    @Test
    fun listingsSkipDotFolderNamesAndFollowAbsoluteFolderLinks() {
        val site = FolderTree.write(File(context.cacheDir, "site"), "music/GTA 3/Flash FM.mp3")
        File(site, "music/index.html").writeText("""<a href="%2E%2E/">..</a> <a href="/music/GTA%203/">GTA 3/</a>""")
        val page = ListingServer.serve(site) + "music/index.html"
        assertEquals(listOf("GTA 3"), runBlocking { repository.scanRemoteUrl(page) }.map { it.name })
        val games = runBlocking { repository.scanRemoteUrlForImport(page) }
        assertEquals(listOf("GTA 3"), games.map { it.name })
        runBlocking { repository.downloadGames(games) { _, _ -> } }
        assertTrue(File(context.filesDir, "imported_radio/GTA 3/Flash FM.mp3").isFile)
    }

    @Test
    fun cacheRoundTripsAndABrokenFileReadsAsNone() {
        val games = listOf(GameFolder("GTA 3", listOf(
            RadioStation("Flash FM", Uri.parse("http://127.0.0.1/GTA%203/Flash%20FM.mp3"), null),
            RadioStation("K-Jah", Uri.parse("file:///k.mp3"), Uri.parse("file:///k.png"))), Uri.parse("file:///logo.png")))
        val key = repository.getCacheKey(SourceMode.REMOTE, "http://127.0.0.1/")
        repository.saveCache(key, games)
        assertEquals(games, repository.loadCache(key))

        File(context.cacheDir, "radio_cache/$key.json").writeText("""[{"name":"GTA 3"}]""")
        assertNull(repository.loadCache(key))
        assertNull(repository.loadCache(repository.getCacheKey(SourceMode.LOCAL, "never saved")))
    }
}
