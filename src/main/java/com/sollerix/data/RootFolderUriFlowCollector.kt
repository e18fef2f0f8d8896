/*
 * Receives Preferences snapshots and forwards the rootFolderUriKey value downstream, emitting null
 * when the key is unset.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RootFolderUriFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val manager: SettingsManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[manager.rootFolderUriKey])
    }
}
