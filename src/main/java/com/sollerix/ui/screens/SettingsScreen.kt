/*
 * The settings screen: SettingsScreen (the one MainActivity shows: a scaffold with the title and
 * back arrow around SettingsScreenContent, holding its state, the folder picker and the reward),
 * the tabbed SettingsScreen, and the cards, rows, labels and state helpers both are built from.
 */
package com.sollerix.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.sollerix.R
import com.sollerix.ads.ListeningReward
import com.sollerix.ads.rememberListeningReward
import com.sollerix.model.SourceMode
import com.sollerix.ui.ImportGameInfo
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.components.ThickOutlineCard
import com.sollerix.ui.theme.RetroAmber
import com.sollerix.ui.theme.RetroBlack
import com.sollerix.ui.theme.RetroGray
import com.sollerix.ui.theme.RetroGreen
import com.sollerix.ui.theme.RetroSilver

/*
 * Builds the scrollable settings body from a read-only RadioUiState and sends every user action
 * out through the callbacks it is given. The segmented row writes the viewed source into
 * selectedSourceState, and that value decides which source card is composed. The separate
 * state.activeSourceMode decides which card is highlighted in green and whether an activate button
 * appears. Text inputs and the import form's visibility live in MutableState holders that are
 * passed down to the helper composables, so the helpers and this screen read and write the same
 * values. Below the cards come the primary action, the listening time status, the ad reward and
 * the unlock buttons.
 */
