/*
 * Turns each Preferences snapshot into the importUrlKey string, leaving the per-snapshot mapping
 * to SettingsManagerMapCollector3.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsManagerMapFlow3(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The manager is read only for its key, so one instance serves every collection.
        upstream.collect(SettingsManagerMapCollector3(collector, manager))
    }
}
