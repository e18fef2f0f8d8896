/*
 * Forwards the remoteUrlKey value downstream, turning blank strings into null.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemoteUrlFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val manager: SettingsManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // For example, a stored "  " emits null, so collectors see a single empty state instead of
        // two.
        downstream.emit(value[manager.remoteUrlKey]?.takeIf { it.isNotBlank() })
    }
}