// Scrollable body of the settings screen: the source mode selector, the card for the
// selected source, the free listening time status and the action buttons.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SettingsScreenContent(
    state: RadioUiState,
    onRemoteUrlSubmit: (String) -> Unit,
    remoteInputState: MutableState<String>,
    onImportUrlSubmit: (String) -> Unit,
    urlInputState: MutableState<String>,
    onApply: () -> Unit,
    onSynclistsAction: () -> Unit,
    onFreeAction: () -> Unit,
    onFullUnlockAction: () -> Unit,
    uriHandler: UriHandler,
    selectedSourceState: MutableState<SourceMode>,
    onActivateSource: (SourceMode) -> Unit,
    localLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    onLocalAction: () -> Unit,
    onRemoteAction: () -> Unit,
    onRemoveImportedGame: (String) -> Unit,
    onImportAction: () -> Unit,
    onImportFileAction: () -> Unit,
    onImportUrlChange: (String) -> Unit,
    reward: ListeningReward,
    padding: PaddingValues
) {
    // Delegated read, so this composable recomposes whenever any holder of selectedSourceState
    // writes a new source.
    val selectedSource by selectedSourceState
    
    // The outer padding comes before verticalScroll, so the scaffold inset and the 16 dp margin
    // stay fixed while the content scrolls inside them. spacedBy adds 24 dp between every child,
    // including around the explicit spacer and divider further down.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Source Selector
        Text(stringResource(R.string.source_mode), color = RetroSilver, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Receives the holder itself rather than its value, so it can change the selection
            // that drives the when below.
            SourceModeButtons(selectedSourceState, state)
        }

        // Switches on the viewed source, not the active one, so a user can inspect or edit a
        // source that is not currently playing. The else branch covers IMPORT and any other
        // SourceMode value.
        when (selectedSource) {
            SourceMode.LOCAL -> {
                // True only when the viewed card is also the live source; this colours the title
                // and the card border green.
                val localIsActive = state.activeSourceMode == SourceMode.LOCAL
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title is green when the local source is active and silver otherwise.
                    Text(
                        text = stringResource(R.string.root_radio_folder),
                        color = if (localIsActive) RetroGreen else RetroSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The right-hand slot shows the active tag, or an activate button, or nothing
                    // at all. The button appears only when LOCAL is inactive and a root folder has
                    // already been chosen; a forgotten folder is stored as "", which counts as none.
                    if (localIsActive) {
                        Text(
                            text = stringResource(R.string.active_source),
                            color = RetroGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (state.rootFolderUri?.isNotEmpty() == true) {
                        // Activating is a separate callback from selecting the segment, so
                        // switching tabs alone never changes playback.
                        TextButton(onClick = { onActivateSource(SourceMode.LOCAL) }) {
                            SettingsSlots.activateLocalContent(this)
                        }
                    }
                }
                // The border is green only for the active source and dark gray otherwise; the
                // remote and import cards use the same rule.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(2.dp, if (localIsActive) RetroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                ) {
                    // The card content gets the document picker launcher along with the state and
                    // the local action callback.
                    localSourceCard(localLauncher, state, onLocalAction)
                }
            }
            SourceMode.REMOTE -> {
                // Same active check as the local branch, applied to REMOTE.
                val remoteIsActive = state.activeSourceMode == SourceMode.REMOTE
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.remote_url),
                        color = if (remoteIsActive) RetroGreen else RetroSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The activate button needs a stored remote URL. Both null and "" fail the
                    // isNotEmpty() == true test, so neither one offers activation.
                    if (remoteIsActive) {
                        Text(
                            text = stringResource(R.string.active_source),
                            color = RetroGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (state.remoteUrl?.isNotEmpty() == true) {
                        TextButton(onClick = { onActivateSource(SourceMode.REMOTE) }) {
                            SettingsSlots.activateRemoteContent(this)
                        }
                    }
                }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(2.dp, if (remoteIsActive) RetroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                ) {
                    // Gets both text holders and the selected source holder, so it can read and
                    // change input text and the viewed source.
                    remoteSourceCard(remoteInputState, urlInputState, state, onRemoteAction, onRemoteUrlSubmit, selectedSourceState)
                }
            }
            else -> {
                val importIsActive = state.activeSourceMode == SourceMode.IMPORT
                // Because remember sits inside this branch, the flag is dropped whenever another
                // source is selected. It starts again as false when IMPORT is chosen again.
                val urlVisibleState = remember { mutableStateOf(false) }
                var urlVisible by urlVisibleState
                val hasGames = state.importedGames.isNotEmpty()
                // The URL form is shown on request or while nothing has been imported yet
                val showUrl = urlVisible || !hasGames
                // Keyed on isImporting, so it runs on entering this branch and each time importing
                // starts or stops. When an import finishes and games exist, the form collapses
                // back to the list. hasGames is the value captured by the composition that
                // launched the effect.
                LaunchedEffect(state.isImporting) {
                    if (!state.isImporting && hasGames) urlVisible = false
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The heading follows the same showUrl test that picks the card below, so the
                    // title always matches the card.
                    Text(
                        text = stringResource(if (showUrl) R.string.import_from_url else R.string.imported_games),
                        color = if (importIsActive) RetroGreen else RetroSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The refresh and toggle controls exist only in list view. In form view, any
                    // way back to the list is left to the card's own content.
                    if (!showUrl) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Offered only while IMPORT is not the live source. It reuses
                            // onActivateSource, the same call the other branches use.
                            if (!importIsActive) {
                                TextButton(onClick = { onActivateSource(SourceMode.IMPORT) }) { SettingsSlots.activateImportContent(this) }
                                Spacer(Modifier.width(8.dp))
                            }
                            // Reachable only when urlVisible is false, so in practice this always
                            // sets it to true and switches to the form.
                            TextButton(onClick = { urlVisible = !urlVisible }) { SettingsSlots.manageContent(this) }
                        }
                    }
                }
                if (showUrl) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, if (importIsActive) RetroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                    ) {
                        // Shares urlVisibleState and hasGames so the form can read and change its
                        // own visibility. It also gets both the submit and change callbacks for
                        // the URL text.
                        ImportCardContent(urlInputState, state, onImportAction, hasGames, onImportFileAction, onImportUrlSubmit, { onImportUrlChange(it.name) }, urlVisibleState)
                    }
                } else {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, if (importIsActive) RetroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                    ) {
                        // The list view gets the same visibility holder, so it can open the form.
                        ImportedFoldersColumn(state, onRemoveImportedGame, urlVisibleState)
                    }
                }
            }
        }

        // Action button
        Button(
            onClick = { rescanSource(selectedSourceMode(selectedSourceState), readUrlText(remoteInputState), readUrlText(urlInputState), onRemoteUrlSubmit, onImportUrlSubmit, onApply) },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (state.isLoading) RetroGreen else Color.Transparent, MaterialTheme.shapes.extraSmall),
            enabled = !state.isLoading,
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.DarkGray,
                contentColor = Color.White,
                disabledContainerColor = Color.Black,
                disabledContentColor = RetroGray
            )
        ) { 
            // Clicks go to rescanSource with every submit path, the selected source holder and
            // both text holders. The source-specific choice is made there. The button is disabled
            // and gets a green outline while state.isLoading is true.
            RescanLabel(state)
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider(thickness = 1.dp, color = RetroGray)

        // One stroke object is shared by both amber outlined buttons below, so they stay
        // identical.
        val synclistBorder = BorderStroke(1.dp, RetroAmber)
        
        // Free listening time and ad reward
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.free_listening_time),
                    color = RetroSilver,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // When fully unlocked, the remaining-minutes count is not shown at all.
                if (state.isFullUnlocked) {
                    Text(
                        text = stringResource(R.string.unlimited_access),
                        color = RetroGreen,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    // Turns red at 5 minutes or fewer. For example, remainingMinutes 6 is white
                    // and 5 is red.
                    Text(
                        text = stringResource(R.string.minutes_remaining, state.remainingMinutes),
                        color = if (state.remainingMinutes > 5) Color.White else Color.Red,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Ad reward button (Free Mode)
            if (!state.isFullUnlocked) {
                // reward.onClick is passed directly as the click handler, and reward.available gates
                // it. Without an ad ready, the button greys out instead of hiding.
                Button(
                    onClick = reward.onClick,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = reward.available,
                    shape = MaterialTheme.shapes.extraSmall,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RetroGreen,
                        contentColor = Color.Black,
                        disabledContainerColor = RetroGray
                    )
                ) { RewardLabel(reward) }
            }
        }

        // Synclists button, shown only in free mode
        if (!state.isFullUnlocked) {
            // In free mode this button and the one below show the same synclists_access label.
            // This one calls onSynclistsAction and the other calls onFullUnlockAction.
            OutlinedButton(
                onClick = onSynclistsAction,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.extraSmall,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RetroAmber),
                border = synclistBorder
            ) { Text(stringResource(R.string.synclists_access)) }
        }

        // The unlock state picks both the callback and the label. When unlocked it offers
        // switch_to_free through onFreeAction; otherwise it calls onFullUnlockAction.
        OutlinedButton(
            onClick = if (state.isFullUnlocked) onFreeAction else onFullUnlockAction,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RetroAmber),
            border = synclistBorder
        ) { 
            // The label is resolved here from the same isFullUnlocked test as onClick, so the text
            // and the action cannot disagree.
            outlinedButtonContent(state, stringResource(if (state.isFullUnlocked) R.string.switch_to_free else R.string.synclists_access))
        }

        Spacer(Modifier.weight(1f))
        
        // The UriHandler is passed in rather than read locally, and openWebsite uses it when
        // the button is clicked.
        Button(
            onClick = { openWebsite(uriHandler) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ) { Text(stringResource(R.string.check_remote_updates)) }
    }
}

