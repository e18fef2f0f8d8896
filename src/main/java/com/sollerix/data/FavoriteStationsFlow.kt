/*
 * Turns each Preferences snapshot into the set stored under favoriteStationsKey, pairing upstream
 * collection with FavoriteStationsFlowCollector on each collect call.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoriteStationsFlow(
    private val upstream: Flow<Preferences>,
    private val manager: SettingsManager,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(FavoriteStationsFlowCollector(collector, manager))
    }
}
