/*
 * Cold Flow of isPlaying values; each collect subscribes to the upstream state flow anew.
 */
package com.sollerix.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GTARadioViewModelPlayingMapFlow(private val upstream: Flow<RadioUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GTARadioViewModelPlayingMapCollector(collector))
    }
}
