/*
 * Stores the new favorites set and then rebuilds the games list from it.
 */
package com.sollerix.ui

import com.sollerix.model.SourceMode
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class GTARadioViewModelFavoritesCollector(private val model: GTARadioViewModel) :
    FlowCollector<Set<String>> {
    override suspend fun emit(favorites: Set<String>) {
        model._uiState.update { it.copy(favoriteStationUris = favorites) }
        val s = model._uiState.value
        // In IMPORT mode importedGames is used as is; otherwise the entry named FAVORITE STATIONS
        // is dropped before applyGamesUpdate.
        val baseList = if (s.sourceMode == SourceMode.IMPORT) s.importedGames else s.games.filter { it.name != "FAVORITE STATIONS" }
        model.applyGamesUpdate(baseList, favorites = favorites)
    }
}
