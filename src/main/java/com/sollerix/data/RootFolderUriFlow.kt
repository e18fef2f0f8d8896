/*
 * Turns each Preferences snapshot from upstream into the string stored under rootFolderUriKey.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RootFolderUriFlow(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect call starts a new upstream collection, and nothing is shared or cached
        // between collectors.
        upstream.collect(RootFolderUriFlowCollector(collector, manager))
    }
}
