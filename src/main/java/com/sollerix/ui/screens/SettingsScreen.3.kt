/*
 * Builds pieces of the settings screen that sit next to the audio source and premium controls.
 * These include the import field's trailing buttons, the labels for the rescan, reward and premium
 * buttons, and a lookup of per-game download progress. The composables only read RadioUiState and
 * forward user actions to callbacks from the caller. rescanSource picks which of those callbacks a
 * rescan uses, based on the current SourceMode.
 */
package com.sollerix.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollerix.R
import com.sollerix.ads.ListeningReward
import com.sollerix.model.SourceMode
import com.sollerix.ui.ImportGameInfo
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.retroGreen

/**
 * Trailing actions of the import URL field: a clear button while an import
 * URL is set, and a button that starts the import of the typed URL.
 */
@Composable
private fun SourceActionRow(
    uiState: RadioUiState,
    onClearImport: () -> Unit,
    importUrl: MutableState<String>,
    onImportFromUrl: (String) -> Unit,
) {
    Row {
        // The clear button depends on the stored uiState.importUrl, not on the local field text,
        // so text that is typed but not yet imported shows no clear button.
        if (!uiState.importUrl.isNullOrEmpty()) {
            // The callback runs first, then the local field text is emptied, so both the state and
            // the visible field lose the URL.
            IconButton(onClick = {
                onClearImport()
                importUrl.value = ""
            }) {
                Icon(Icons.Default.Clear, null)
            }
        }

        // Import from URL button
        IconButton(onClick = { onImportFromUrl(importUrl.value) }) {
            // The field text is passed on even when it is empty; checking it is up to the
            // callback.
            Icon(Icons.Default.Download, null)
        }
    }
}

// Rescans the source that belongs to the selected mode.
private fun rescanSource(
    sourceMode: SourceMode,
    remoteStreamUrl: String,
    importUrl: String,
    onRescanRemote: (String) -> Unit,
    onImportFromUrl: (String) -> Unit,
    onRescanLocal: () -> Unit,
) {
    // Every mode other than REMOTE and IMPORT falls into the local rescan, so a new enum value
    // rescans local sources unless it gets its own branch here.
    when (sourceMode) {
        SourceMode.REMOTE -> onRescanRemote(remoteStreamUrl)
        SourceMode.IMPORT -> onImportFromUrl(importUrl)
        else -> onRescanLocal()
    }
}

@Composable
private fun RescanLabel(uiState: RadioUiState) {
    // While loading, a spinner with the connecting text replaces the refresh icon and label.
    if (uiState.isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = retroGreen, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.connecting), color = retroGreen, fontWeight = FontWeight.Bold)
    } else {
        Icon(Icons.Default.Refresh, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.rescan_source))
    }
}

// Download progress of a game, 0 while nothing has been reported yet.
private fun downloadProgressFor(uiState: RadioUiState, info: ImportGameInfo): Float =
    uiState.downloadProgress[info.name] ?: 0f

@Composable
private fun RewardLabel(reward: ListeningReward) {
    // An available reward shows play icon, text and TV icon; otherwise a small black spinner
    // stands in their place.
    if (reward.available) { Icon(Icons.Default.PlayArrow, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.add_30_min), fontWeight = FontWeight.Bold); Icon(Icons.Default.Tv, null, Modifier.size(16.dp)) }
    else { CircularProgressIndicator(Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp) }
}

@Composable private fun PremiumLabel(uiState: RadioUiState) {
    // Unlocked users see the prompt to view their key; others see the restore prompt.
    Text(if (uiState.isFullUnlocked) "Premium active · View activation key" else "Restore Premium with Activation Key", fontWeight = FontWeight.Bold)
}

private fun openWebsite(uriHandler: UriHandler) {
    // Opens a fixed web address through the platform UriHandler.
    uriHandler.openUri("https://radio-app.example")
}
