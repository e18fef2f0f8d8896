/*
 * Turns the preferences stream into a lazy stream of the last listen date, wrapping each
 * downstream collector so every preferences snapshot emits that one value.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the preferences flow to the stored last listen date.
class LastListenDateFlow(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Nothing reads preferences until a caller collects; each collection gets its own adapter.
        upstream.collect(
            LastListenDateFlowCollector(
                collector = collector,
                manager = manager
            )
        )
    }
}
