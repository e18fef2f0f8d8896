/*
 * Exposes the stored last station as a flow of nullable strings, routing each upstream preferences
 * collection through a LastStationFlowCollector.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastStationFlow(
    private val upstream: Flow<Preferences>,
    private val settingsManager: SettingsManager
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastStationFlowCollector(collector, settingsManager))
    }
}