/**
 * The settings screen MainActivity shows: the title and back arrow around SettingsScreenContent.
 * The viewed source starts at the stored mode and the two fields at the stored URLs; from then on
 * they hold what the user picks and types. Every callback reaches a control: the premium ones
 * reach the buttons at the bottom, and delete-all sits in the top bar while games are imported.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SettingsScreen(
    uiState: RadioUiState,
    onBack: () -> Unit,
    onSetRootFolder: (Uri) -> Unit,
    onRescanFolder: () -> Unit,
    onSetSourceMode: (SourceMode) -> Unit,
    onSetRemoteUrl: (String) -> Unit,
    onClearRootFolder: () -> Unit,
    onClearRemoteUrl: () -> Unit,
    onScanImportUrl: (String) -> Unit,
    onToggleImportSelection: (String) -> Unit,
    onStartImport: () -> Unit,
    onDeleteImported: () -> Unit,
    onDeleteGame: (String) -> Unit,
    onWatchAd: () -> Unit,
    onRestorePurchase: () -> Unit,
    onRedeemKey: () -> Unit,
    onOpenPremium: () -> Unit,
) {
    val selectedSourceState = remember { mutableStateOf(uiState.sourceMode) }
    val remoteInputState = remember { mutableStateOf(uiState.remoteUrl ?: "") }
    val urlInputState = remember { mutableStateOf(uiState.importUrl ?: "") }
    // The document tree the user picks becomes the root folder; a cancelled pick is dropped.
    val localLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(onSetRootFolder)
    }
    val reward = rememberListeningReward(pro = uiState.isFullUnlocked, onReward = onWatchAd)
    Scaffold(
        containerColor = Color.Black,
        topBar = {
            TopAppBar(
                title = SettingsSlots.settingsTitle,
                navigationIcon = { IconButton(onClick = onBack, content = SettingsSlots.backIcon) },
                actions = {
                    if (uiState.importedGames.isNotEmpty()) {
                        IconButton(onClick = onDeleteImported, content = SettingsSlots.deleteAllIcon)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        SettingsScreenContent(
            state = uiState,
            onRemoteUrlSubmit = onSetRemoteUrl,
            remoteInputState = remoteInputState,
            onImportUrlSubmit = onScanImportUrl,
            urlInputState = urlInputState,
            onApply = onRescanFolder,
            onSynclistsAction = onOpenPremium,
            onFreeAction = onRedeemKey,
            onFullUnlockAction = onRestorePurchase,
            uriHandler = LocalUriHandler.current,
            selectedSourceState = selectedSourceState,
            onActivateSource = onSetSourceMode,
            localLauncher = localLauncher,
            onLocalAction = onClearRootFolder,
            onRemoteAction = onClearRemoteUrl,
            onRemoveImportedGame = onDeleteGame,
            onImportAction = onStartImport,
            onImportFileAction = { localLauncher.launch(null) },
            onImportUrlChange = onToggleImportSelection,
            reward = reward,
            padding = padding
        )
    }
}

/*
 * Renders part of the settings screen: a row of URL action buttons, a list of imported games with
 * an import button, and small helpers that read and write Compose MutableState holders. The URL
 * text lives in a MutableState<String> that is read and written only through readUrlText and
 * writeUrlText, so the composables never touch its value directly. Submitting reads the current
 * text at click time and hands it to the caller, while clearing notifies the caller and then
 * empties the text. The import button only sets a Boolean flag, and importIfUrlPresent turns a
 * non-blank URL into a folder path plus IMPORT mode.
 */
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
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = RetroGreen)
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

