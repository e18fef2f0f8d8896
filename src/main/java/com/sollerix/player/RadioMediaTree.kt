/*
 * Derives the browse tree shown to media clients from a list of GameFolder. The root has one
 * child, the game collection, which lists one folder per game, and each game lists its stations as
 * playable radio items. IDs are built from names and URIs, so children and find match requests by
 * regenerating items from the list passed in, with no stored state.
 */
package com.sollerix.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaConstants
import com.sollerix.model.GameFolder

object RadioMediaTree {
    const val GAME_COLLECTION = "game-library"
    const val ROOT = "games"
    const val BROWSABLE_STYLE = MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE
    const val PLAYABLE_STYLE = MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE

    /**
     * Each call builds a fresh bundle, and every item gets its own copy.
     */
    fun styleExtras() = Bundle().apply {
        putInt(BROWSABLE_STYLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM)
        putInt(PLAYABLE_STYLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM)
    }

    fun root() = item(ROOT, "Games", artwork = null, playable = false)

    fun collection() = item(GAME_COLLECTION, "Games", artwork = null, playable = false)

    /**
     * Uri.encode escapes "/" and spaces, so a name such as "Vice City" becomes "game/Vice%20City"
     * and cannot collide with the path separators.
     */
    fun gameId(name: String) = "game/${Uri.encode(name)}"

    /**
     * The game name is part of the id, so one audio URI listed under two games still yields two
     * distinct ids.
     */
    fun stationId(game: String, uri: Uri) =
        "station/${Uri.encode(game)}/${Uri.encode(uri.toString())}"

    /**
     * Returns null for an unknown parent id. When game names repeat, only the first matching
     * game's stations are returned.
     */
    fun children(games: List<GameFolder>, parentId: String): List<MediaItem>? = when (parentId) {
        ROOT -> listOf(collection())
        GAME_COLLECTION -> games(games)
        else -> games.firstOrNull { gameId(it.name) == parentId }?.let(::stations)
    }

    fun games(games: List<GameFolder>): List<MediaItem> = games.map { game ->
        item(
            mediaId = gameId(game.name),
            title = game.name,
            artwork = game.iconUri ?: game.bannerUri,
            playable = false
        )
    }

    fun stations(game: GameFolder): List<MediaItem> = game.stations.map { station ->
        item(
            mediaId = stationId(game.name, station.audioUri),
            title = station.name,
            artwork = station.iconUri,
            playable = true
        )
    }

    /**
     * Rebuilds every item and scans them linearly, checking game ids before station ids. An id
     * that is not found returns null.
     */
    fun find(games: List<GameFolder>, id: String): MediaItem? = when (id) {
        ROOT -> root()
        GAME_COLLECTION -> collection()
        else -> games(games).firstOrNull { it.mediaId == id }
            ?: games.asSequence().flatMap { stations(it).asSequence() }
                .firstOrNull { it.mediaId == id }
    }

    /**
     * An item is either playable or browsable, never both. The media type follows the same flag.
     */
    private fun item(mediaId: String, title: String, artwork: Uri?, playable: Boolean) =
        MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtworkUri(artwork)
                    .setExtras(styleExtras())
                    .setIsBrowsable(!playable)
                    .setIsPlayable(playable)
                    .setMediaType(if (playable) MediaMetadata.MEDIA_TYPE_RADIO_STATION else MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build()
            )
            .build()
}
