/*
 * Turns a stream of stored preferences into a stream of SourceMode values, handing every upstream
 * snapshot to a SourceModeFlowCollector that decodes and forwards it.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import com.sollerix.model.SourceMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SourceModeFlow(
    private val upstream: Flow<Preferences>,
    private val settingsManager: SettingsManager
) : Flow<SourceMode> {
    override suspend fun collect(collector: FlowCollector<SourceMode>) {
        upstream.collect(SourceModeFlowCollector(collector, settingsManager))
    }
}
