/*
 * Forwards the legacyUnlockKey flag downstream for each snapshot, using false when the key was
 * never written, so downstream never sees null.
 */
package com.sollerix.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LegacyUnlockFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[legacyUnlockKey] ?: false)
    }
}
