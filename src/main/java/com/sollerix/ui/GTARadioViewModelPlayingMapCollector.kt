/*
 * Forwards only the isPlaying field of each state to the wrapped collector.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.FlowCollector

internal class GTARadioViewModelPlayingMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<RadioUiState> {
    override suspend fun emit(value: RadioUiState) = collector.emit(value.isPlaying)
}
