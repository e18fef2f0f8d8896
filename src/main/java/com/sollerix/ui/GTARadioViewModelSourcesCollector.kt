/*
 * Copies each DataSources value into the UI state and decides whether radio data must be reloaded.
 */
package com.sollerix.ui

import com.sollerix.model.SourceMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelSourcesCollector(private val model: GTARadioViewModel) : FlowCollector<GTARadioViewModel.DataSources> {
    override suspend fun emit(s: GTARadioViewModel.DataSources) {
        val old = model._uiState.value
        // The old state is read before the update below, so each comparison sees the previous
        // values; only the location that belongs to the new mode counts.
        val modeChanged = old.sourceMode != s.mode ||
            (s.mode == SourceMode.LOCAL && old.rootFolderUri != s.uri) ||
            (s.mode == SourceMode.REMOTE && old.remoteUrl != s.url) ||
            (s.mode == SourceMode.IMPORT && old.importUrl != s.importUrl)
        model._uiState.update { it.copy(sourceMode = s.mode, rootFolderUri = s.uri, remoteUrl = s.url, importUrl = s.importUrl) }
        // A reload also runs, with false, when the active mode differs and no games are loaded
        // yet.
        if (modeChanged || (old.activeSourceMode != s.mode && model._uiState.value.games.isEmpty())) {
            model.loadRadioData(modeChanged)
        }
    }
}
