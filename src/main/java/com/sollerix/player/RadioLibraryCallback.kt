/*
 * The library session's callback. Browsing answers from RadioMediaTree over the view model's
 * current games. A station a controller picks is chosen and played through the view model (the
 * same path as a queue action), so the allowance, favorites and saved selection apply; the
 * session itself never sets items on the player. The previous-game and next-game buttons are
 * custom session commands granted on connection.
 */
package com.sollerix.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.sollerix.ui.GTARadioViewModel
import com.sollerix.ui.GTARadioViewModelAutoSelect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RadioLibraryCallback(
    private val radioModel: GTARadioViewModel,
    playbackManager: MediaPlaybackManager,
    private val scope: CoroutineScope,
) : MediaLibrarySession.Callback {

    private val games get() = radioModel.uiState.value.games

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
        gameButtons().forEach { button -> button.sessionCommand?.let(commands::add) }
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller)
            .setAvailableSessionCommands(commands.build())
            .build()
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        when (customCommand.customAction) {
            PREV_GAME -> radioModel.prevGame()
            NEXT_GAME -> radioModel.nextGame()
            else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onGetLibraryRoot(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> =
        Futures.immediateFuture(LibraryResult.ofItem(RadioMediaTree.root(), params))

    override fun onGetChildren(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        val children = RadioMediaTree.children(games, parentId)
            ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        val from = minOf(page.toLong() * pageSize, children.size.toLong()).toInt()
        return Futures.immediateFuture(LibraryResult.ofItemList(children.drop(from).take(pageSize), params))
    }

    override fun onGetItem(
        session: MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> {
        val item = RadioMediaTree.find(games, mediaId)
            ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        return Futures.immediateFuture(LibraryResult.ofItem(item, null))
    }

    /**
     * A picked station id ("station/<game>/<uri>", both encoded) goes to the view model, which
     * waits for the first catalog and sets the player's queue itself; the cancelled result tells
     * the session to leave the player alone. Other items are refused.
     */
    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        val parts = mediaItems.getOrNull(startIndex.coerceAtLeast(0))?.mediaId?.split('/')
        if (parts == null || parts.size != 3 || parts[0] != "station") {
            return Futures.immediateFailedFuture(UnsupportedOperationException())
        }
        scope.launch {
            GTARadioViewModelAutoSelect(radioModel, Uri.decode(parts[1]), Uri.parse(Uri.decode(parts[2])))()
        }
        return Futures.immediateCancelledFuture()
    }

    companion object {
        const val PREV_GAME = "com.sollerix.PREV_GAME"
        const val NEXT_GAME = "com.sollerix.NEXT_GAME"

        fun gameButtons(): List<CommandButton> = listOf(
            CommandButton.Builder(CommandButton.ICON_SKIP_BACK)
                .setDisplayName("Previous game")
                .setSessionCommand(SessionCommand(PREV_GAME, Bundle.EMPTY))
                .build(),
            CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD)
                .setDisplayName("Next game")
                .setSessionCommand(SessionCommand(NEXT_GAME, Bundle.EMPTY))
                .build(),
        )
    }
}
