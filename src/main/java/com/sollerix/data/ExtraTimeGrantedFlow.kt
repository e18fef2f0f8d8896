/*
 * Exposes today's granted extra time as an Int flow, routing each upstream preferences collection
 * through an ExtraTimeGrantedFlowCollector that applies the date check.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExtraTimeGrantedFlow(
    private val upstream: Flow<Preferences>,
    private val settingsManager: SettingsManager
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ExtraTimeGrantedFlowCollector(collector, settingsManager))
    }
}
