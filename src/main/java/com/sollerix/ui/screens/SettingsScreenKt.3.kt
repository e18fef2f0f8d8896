/*
 * Renders the import part of a settings card, where the user picks or types a folder, scans it for
 * games, ticks the games to download and starts the download. The composable keeps no state of its
 * own. It reads everything from RadioUiState and the two MutableState holders the caller passes
 * in, and it hands every user action back through callbacks, so the caller owns scanning,
 * selection and downloading. The isScanningImport and isImporting flags decide which sections
 * appear. While importing, the selectable list gives way to per-game progress bars, and the
 * manager hint is hidden.
 */
package com.sollerix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.sollerix.R
import com.sollerix.ui.ImportGameInfo
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.RetroGray
import com.sollerix.ui.theme.RetroGreen
import com.sollerix.ui.theme.RetroSilver

// Content of the settings card: the path field, the import progress box, the list of scanned
// games with their checkboxes and download status, the import button and the manager hint.
@Composable
fun ColumnScope.ImportCardContent(
    pathInput: MutableState<String>,
    state: RadioUiState,
    onConfirmImport: () -> Unit,
    showManagerButton: Boolean,
    onPickFolder: () -> Unit,
    onScanImports: (String) -> Unit,
    onGameToggle: (ImportGameInfo) -> Unit,
    showManagerSheet: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {

        // Path Selector and Scanner
        OutlinedTextField(
            value = pathInput.value,
            onValueChange = { pathInput.value = it },
            modifier = Modifier
                .fillMaxWidth(),
                      placeholder = { Text(stringResource(R.string.no_folder_selected), color = RetroSilver, fontSize = 12.sp) },
            trailingIcon = {
                if (pathInput.value.isNotEmpty()) {
                    // With text in the field, the trailing button scans exactly that string. Both
                    // trailing buttons are disabled while a scan or import runs, so a second scan
                    // or folder pick cannot start partway through one.
                    IconButton(onClick = { onScanImports(pathInput.value) }, enabled = !state.isScanningImport && !state.isImporting) { Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.scan_folder), tint = RetroGreen) }
                } else {
                    // An empty field shows the folder picker instead of the scan button. Its
                    // content description reuses the no-folder string.
                    IconButton(onClick = onPickFolder, enabled = !state.isScanningImport && !state.isImporting) { Icon(Icons.Default.FolderOpen, contentDescription = stringResource(R.string.no_folder_selected), tint = RetroGreen) }
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = RetroGreen, unfocusedBorderColor = RetroGray)
        )

        // Scanner Progress & Game List
        if (state.isScanningImport || state.isImporting) {
            // The spinner shows in both busy states. During a scan it is the only feedback, and
            // during an import it sits above the per-game progress rows.
            Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = RetroGreen)
            }
        }

        // The selectable list needs scan results and no running import. A rescan over existing
        // results therefore shows the spinner above the old list, and that list stays until the
        // results change.
        if (state.importScanResults.isNotEmpty() && !state.isImporting) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(stringResource(R.string.select_games_to_download), color = RetroSilver, fontSize = 10.sp, fontWeight = FontWeight.Bold)

            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)) {
                state.importScanResults.forEach { info ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Checkboxes of games already downloaded are disabled. The box shows
                        // info.isSelected and the callback gets the whole info object, so a tick
                        // only appears once the caller puts a changed item into state.
                        Checkbox(checked = info.isSelected, onCheckedChange = { onGameToggle(info) }, enabled = !info.isDownloaded, colors = CheckboxDefaults.colors(checkedColor = RetroGreen, uncheckedColor = RetroGray))
                        // A null iconUri drops both the image and its 12dp gap, so the name then
                        // starts right after the checkbox.
                        if (info.iconUri != null) {
                            AsyncImage(model = info.iconUri, contentDescription = null, modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(RetroGray), contentScale = ContentScale.Crop)
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        Column {
                            Text(info.name, color = if (info.isDownloaded) RetroGreen else Color.White, fontSize = 14.sp)
                        }
                        // The weighted spacer takes up the free width and pushes the status mark
                        // to the row's right edge.
                        Spacer(modifier = Modifier.weight(1f))
                        // Status picks one case: a check mark if the game is downloaded, otherwise
                        // a small progress ring if downloadProgress has an entry under its name,
                        // otherwise nothing. Progress is keyed by name, so two games with the same
                        // name would show the same value.
                        if (info.isDownloaded) Icon(Icons.Default.CheckCircle, contentDescription = stringResource(R.string.downloaded), tint = RetroGreen, modifier = Modifier.size(16.dp))
                        else if (state.downloadProgress.containsKey(info.name)) CircularProgressIndicator(progress = {state.downloadProgress[info.name] ?: 0f}, modifier = Modifier.size(16.dp), color = RetroGreen, strokeWidth = 2.dp)
                    }
                }
            }
            // The download button is enabled only when at least one game is selected and not yet
            // downloaded. For example, if the only selected games are already downloaded, nothing
            // new would be fetched and the button stays disabled.
            val hasNewSelection = state.importScanResults.any { it.isSelected && !it.isDownloaded }
            Button(onClick = onConfirmImport, modifier = Modifier.fillMaxWidth(), enabled = hasNewSelection, shape = MaterialTheme.shapes.extraSmall, colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) { Text(stringResource(R.string.download_selected), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        } else if (state.isImporting) {
            // This branch runs only while an import is in progress. It shows one row for every
            // downloadProgress entry, in the map's iteration order, whatever the scan list holds.
            Spacer(modifier = Modifier.height(16.dp))
            state.downloadProgress.forEach { (name, progress) ->
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(name, color = Color.White, fontSize = 12.sp)
                        // Progress is treated as a fraction and truncated to a whole percentage.
                        // For example, 0.456 × 100 = 45.6, which displays as 45%.
                        Text("${(progress * 100).toInt()}%", color = RetroGreen, fontSize = 12.sp)
                    }
                    LinearProgressIndicator(progress = {progress}, modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .padding(top = 4.dp), color = RetroGreen, trackColor = RetroGray)
                }
            }
        }

        // The hint appears only when the caller asks for it and no import is running. Tapping it
        // just sets showManagerSheet to true, and showing and closing the sheet is left to whoever
        // reads that state.
        if (showManagerButton && !state.isImporting) {
            TextButton(onClick = { showManagerSheet.value = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(stringResource(R.string.manager_needed), color = RetroGray, fontSize = 10.sp, textDecoration = TextDecoration.Underline) }
        }
    }
}
