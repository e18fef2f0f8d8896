/*
 * Builds the settings screen as one scrolling black column with a logo header, a two-tab row, and
 * the body of whichever tab is picked. It keeps no settings of its own: every choice (source mode,
 * folder, remote URL, clear, test) goes up through the callback parameters, and the screen redraws
 * from the RadioUiState passed back in. The only local state is the tab index, the remote URL text
 * being typed, and two import-tip fields. The first tab offers two cards, local folder and remote
 * URL, each highlighted from state.sourceMode. The second tab is fixed help text. SourceCard adds
 * spacing around the shared outlined card used by both options.
 */
package com.sollerix.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollerix.R
import com.sollerix.model.SourceMode
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.RetroGray
import com.sollerix.ui.theme.RetroGreen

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
    // Called by its fully qualified name instead of through an import.
    com.sollerix.ui.components.ThickOutlineCard(
        modifier = Modifier.padding(vertical = 6.dp),
        selected = selected,
        onClick = onClick,
        content = content,
    )
}
