/*
 * Forwards the importUrlKey value downstream, emitting null for a missing, empty or
 * whitespace-only string.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ImportUrlFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val manager: SettingsManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[manager.importUrlKey]?.takeIf { it.isNotBlank() })
    }
}
