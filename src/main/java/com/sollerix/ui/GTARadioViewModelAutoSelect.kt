package com.sollerix.ui

import android.net.Uri

/**
 * Selects a station for a game and a URI, then starts playback only if selectForAuto returned
 * non-null; an IllegalStateException during selection or playback is swallowed, and other
 * exceptions still propagate.
 */
internal class GTARadioViewModelAutoSelect(private val model: GTARadioViewModel, private val gameName: String, private val uri: Uri) {
    suspend operator fun invoke() {
        try {
            val result = model.selectForAuto(gameName, uri)
            if (result != null) model.playSelectedStation()
        } catch (e: IllegalStateException) {
            // Selection failed; nothing to play
        }
    }
}
