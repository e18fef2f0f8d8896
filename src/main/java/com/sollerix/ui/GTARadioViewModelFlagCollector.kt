/*
 * Writes the unlock flag into the UI state as isFullUnlocked; TimeCombiner and TimeCollector read
 * this unlock state when deciding whether playback is limited.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelFlagCollector(private val model: GTARadioViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(unlocked: Boolean) {
        model._uiState.update { it.copy(isFullUnlocked = unlocked, isAdsEnabled = true) }
    }
}