// Local card: the chosen folder with its clear button, and the button that opens the folder picker.
@Composable
private fun localSourceCard(
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    state: RadioUiState,
    onClear: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = state.rootFolderUri?.ifEmpty { null }?.substringAfterLast("%3A") ?: stringResource(R.string.no_folder_selected),
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            if (!state.rootFolderUri.isNullOrEmpty()) {
                IconButton(onClick = onClear, content = SettingsSlots.deleteFolderIcon)
            }
        }
        Spacer(Modifier.height(12.dp))
        // launch(null) opens the picker with no starting location.
        Button(
            onClick = { launcher.launch(null) },
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
        ) { SettingsSlots.chooseFolderContent(this) }
    }
}

// Remote card: the URL field with UrlActionsRow as its trailing row, and the import tip, which
// hands the typed URL to the import card and shows that card.
@Composable
private fun remoteSourceCard(
    remoteInput: MutableState<String>,
    importInput: MutableState<String>,
    state: RadioUiState,
    onClear: () -> Unit,
    onSubmit: (String) -> Unit,
    selectedSource: MutableState<SourceMode>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        OutlinedTextField(
            value = readUrlText(remoteInput),
            onValueChange = { updateUrlText(remoteInput, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = SettingsSlots.remoteUrlPlaceholder,
            trailingIcon = { UrlActionsRow(state, onClear, remoteInput, onSubmit) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = RetroGreen, unfocusedBorderColor = RetroGray)
        )
        Text(
            text = stringResource(R.string.import_tip),
            color = RetroGreen,
            fontSize = 11.sp,
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { importIfUrlPresent(remoteInput, importInput, selectedSource) },
        )
    }
}

private fun selectedSourceMode(state: MutableState<SourceMode>): SourceMode = state.value
private fun setSelectedSourceMode(state: MutableState<SourceMode>, mode: SourceMode) { state.value = mode }
private fun readUrlText(state: MutableState<String>): String = state.value
private fun writeUrlText(state: MutableState<String>, s: String) { state.value = s }
private fun writeFolderPath(state: MutableState<String>, s: String) { state.value = s }
private fun writeSourceMode(state: MutableState<SourceMode>, mode: SourceMode) { state.value = mode }

/*
 * Renders the import part of a settings card, where the user picks or types a folder, scans it for
 * games, ticks the games to download and starts the download. The composable keeps no state of its
 * own. It reads everything from RadioUiState and the two MutableState holders the caller passes
 * in, and it hands every user action back through callbacks, so the caller owns scanning,
 * selection and downloading. The isScanningImport and isImporting flags decide which sections
 * appear. While importing, the selectable list gives way to per-game progress bars, and the
 * manager hint is hidden.
 */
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

/*
 * Draws three segmented buttons for picking the local, remote or import source mode. Each button's
 * highlight comes from comparing selectedSourceMode(state) with its own mode, and a click hands
 * the shared MutableState and that mode to setSelectedSourceMode. The green dot instead follows
 * activeSourceMode from RadioUiState, so the chosen mode and the mode in use can show on different
 * buttons at once. Because the function extends SingleChoiceSegmentedButtonRowScope, it can only
 * be called from inside a single-choice segmented button row.
 */
// Source-mode segmented buttons; a green dot marks the mode that is currently active.
@Composable
private fun SingleChoiceSegmentedButtonRowScope.SourceModeButtons(state: MutableState<SourceMode>, radioState: RadioUiState) {
    // Each button passes its own index and the shared count of 3 to itemShape, so the first
    // segment gets the rounded left end and the last the rounded right end; adding or removing a
    // button means updating every index and count.
    SegmentedButton(
        selected = selectedSourceMode(state) == SourceMode.LOCAL,
        onClick = { setSelectedSourceMode(state, SourceMode.LOCAL) },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3), 
        colors = SegmentedButtonDefaults.colors(
            activeContainerColor = RetroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = RetroBlack,
            inactiveContentColor = RetroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Checks radioState rather than state, so with LOCAL active and REMOTE selected,
                // the dot stays on this button while the remote button is highlighted.
                if (radioState.activeSourceMode == SourceMode.LOCAL) {
                    Text("● ", color = RetroGreen, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.local))
            }
        }
    )
    // Uses the same color set as the local button: only the selected segment turns RetroGray with
    // white text, and the others stay RetroBlack with RetroSilver text.
    SegmentedButton(
        selected = selectedSourceMode(state) == SourceMode.REMOTE,
        onClick = { setSelectedSourceMode(state, SourceMode.REMOTE) },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3), 
        colors = SegmentedButtonDefaults.colors(
            activeContainerColor = RetroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = RetroBlack,
            inactiveContentColor = RetroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (radioState.activeSourceMode == SourceMode.REMOTE) {
                    Text("● ", color = RetroGreen, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.remote))
            }
        }
    )
    // Its selected check, click handler and dot condition all name SourceMode.IMPORT, so all three
    // must change together.
    SegmentedButton(
        selected = selectedSourceMode(state) == SourceMode.IMPORT,
        onClick = { setSelectedSourceMode(state, SourceMode.IMPORT) },
        shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3), 
        colors = SegmentedButtonDefaults.colors(
            activeContainerColor = RetroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = RetroBlack,
            inactiveContentColor = RetroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (radioState.activeSourceMode == SourceMode.IMPORT) {
                    Text("● ", color = RetroGreen, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.import_label))
            }
        }
    )
}

