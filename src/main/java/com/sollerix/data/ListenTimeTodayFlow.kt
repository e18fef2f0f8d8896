/*
 * Exposes today's listening time as an Int flow, routing each upstream preferences collection
 * through a ListenTimeTodayFlowCollector that applies the date check.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ListenTimeTodayFlow(
    private val upstream: Flow<Preferences>,
    private val settingsManager: SettingsManager
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ListenTimeTodayFlowCollector(collector, settingsManager))
    }
}
