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
package com.sollerix.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollerix.R
import com.sollerix.ads.ListeningReward
import com.sollerix.model.SourceMode
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.retroAmber
import com.sollerix.ui.theme.retroGray
import com.sollerix.ui.theme.retroGreen
import com.sollerix.ui.theme.retroSilver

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
    localLauncher: ManagedActivityResultLauncher<String, Uri?>,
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
        Text(stringResource(R.string.source_mode), color = retroSilver, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Receives the holder itself rather than its value, so it can change the selection
            // that drives the when below.
            sourceModeSegments(selectedSourceState, state)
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
                        color = if (localIsActive) retroGreen else retroSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The right-hand slot shows the active tag, or an activate button, or nothing
                    // at all. The button appears only when LOCAL is inactive and a root folder has
                    // already been chosen.
                    if (localIsActive) {
                        Text(
                            text = stringResource(R.string.active_source),
                            color = retroGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (state.rootFolderUri != null) {
                        // Activating is a separate callback from selecting the segment, so
                        // switching tabs alone never changes playback.
                        TextButton(onClick = { onActivateSource(SourceMode.LOCAL) }) {
                            rootFolderLabel()
                        }
                    }
                }
                // The border is green only for the active source and dark gray otherwise; the
                // remote and import cards use the same rule.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(2.dp, if (localIsActive) retroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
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
                        color = if (remoteIsActive) retroGreen else retroSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The activate button needs a stored remote URL. Both null and "" fail the
                    // isNotEmpty() == true test, so neither one offers activation.
                    if (remoteIsActive) {
                        Text(
                            text = stringResource(R.string.active_source),
                            color = retroGreen,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (state.remoteUrl?.isNotEmpty() == true) {
                        TextButton(onClick = { onActivateSource(SourceMode.REMOTE) }) {
                            remoteUrlLabel()
                        }
                    }
                }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(2.dp, if (remoteIsActive) retroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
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
                        color = if (importIsActive) retroGreen else retroSilver,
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
                                TextButton(onClick = { onActivateSource(SourceMode.IMPORT) }) { refreshLabel() }
                                Spacer(Modifier.width(8.dp))
                            }
                            // Reachable only when urlVisible is false, so in practice this always
                            // sets it to true and switches to the form.
                            TextButton(onClick = { urlVisible = !urlVisible }) { toggleLabel() }
                        }
                    }
                }
                if (showUrl) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, if (importIsActive) retroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                    ) {
                        // Shares urlVisibleState and hasGames so the form can read and change its
                        // own visibility. It also gets both the submit and change callbacks for
                        // the URL text.
                        importUrlCard(urlInputState, state, onImportAction, hasGames, onImportFileAction, onImportUrlSubmit, onImportUrlChange, urlVisibleState)
                    }
                } else {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, if (importIsActive) retroGreen else Color.DarkGray, RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
                    ) {
                        // The list view gets the same visibility holder, so it can open the form.
                        importedGamesCard(state, onRemoveImportedGame, urlVisibleState)
                    }
                }
            }
        }

        // Action button
        Button(
            onClick = { primaryAction(onRemoteUrlSubmit, onImportUrlSubmit, onApply, selectedSourceState, remoteInputState, urlInputState) },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (state.isLoading) retroGreen else Color.Transparent, MaterialTheme.shapes.extraSmall),
            enabled = !state.isLoading,
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.DarkGray,
                contentColor = Color.White,
                disabledContainerColor = Color.Black,
                disabledContentColor = retroGray
            )
        ) { 
            // Clicks go to primaryAction with every submit path, the selected source holder and
            // both text holders. The source-specific choice is made there. The button is disabled
            // and gets a green outline while state.isLoading is true.
            primaryButtonContent(state)
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider(thickness = 1.dp, color = retroGray)

        // One stroke object is shared by both amber outlined buttons below, so they stay
        // identical.
        val synclistBorder = BorderStroke(1.dp, retroAmber)
        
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
                    color = retroSilver,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // When fully unlocked, the remaining-minutes count is not shown at all.
                if (state.isFullUnlocked) {
                    Text(
                        text = stringResource(R.string.unlimited_access),
                        color = retroGreen,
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
                // reward.show is passed directly as the click handler, and reward.available gates
                // it. Without an ad ready, the button greys out instead of hiding.
                Button(
                    onClick = reward.show,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = reward.available,
                    shape = MaterialTheme.shapes.extraSmall,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = retroGreen,
                        contentColor = Color.Black,
                        disabledContainerColor = retroGray
                    )
                ) { rewardButtonContent(reward) }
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
                colors = ButtonDefaults.outlinedButtonColors(contentColor = retroAmber),
                border = synclistBorder
            ) { Text(stringResource(R.string.synclists_access)) }
        }

        // The unlock state picks both the callback and the label. When unlocked it offers
        // switch_to_free through onFreeAction; otherwise it calls onFullUnlockAction.
        OutlinedButton(
            onClick = if (state.isFullUnlocked) onFreeAction else onFullUnlockAction,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = retroAmber),
            border = synclistBorder
        ) { 
            // The label is resolved here from the same isFullUnlocked test as onClick, so the text
            // and the action cannot disagree.
            outlinedButtonContent(state, stringResource(if (state.isFullUnlocked) R.string.switch_to_free else R.string.synclists_access))
        }

        Spacer(Modifier.weight(1f))
        
        // The UriHandler is passed in rather than read locally, and openUpdatesPage uses it when
        // the button is clicked.
        Button(
            onClick = { openUpdatesPage(uriHandler) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraSmall,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ) { Text(stringResource(R.string.check_remote_updates)) }
    }
}
