/*
 * Forwards the value stored under lastStationKey for every snapshot, emitting null whenever that
 * key is absent.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LastStationFlowCollector(
    private val collector: FlowCollector<String?>,
    private val settingsManager: SettingsManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[settingsManager.lastStationKey])
    }
}
