/*
 * Packs the folder URI, remote URL, import URL and source mode into one DataSources value.
 */
package com.sollerix.ui

import com.sollerix.model.SourceMode

internal class GTARadioViewModelSourcesCombiner {
    suspend operator fun invoke(uri: String?, url: String?, importUrl: String?, mode: SourceMode) = GTARadioViewModel.DataSources(uri, url, importUrl, mode)
}
