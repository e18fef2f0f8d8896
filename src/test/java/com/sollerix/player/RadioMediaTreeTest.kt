/*
 * Checks RadioMediaTree's ids and lookups on two games that share a station URI, one of them with
 * "/" in its name. Ids percent-encode the game name, so "/" does not split the path and the same
 * URI under two games gives two different ids. children returns the collection under the root, one
 * item per game under the collection and playable stations under a game, or null for an unknown
 * id, while find turns game and station ids back into items.
 */
package com.sollerix.player

import android.net.Uri
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioMediaTreeTest {
    /**
     * Both games point at this one URI, so only the game name can tell their station ids apart.
     */
    private val flash = Uri.parse("http://host/Vice%20City/Flash%20FM.mp3")
    private val games = listOf(
        GameFolder("Vice City", listOf(RadioStation("Flash FM", flash, null))),
        GameFolder("Vice City/2", listOf(RadioStation("Flash FM", flash, null))),
    )

    @Test
    fun idsAndLookups() {
        // A space encodes as %20, not +.
        assertEquals("game/Vice%20City", RadioMediaTree.gameId("Vice City"))
        // A name holding "/" stays one path segment, and one URI under two games gives two ids.
        assertEquals("game/Vice%20City%2F2", RadioMediaTree.gameId("Vice City/2"))
        assertNotEquals(RadioMediaTree.stationId("Vice City", flash), RadioMediaTree.stationId("Vice City/2", flash))

        // The root holds only the game collection.
        assertEquals(listOf(RadioMediaTree.GAME_COLLECTION), RadioMediaTree.children(games, RadioMediaTree.ROOT)!!.map { it.mediaId })
        assertEquals(games.map { RadioMediaTree.gameId(it.name) }, RadioMediaTree.children(games, RadioMediaTree.GAME_COLLECTION)!!.map { it.mediaId })
        // Looking up the game with "/" in its name returns its station, so the encoded id leads
        // back to the right folder.
        val station = RadioMediaTree.children(games, RadioMediaTree.gameId("Vice City/2"))!!.single()
        assertEquals(RadioMediaTree.stationId("Vice City/2", flash), station.mediaId)
        assertTrue(station.mediaMetadata.isPlayable == true)
        assertNull(RadioMediaTree.children(games, "game/Nowhere"))

        assertEquals("Flash FM", RadioMediaTree.find(games, station.mediaId)!!.mediaMetadata.title)
        // A game id resolves to a folder item that is not playable.
        assertEquals(false, RadioMediaTree.find(games, RadioMediaTree.gameId("Vice City"))!!.mediaMetadata.isPlayable)
        // An id with the station prefix that matches no known game or URI resolves to null.
        assertNull(RadioMediaTree.find(games, "station/x/y"))
    }
}
