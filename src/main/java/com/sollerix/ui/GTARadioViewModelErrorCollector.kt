/*
 * Shows the continue-without-internet prompt when a playback error arrives while the active source
 * is REMOTE and the last dismissal is old enough. The error must still be present on
 * playbackManager two seconds later, so a brief failure that clears itself raises no prompt.
 */
package com.sollerix.ui

import com.sollerix.model.SourceMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelErrorCollector(private val model: GTARadioViewModel) :
    FlowCollector<Throwable?> {
    override suspend fun emit(error: Throwable?) {
        val currentTime = System.currentTimeMillis()
        // Only prompt if the last dismissal was more than five minutes ago
        if (error != null &&
            model._uiState.value.activeSourceMode == SourceMode.REMOTE &&
            currentTime - model.lastNetworkErrorDismissTime > 300000
        ) {
            delay(2000)
            if (model.playbackManager.error.value != null) {
                model._uiState.update { it.copy(isNetworkError = true) }
            }
        }
    }
}