/*
 * Builds the settings screen as one scrolling black column with a logo header, a two-tab row, and
 * the body of whichever tab is picked. It keeps no settings of its own: every choice (source mode,
 * folder, remote URL, clear, test) goes up through the callback parameters, and the screen redraws
 * from the RadioUiState passed back in. The only local state is the tab index, the remote URL text
 * being typed, and two import-tip fields. The first tab offers two cards, local folder and remote
 * URL, each highlighted from state.sourceMode. The second tab is fixed help text. SourceCard adds
 * spacing around the shared outlined card used by both options.
 */
/**
 * Stateless toward the app: it reads state and reports user actions through the callbacks, so the
 * parent must update RadioUiState for any change to show here. onImportLinkClicked defaults to
 * null and is not called in this body.
 */
@Composable
fun SettingsScreen(
    state: RadioUiState,
    modifier: Modifier = Modifier,
    onFolderSelected: (Uri) -> Unit,
    onSourceModeChanged: (SourceMode) -> Unit,
    onRemoteUrlSaved: (String) -> Unit,
    onImportLinkClicked: (() -> Unit)? = null,
    onClearRemote: () -> Unit,
    onTestLocal: () -> Unit,
) {
    // Text typed into the remote URL field and helper state for the import tip.
    var remoteUrlInput by remember { mutableStateOf("") }
    var importPreviewHtml by remember { mutableStateOf<String?>(null) }
    var importError by remember { mutableStateOf<String?>(null) }

    // Directory picker launcher reused across all tabs.
    val directoryPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(onFolderSelected)
    }

    // The order of these titles must match the indices handled by the when block below: index 0 is
    // Source Setup and index 1 is Help & Tips.
    val tabTitles = listOf("Source Setup", "Help & Tips")
    // Plain remember keeps the tab across recompositions but not across activity recreation, so a
    // rotation returns the screen to tab 0.
    var selectedTab by remember { mutableIntStateOf(0) }

    // The whole screen scrolls as one column, so the long help cards need no scroll of their own.
    // Padding comes after background, so the black fill reaches the edges while the content is
    // inset by 14dp. navigationBarsPadding keeps the bottom content above the system navigation
    // bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null, so accessibility services treat the logo as decorative
            // and skip it.
            Image(
                painter = painterResource(id = R.drawable.gtlogo),
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) lets the title take all the width left after the logo and spacer.
            Text(
                text = "Settings",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.SansSerif,
                modifier = Modifier.weight(1f),
            )
        }

        // Tab row
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = RetroGreen,
            divider = {},
            indicator = { tabPositions ->
                if (selectedTab < tabPositions.size) {
                    // The guard above skips drawing the indicator whenever selectedTab is not a
                    // valid index into tabPositions, which prevents an out-of-bounds lookup if the
                    // positions list is shorter than expected.
                    TabRowDefaults.SecondaryIndicator(
                        Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                        color = RetroGreen,
                        height = 3.dp,
                    )
                }
            },
        ) {
            // Each tab only writes its own index into selectedTab. Tapping the tab that is already
            // selected sets the same value and changes nothing.
            tabTitles.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
                    selectedContentColor = RetroGreen,
                    unselectedContentColor = Color.Gray,
                )
            }
        }

        // Only 0 and 1 are handled. Any other value would leave the screen empty below the tab
        // row.
        when (selectedTab) {
            // ---------------- Tab 0: Source Setup ----------------
            0 -> {
                Text(
                    text = "Choose a source",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Option 0: Local
                Text(
                    text = "Local Folder",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = "Read stations.json and stations images from a local folder on this device.",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Selection comes only from state.sourceMode. Tapping the card calls
                // onSourceModeChanged, and the highlight moves only after the parent sends back
                // new state.
                val localSelected = state.sourceMode == SourceMode.LOCAL
                SourceCard(
                    selected = localSelected,
                    onClick = { onSourceModeChanged(SourceMode.LOCAL) },
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows only the text after the last "%3A" in the stored URI. For
                            // example, a tree URI ending in "primary%3AGTAudio" displays as
                            // "SolleRix". If "%3A" does not appear, substringAfterLast returns the
                            // whole URI. A null URI falls back to the no_folder_selected string.
                            Text(
                                text = state.rootFolderUri?.substringAfterLast("%3A") ?: stringResource(R.string.no_folder_selected),
                                color = Color.White,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The test/refresh button appears only once a folder URI is stored, so
                            // onTestLocal is never offered without a folder.
                            if (state.rootFolderUri != null) {
                                IconButton(onTestLocal) {
                                    Icon(Icons.Filled.Refresh, contentDescription = "Test / refresh local folder", tint = RetroGreen)
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        // launch(null) opens the system folder picker with no starting location.
                        // The chosen tree URI comes back through the directoryPicker callback,
                        // which forwards it to onFolderSelected. A cancelled pick returns null and
                        // is dropped.
                        Button(
                            onClick = { directoryPicker.launch(null) },
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                            shape = MaterialTheme.shapes.extraSmall,
                        ) {
                            Text("Select", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Option 1: Remote
                Text(
                    text = "Remote URL",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = "Read stations from a web URL (stations.json). Full playlist is fetched on background thread.",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // Same pattern as the local card: the highlight follows state, and tapping the
                // card asks the parent to switch to REMOTE.
                val remoteSelected = state.sourceMode == SourceMode.REMOTE
                SourceCard(
                    selected = remoteSelected,
                    onClick = { onSourceModeChanged(SourceMode.REMOTE) },
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The field edits only remoteUrlInput, which starts empty and is not
                        // filled from state.remoteUrl. Nothing leaves the screen until the check
                        // icon is pressed.
                        OutlinedTextField(
                            value = remoteUrlInput,
                            onValueChange = { remoteUrlInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("stations.json URL", color = Color.Gray, fontSize = 12.sp) },
                            trailingIcon = {
                                Row {
                                    // Whether the clear icon shows depends on the saved
                                    // state.remoteUrl, not on the field text. Typing alone never
                                    // makes it appear.
                                    if (state.remoteUrl != null) {
                                        IconButton(onClick = onClearRemote) {
                                            Icon(Icons.Filled.Clear, contentDescription = "Clear remote URL", tint = Color.Gray)
                                        }
                                    }
                                    // Passes the field text exactly as typed, with no trimming,
                                    // and an empty string is passed too. Any checking of the URL
                                    // is left to onRemoteUrlSaved.
                                    IconButton(onClick = { onRemoteUrlSaved(remoteUrlInput) }) {
                                        Icon(Icons.Filled.Check, contentDescription = "Save remote URL", tint = RetroGreen)
                                    }
                                }
                            },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = RetroGreen,
                                unfocusedBorderColor = RetroGray,
                            ),
                        )

                        // The tip text is a string resource, so it can be translated. It doubles
                        // as a clickable link.
                        val importTip = stringResource(R.string.import_tip)
                        Text(
                            text = importTip,
                            color = RetroGreen,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clickable {
                                    // Tapping the tip copies the current field text into
                                    // importPreviewHtml and clears importError in the same click,
                                    // so a new attempt never keeps an old error.
                                    importPreviewHtml = remoteUrlInput
                                    importError = null
                                },
                        )

                        if (state.sourceMode == SourceMode.REMOTE && state.games.isEmpty() && !state.isLoading && state.remoteUrl?.isNotEmpty() == true) {
                            Text(
                                text = stringResource(R.string.no_data_found),
                                color = Color.Red,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                }
            }

            // ---------------- Tab 1: Help & Tips ----------------
            1 -> {
                // Everything on this tab is fixed text. It reads no state and calls no callbacks.
                Text(
                    text = "How to use SolleRix",
                    color = RetroGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                )

                // Step numbers are passed as strings and shown as given, so the order on screen is
                // just the order of these calls.
                GuideCard(
                    number = "1",
                    title = "Select a source",
                    body = "Choose Local Folder (on-device files), Remote URL (web URL), or Import Link (paste a link and let the app figure out the rest).",
                )
                GuideCard(
                    number = "2",
                    title = "Set up local folder",
                    body = "Create a folder with your GTA station files (stations.json + images), then select it.",
                )
                // This raw string is not passed through trimIndent, so every line is kept exactly
                // as written. That is why the sample JSON starts at the left margin: any source
                // indentation would show up in the card.
                GuideCard(
                    number = "3",
                    title = "stations.json format",
                    body = """SolleRix reads stations.json with this structure:

{
  "games": [
    {
      "id": "gta5",
      "name": "Grand Theft Auto V",
      "tracks": [
        { "id": "san_andreas", "name": "San Andreas" }
      ],
      "stations": [
        {
          "id": "channel_x",
          "name": "Channel X",
          "imageUrl": "station_1.png",
          "image": "station_1.png",
          "sourceUrl": "?sources=http%3A%2F%2Fstream.com%2Fplaydata%2Ftrack1.xml",
          "trackId": "san_andreas"
        }
      ]
    }
  ]
}

- imageUrl: relative path to station image within your folder. Supports JpegImage (GlossyJPEG), Image (PNG), implementation: (local files) URI resolution.
- sourceUrl: the "?sources=" part is part of the URL from your web - SolleRix extracts the real playlist XML from the 'sources' parameter. Paste the full URL from stations.radio.garden.
- only use video-free / audio only streams.
""",
                )
                // Same raw-string rule: the folder tree and bullet lines display exactly as laid
                // out here, including the box-drawing characters.
                GuideCard(
                    number = "4",
                    title = "Folder structure & image naming",
                    body = """Your SolleRix folder should look like this:

SolleRix/
├── stations.json
├── 1.png
├── 2.png
└── 3.png

Important rules:
• stations.json must be at the root of the SolleRix folder.
• imageUrl / image values are relative file names to match actual file names.
• accepting .png and .jpg file formats.
""",
                )
                // The last line ends the raw string with no trailing newline, unlike cards 3 and
                // 4, so this card has no blank line at the end.
                GuideCard(
                    number = "5",
                    title = "Free audio streams",
                    body = """Use public, royalty-free "station.garden" style streams:

• Find radio stations on stations.radio.garden.
• Open page source code to find for the playdata URL.
• Paste the full webpage URL (including ?sources=...) — SolleRix extracts the playlist URL automactically.
• Only use audio-only streams (some streams contain video).""",
                )
                // Describes remote loading behavior in text only. Nothing on this screen enforces
                // the timeout or retry it mentions.
                GuideCard(
                    number = "6",
                    title = "Remote URL & full playlist retrieval",
                    body = """When using Remote Folder (GitHub raw URL):
• Paste a raw raw URL pointing to a stations.json file with the same json format as displayed on top and remember to include the main game in the json.
• The app fetches it up to 10 seconds and will load the entire file into memory.
• If the first fetch fails, try again once.
• If the expected Error message occurs, consider using local folder option.

For per-game remote setups:
• Keep a manifest JSON: { "games": [ { "id": "gta5", "configUrl": "https://raw.githubusercontent.com/you/RepoName/stations/gta5.json" } ] }
• The app fetches each game's config separately in the background.""",
                )

                // Adds room at the end of the scroll. Because the column uses spacedBy, it also
                // gets the 14dp gap before it.
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Forwards selection, click handling and content to ThickOutlineCard unchanged, adding only 6dp of
 * vertical padding so the two source cards are spaced the same way.
 */
@Composable
private fun SourceCard(
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ThickOutlineCard(
        modifier = Modifier.padding(vertical = 6.dp),
        selected = selected,
        onClick = onClick,
        content = content,
    )
}

// One numbered step of the help tab.
@Composable
private fun GuideCard(number: String, title: String, body: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("$number. $title", color = RetroGreen, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text(body, color = Color.White, fontSize = 11.sp)
        }
    }
}

/*
 * Builds pieces of the settings screen that sit next to the audio source and premium controls.
 * These include the import field's trailing buttons, the labels for the rescan, reward and premium
 * buttons, and a lookup of per-game download progress. The composables only read RadioUiState and
 * forward user actions to callbacks from the caller. rescanSource picks which of those callbacks a
 * rescan uses, based on the current SourceMode.
 */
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
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = RetroGreen, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(R.string.connecting), color = RetroGreen, fontWeight = FontWeight.Bold)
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

// Content of the unlock button: the caller's label over the premium prompt the button leads to.
@Composable
private fun outlinedButtonContent(state: RadioUiState, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label)
        PremiumLabel(state)
    }
}

private fun openWebsite(uriHandler: UriHandler) {
    // Opens a fixed web address through the platform UriHandler.
    uriHandler.openUri("https://radio-app.example")
}

/*
 * Holds ready-made composable lambdas (titles, icons and button labels) that are created once and
 * then passed as content slots wherever they are needed. Each lambda looks up its text with
 * stringResource when it runs, so labels always follow the current locale and configuration. The
 * values with a RowScope receiver can only be invoked where a RowScope is supplied, such as a
 * Material3 Button content slot. The plain () -> Unit values fit slots like a title, a navigation
 * icon or a placeholder. The object keeps no state, so declaration order does not matter.
 */
/**
 * Shared [@Composable] lambdas for the Settings screen: titles, icons and button contents.
 */
internal object SettingsSlots {
    /**
     * The icon has a null contentDescription because the Text beside it already names the action,
     * so accessibility services skip the icon. The 8.dp Spacer sets the gap between icon and
     * label.
     */
    val unlockPermanentlyContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Star, modifier = Modifier.size(18.dp), contentDescription = null)
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = stringResource(R.string.unlock_permanently), fontWeight = FontWeight.Bold)
    }
    val settingsTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings), fontWeight = FontWeight.ExtraBold)
    }
    /**
     * AutoMirrored icons flip in right-to-left layouts, so the back arrow points the right way in
     * every layout direction.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
    /**
     * Follows the same icon, Spacer and Text pattern as unlockPermanentlyContent, but with a larger
     * 20.dp icon and a 12.dp gap to match its 16.sp label.
     */
    val onlineGuideContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Info, modifier = Modifier.size(20.dp), contentDescription = null)
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.view_online_guide),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
    /**
     * This icon stands alone, so it carries its own contentDescription for accessibility services;
     * its DarkGray tint sets it apart from the Gray delete icons further down.
     */
    val deleteFolderIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            modifier = Modifier.size(18.dp),
            contentDescription = stringResource(R.string.delete),
            tint = Color.DarkGray
        )
    }
    val manageContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.manage), fontSize = 10.sp, color = RetroGreen)
    }
    /**
     * Shows the same placeholder text and color as urlPlaceholder; the two are separate values,
     * so editing one leaves the other unchanged.
     */
    val remoteUrlPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.remote_url_placeholder), color = Color.Gray)
    }
    val deleteAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.delete_all),
            tint = Color.Gray
        )
    }
    /**
     * Uses the Send icon with a scan description, while connectIcon uses the same icon with a
     * connect description; White tint assumes a darker container behind it.
     */
    val scanIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.Send,
            contentDescription = stringResource(R.string.scan),
            tint = Color.White
        )
    }
    val cancelContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel), color = Color.Gray)
    }
    val downloadSelectedContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.download_selected))
    }
    /**
     * activateRemoteContent and activateImportContent render exactly the same small bold RetroGreen
     * label, so a style change has to be made in all three.
     */
    val activateLocalContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    val activateRemoteContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    val urlPlaceholder: @Composable () -> Unit = {
        Text(text = stringResource(R.string.remote_url_placeholder), color = Color.Gray)
    }
    val activateImportContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate),
            fontSize = 10.sp,
            color = RetroGreen,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The folder icon is decorative (null description), so the choose_folder text is what
     * accessibility services announce for this row.
     */
    val chooseFolderContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Folder, contentDescription = null)
        Spacer(modifier = Modifier.width(width = 8.dp))
        Text(text = stringResource(R.string.choose_folder))
    }
    val importMoreContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.import_more))
    }
    /**
     * Same icon, description and tint as clearUrlIcon; the two are kept as independent
     * values.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.clear),
            tint = Color.Gray
        )
    }
    val connectIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Default.Send,
            contentDescription = stringResource(R.string.connect),
            tint = Color.White
        )
    }
    val clearUrlIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = stringResource(R.string.clear),
            tint = Color.Gray
        )
    }
}
