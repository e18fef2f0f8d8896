/*
 * Converts each preferences snapshot into today's listening time, dropping totals saved on another
 * day.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.FlowCollector

internal class ListenTimeTodayFlowCollector(
    private val collector: FlowCollector<Int>,
    private val settingsManager: SettingsManager
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored time only counts if it was recorded today
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Both sides are ISO-8601 date strings compared as text, using the device's default zone.
        // A missing or older date emits 0, and so does a missing time key on a matching day.
        collector.emit(if (value[settingsManager.lastListenDateKey] == today) value[settingsManager.listenTimeTodayKey] ?: 0 else 0)
    }
}
