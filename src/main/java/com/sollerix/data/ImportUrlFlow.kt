/*
 * Turns each Preferences snapshot into the importUrlKey string, leaving the per-snapshot mapping
 * to ImportUrlFlowCollector.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImportUrlFlow(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The manager is read only for its key, so one instance serves every collection.
        upstream.collect(ImportUrlFlowCollector(collector, manager))
    }
}
