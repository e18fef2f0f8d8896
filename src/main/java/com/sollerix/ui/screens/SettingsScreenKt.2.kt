/*
 * Renders part of the settings screen: a row of URL action buttons, a list of imported games with
 * an import button, and small helpers that read and write Compose MutableState holders. The URL
 * text lives in a MutableState<String> that is read and written only through readUrlText and
 * writeUrlText, so the composables never touch its value directly. Submitting reads the current
 * text at click time and hands it to the caller, while clearing notifies the caller and then
 * empties the text. The import button only sets a Boolean flag, and importIfUrlPresent turns a
 * non-blank URL into a folder path plus IMPORT mode.
 */
package com.sollerix.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollerix.model.SourceMode
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.retroGreen

// This excerpt holds part of the top-level functions of the SettingsScreen file:
// the URL row, the imported-folder list and the import button, with their helpers.
// Members declared in other parts of the file that this code uses:
//   private fun readUrlText(state: MutableState<String>): String
//   private fun writeUrlText(state: MutableState<String>, s: String)
//   private fun writeFolderPath(state: MutableState<String>, s: String)
//   private fun writeSourceMode(state: MutableState<SourceMode>, mode: SourceMode)
@Composable
private fun UrlActionsRow(
    state: RadioUiState,
    onClear: () -> Unit,
    urlState: MutableState<String>,
    onSubmit: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.Top) {
        val url = state.remoteUrl
        // The delete button appears only when the state already holds a remote URL, so both null
        // and "" hide it.
        if (!url.isNullOrEmpty()) {
            // onClear runs first and then the local text is emptied, so the caller and the field
            // both end up with no URL.
            IconButton(onClick = { onClear(); writeUrlText(urlState, "") }) {
                Icon(Icons.Default.Delete, contentDescription = "Clear remote URL")
            }
        }
        // The text is read when the button is clicked, not at composition, so the latest typed
        // value is sent even if it is blank.
        IconButton(onClick = { onSubmit(readUrlText(urlState)) }) {
            Icon(Icons.Default.Send, contentDescription = "Use URL")
        }
    }
}

@Composable
private fun ImportedFoldersColumn(
    state: RadioUiState,
    onFolderClick: (String) -> Unit,
    flagState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each imported game gets one row, and an empty list shows only the spacer and the button.
        state.importedGames.forEach { game ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = retroGreen)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the name the leftover width, which keeps the close button at
                // the end of the row.
                Text(game.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
                // The callback receives only the game's name, so two games with the same name pass
                // the same value.
                IconButton(onClick = { onFolderClick(game.name) }, modifier = Modifier.size(24.dp)) {
                    Text("✕", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Clicking only sets the flag to true, and nothing here resets it to false.
        Button(
            onClick = { openFlag(flagState) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray),
        ) {
            Text("Import another URL")
        }
    }
}

// State and click helpers for the settings screen.
private fun updateUrlText(urlState: MutableState<String>, text: String) {
    writeUrlText(urlState, text)
}

private fun importIfUrlPresent(
    urlState: MutableState<String>,
    pathState: MutableState<String>,
    modeState: MutableState<SourceMode>,
) {
    val raw = readUrlText(urlState)
    // Whitespace-only text counts as empty and leaves both the path and the mode unchanged.
    if (raw.isNotBlank()) {
        // The raw, untrimmed text becomes the folder path, and it is written before the mode is
        // switched to IMPORT.
        writeFolderPath(pathState, raw)
        writeSourceMode(modeState, SourceMode.IMPORT)
    }
}

private fun readFlag(s: MutableState<Boolean>): Boolean = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun importModeClick(onSelect: (SourceMode) -> Unit) { onSelect(SourceMode.IMPORT) }
private fun openFlag(s: MutableState<Boolean>) { writeFlag(s, true) }
