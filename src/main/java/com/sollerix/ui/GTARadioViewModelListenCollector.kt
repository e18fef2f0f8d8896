/*
 * Mirrors the playing flag into the UI state and starts the listen timer on true or stops it on
 * false, so listened time accrues only during playback.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelListenCollector(private val model: GTARadioViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(playing: Boolean) {
        model._uiState.update { it.copy(isPlaying = playing) }
        if (playing) model.startListenTimer() else model.stopListenTimer()
    }
}
