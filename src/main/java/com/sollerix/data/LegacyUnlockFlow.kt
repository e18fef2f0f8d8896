/*
 * Turns each Preferences snapshot into a Boolean read from legacyUnlockKey, and unlike its
 * siblings it needs no SettingsManager.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LegacyUnlockFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LegacyUnlockFlowCollector(collector))
    }
}
