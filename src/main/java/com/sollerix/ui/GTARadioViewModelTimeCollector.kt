/*
 * Applies the remaining minutes and time-up flag to the UI state and stops playback once time runs
 * out.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelTimeCollector(private val model: GTARadioViewModel) :
    FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(result: Pair<Int, Boolean>) {
        val remaining = result.first
        val timeUp = result.second
        model._uiState.update {
            it.copy(
                remainingMinutes = remaining,
                isTimeUp = if (timeUp) true else it.isTimeUp
            )
        }
        // This check also fires when the combined flag was false, so running out while playing
        // always stops playback and sets isTimeUp.
        if (remaining <= 0 && model._uiState.value.isPlaying && !model._uiState.value.isFullUnlocked) {
            model.stopPlayback()
            model._uiState.update {
                it.copy(
                    isTimeUp = true
                )
            }
        }
    }
}
