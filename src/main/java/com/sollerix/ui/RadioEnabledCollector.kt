/*
 * Copies each collected radio-enabled value into the view model's UI state.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects the radio-enabled flag and mirrors it into the view model's UI state.
 */
internal class RadioEnabledCollector(
    private val viewModel: GTARadioViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        // update reapplies the copy if the state changes concurrently, so other fields keep their
        // latest values.
        viewModel._uiState.update { it.copy(radioEnabled = enabled) }
    }
}
