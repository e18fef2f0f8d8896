/*
 * Converts each preferences snapshot into the extra time granted today, resetting to 0 once the
 * stored date is no longer current.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.FlowCollector

internal class ExtraTimeGrantedFlowCollector(
    private val collector: FlowCollector<Int>,
    private val settingsManager: SettingsManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Extra time granted on an earlier day no longer counts
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // This check uses lastListenDateKey, the same date key the listening-time collector reads,
        // so extra time and listening time reset together. A missing date or a missing extra-time
        // key both emit 0.
        collector.emit(if (value[settingsManager.lastListenDateKey] == today) value[settingsManager.extraTimeGrantedKey] ?: 0 else 0)
    }
}
