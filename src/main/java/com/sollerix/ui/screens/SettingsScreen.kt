/*
 * Draws three segmented buttons for picking the local, remote or import source mode. Each button's
 * highlight comes from comparing selectedSourceMode(state) with its own mode, and a click hands
 * the shared MutableState and that mode to setSelectedSourceMode. The green dot instead follows
 * activeSourceMode from RadioUiState, so the chosen mode and the mode in use can show on different
 * buttons at once. Because the function extends SingleChoiceSegmentedButtonRowScope, it can only
 * be called from inside a single-choice segmented button row.
 */
package com.sollerix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import com.sollerix.R
import com.sollerix.model.SourceMode
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.retroBlack
import com.sollerix.ui.theme.retroGray
import com.sollerix.ui.theme.retroGreen
import com.sollerix.ui.theme.retroSilver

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
            activeContainerColor = retroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = retroBlack,
            inactiveContentColor = retroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Checks radioState rather than state, so with LOCAL active and REMOTE selected,
                // the dot stays on this button while the remote button is highlighted.
                if (radioState.activeSourceMode == SourceMode.LOCAL) {
                    Text("● ", color = retroGreen, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.local))
            }
        }
    )
    // Uses the same color set as the local button: only the selected segment turns retroGray with
    // white text, and the others stay retroBlack with retroSilver text.
    SegmentedButton(
        selected = selectedSourceMode(state) == SourceMode.REMOTE,
        onClick = { setSelectedSourceMode(state, SourceMode.REMOTE) },
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3), 
        colors = SegmentedButtonDefaults.colors(
            activeContainerColor = retroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = retroBlack,
            inactiveContentColor = retroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (radioState.activeSourceMode == SourceMode.REMOTE) {
                    Text("● ", color = retroGreen, fontWeight = FontWeight.Bold)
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
            activeContainerColor = retroGray,
            activeContentColor = Color.White,
            inactiveContainerColor = retroBlack,
            inactiveContentColor = retroSilver
        ),
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (radioState.activeSourceMode == SourceMode.IMPORT) {
                    Text("● ", color = retroGreen, fontWeight = FontWeight.Bold)
                }
                Text(stringResource(R.string.import_label))
            }
        }
    )
}
