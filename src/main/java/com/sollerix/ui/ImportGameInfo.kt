/*
 * Holds one game's import entry: its selection and download flags, stations, source URL and
 * optional icon.
 */
package com.sollerix.ui

import android.net.Uri
import com.sollerix.model.RadioStation

/**
 * With only a name, an entry is unselected and not downloaded, with no stations, a blank URL and
 * no icon.
 */
data class ImportGameInfo(
    val name: String,
    val isSelected: Boolean = false,
    val isDownloaded: Boolean = false,
    val stations: List<RadioStation> = emptyList(),
    val gameUrl: String = "",
    val iconUri: Uri? = null
)
