/*
 * Adapts one collection, forwarding each preferences snapshot downstream as its last listen date.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastListenDateFlowCollector(
    private val collector: FlowCollector<String?>,
    private val manager: SettingsManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when the key is absent.
        collector.emit(value[manager.lastListenDateKey])
    }
}
