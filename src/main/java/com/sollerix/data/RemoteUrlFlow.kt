/*
 * Turns each Preferences snapshot into the remoteUrlKey string through
 * RemoteUrlFlowCollector, which treats blank values as absent.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteUrlFlow(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Suspends until upstream completes or the collector throws.
        upstream.collect(RemoteUrlFlowCollector(collector, manager))
    }
}
