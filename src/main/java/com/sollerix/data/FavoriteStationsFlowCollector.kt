/*
 * Forwards the favoriteStationsKey set downstream, using an empty set when the key is absent so
 * the emitted value is never null.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoriteStationsFlowCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val manager: SettingsManager,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[manager.favoriteStationsKey] ?: emptySet())
    }
}
