/*
 * Decodes each preferences snapshot into one SourceMode and passes it straight downstream.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import com.sollerix.model.SourceMode

import kotlinx.coroutines.flow.FlowCollector

internal class SourceModeFlowCollector(
    private val collector: FlowCollector<SourceMode>,
    private val settingsManager: SettingsManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val ordinal = value[settingsManager.sourceModeKey] ?: SourceMode.REMOTE.ordinal
        // When the key is missing, the ordinal falls back to REMOTE's. Any ordinal with no
        // matching entry, such as -1, also yields REMOTE, so an unreadable stored value never
        // throws.
        val mode = SourceMode.entries.getOrElse(ordinal) { SourceMode.REMOTE }
        collector.emit(mode)
    }
}
