/*
 * Exposes the stored last game as a flow of nullable strings, routing each upstream preferences
 * collection through a LastGameFlowCollector.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastGameFlow(
    private val upstream: Flow<Preferences>,
    private val settingsManager: SettingsManager
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastGameFlowCollector(collector, settingsManager))
    }
}
