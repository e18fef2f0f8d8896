/*
 * Wires the app's Compose navigation. The first GTARadioApp collects the view model's UI state and
 * turns each view-model action into a callback. The second builds a NavHost over the player,
 * premium, restorePremium and settings routes and passes those callbacks through to settings. When
 * a BitcoinPremium is given, it also runs key recovery once a screen is shown and opens the
 * premium screen whenever the count of keys rises. The preview renders only the player screen
 * content, with one mock station and no-op callbacks.
 */
package com.sollerix

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sollerix.data.BitcoinPremium
import com.sollerix.model.GameFolder
import com.sollerix.model.RadioStation
import com.sollerix.model.SourceMode
import com.sollerix.ui.GTARadioViewModel
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.screens.MainPlayerScreen
import com.sollerix.ui.screens.MainPlayerScreenContent
import com.sollerix.ui.screens.PremiumScreen
import com.sollerix.ui.screens.RecoverPremiumOnLaunch
import com.sollerix.ui.screens.SettingsScreen
import com.sollerix.ui.theme.GTARadioTheme

/** The launcher activity: the shared view model and premium, shown inside the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as RadioApplication
        setContent { GTARadioTheme { GTARadioApp(app.radioModel, app.premium) } }
    }
}

@Composable
fun GTARadioApp(viewModel: GTARadioViewModel, premium: BitcoinPremium?) {
    // collectAsState recomposes on every new RadioUiState, so the inner overload and the settings
    // screen always get the latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    
    // Each lambda forwards to one view-model method; note that onRescanFolder calls loadRadioData
    // and onWatchAd calls grantRewardTime.
    GTARadioApp(
        viewModel = viewModel,
        uiState = uiState,
        onSetRootFolder = { viewModel.setRootFolder(it) },
        onRescanFolder = { viewModel.loadRadioData() },
        onSetSourceMode = { viewModel.setSourceMode(it) },
        onSetRemoteUrl = { viewModel.setRemoteUrl(it) },
        onClearRootFolder = { viewModel.clearRootFolder() },
        onClearRemoteUrl = { viewModel.clearRemoteUrl() },
        onScanImportUrl = { viewModel.scanImportUrl(it) },
        onToggleImportSelection = { viewModel.toggleImportSelection(it) },
        onStartImport = { viewModel.startImport() },
        onDeleteImported = { viewModel.deleteImportedData() },
        onDeleteGame = { viewModel.deleteGame(it) },
        onWatchAd = { viewModel.grantRewardTime() },
        premium = premium
    )
}

@Composable
fun GTARadioApp(
    viewModel: GTARadioViewModel,
    uiState: RadioUiState,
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
    premium: BitcoinPremium?
) {
    // Created before the premium branch because that branch reads this controller's back stack to
    // decide whether a premium route is showing.
    val navController = rememberNavController()
    if (premium != null) {
        val backStackEntry by navController.currentBackStackEntryAsState()
        // While the back stack is still empty the route is null, which is not in the list, so this
        // is false.
        val isPremiumRoute = backStackEntry?.destination?.route in listOf("premium", "restorePremium")
        val licenseData by premium.data.collectAsState()
        // Counts the current license plus any recovered keys.
        val keyCountBaseline = remember(premium) {
            // Keyed on premium, so the starting count is taken from the first license data seen
            // and is reset only when a different premium object is passed; later changes go
            // through the effect below.
            mutableIntStateOf((if (licenseData.license != null) 1 else 0) + licenseData.recovered.size)
        }
        // Recomputed on every recomposition from the current license and recovered keys.
        val keyCount =
            (if (licenseData.license != null) 1 else 0) + licenseData.recovered.size
        // backStackEntry is null until the NavHost shows its first destination, so recovery waits
        // for that and stays off while either premium route is open.
        RecoverPremiumOnLaunch(premium, enabled = backStackEntry != null && !isPremiumRoute)

        // Open the premium screen when a new key shows up while another screen is shown.
        LaunchedEffect(keyCount) {
            // Example: baseline 1 from an existing license, then one key is recovered, so 2 > 1
            // and the premium screen opens; on a premium route it does not navigate.
            if (keyCount > keyCountBaseline.intValue && !isPremiumRoute) {
                navController.navigate("premium")
            }
            // Updated after the comparison in every case, so each rise navigates at most once and
            // a drop only lowers the baseline.
            keyCountBaseline.intValue = keyCount
        }
    }
    // The player screen is the start destination and the only route reached without user
    // navigation.
    NavHost(navController = navController, startDestination = "player") {
        composable("player") {
            MainPlayerScreen(
                viewModel = viewModel,
                onOpenSettings = { navController.navigate("settings") },
                onOpenPremium = { navController.navigate("premium") }
            )
        }
        composable("premium") {
            // With premium null this route renders nothing, although player and settings can still
            // navigate to it.
            premium?.let {
                PremiumScreen(
                    premium = it,
                    restoreKeyView = false,
                    fullUnlocked = uiState.isFullUnlocked,
                    onBack = { navController.popBackStack() }
                )
            }
        }
        composable("restorePremium") {
            premium?.let {
                // Differs from the "premium" route only by restoreKeyView being true.
                PremiumScreen(
                    premium = it,
                    restoreKeyView = true,
                    fullUnlocked = uiState.isFullUnlocked,
                    onBack = { navController.popBackStack() }
                )
            }
        }
        composable("settings") {
            // Settings gets the outer callbacks unchanged; restore opens restorePremium, while
            // redeem and open-premium both go to the premium route.
            SettingsScreen(
                uiState = uiState,
                onBack = { navController.popBackStack() },
                onSetRootFolder = onSetRootFolder,
                onRescanFolder = onRescanFolder,
                onSetSourceMode = onSetSourceMode,
                onSetRemoteUrl = onSetRemoteUrl,
                onClearRootFolder = onClearRootFolder,
                onClearRemoteUrl = onClearRemoteUrl,
                onScanImportUrl = onScanImportUrl,
                onToggleImportSelection = onToggleImportSelection,
                onStartImport = onStartImport,
                onDeleteImported = onDeleteImported,
                onDeleteGame = onDeleteGame,
                onWatchAd = onWatchAd,
                onRestorePurchase = { navController.navigate("restorePremium") },
                onRedeemKey = { navController.navigate("premium") },
                onOpenPremium = { navController.navigate("premium") }
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun GTARadioAppPreview() {
    // The station uses Uri.EMPTY and null, so the preview needs no real audio file.
    val mockStations = listOf(RadioStation("Flash FM", android.net.Uri.EMPTY, null))
    val mockFolders = listOf(GameFolder("Vice City", mockStations))
    val uiState = RadioUiState(games = mockFolders)
    
    GTARadioTheme {
        MainPlayerScreenContent(
            uiState = uiState,
            rewardAvailable = false,
            onOpenSettings = {},
            onOpenPremium = {},
            onPrevGame = {},
            onNextGame = {},
            onPrevStation = {},
            onNextStation = {},
            onSeek = {},
            onTogglePlayPause = {},
            onShuffle = {},
            onToggleFavorite = {},
            onWatchAd = {},
            onDismissTimeUp = {},
            onDismissNetworkError = {}
        )
    }
}
