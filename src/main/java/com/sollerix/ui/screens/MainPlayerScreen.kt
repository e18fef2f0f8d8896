/*
 * The player screen: the selected game and station with their images, game and station stepping,
 * the tuning slider, play/pause, shuffle and the favorite toggle, the daily allowance with its
 * time-up dialog (rewarded +30 minutes, premium, dismiss), the network-error dialog, and the ways
 * to settings and premium. MainPlayerScreen collects the view model's state and hands it, with one
 * callback per action, to the stateless MainPlayerScreenContent.
 */
package com.sollerix.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.sollerix.R
import com.sollerix.ads.rememberListeningReward
import com.sollerix.ui.GTARadioViewModel
import com.sollerix.ui.RadioUiState
import com.sollerix.ui.theme.RetroAmber
import com.sollerix.ui.theme.RetroBlack
import com.sollerix.ui.theme.RetroGray
import com.sollerix.ui.theme.RetroGreen
import com.sollerix.ui.theme.RetroSilver

@Composable
fun MainPlayerScreen(
    viewModel: GTARadioViewModel,
    onOpenSettings: () -> Unit,
    onOpenPremium: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    // Remembered here, not in the dialog, so an ad is already loading when the time runs out.
    val reward = rememberListeningReward(pro = uiState.isFullUnlocked, onReward = viewModel::grantRewardTime)
    MainPlayerScreenContent(
        uiState = uiState,
        rewardAvailable = reward.available,
        onOpenSettings = onOpenSettings,
        onOpenPremium = onOpenPremium,
        onPrevGame = viewModel::prevGame,
        onNextGame = viewModel::nextGame,
        onPrevStation = viewModel::prevStation,
        onNextStation = viewModel::nextStation,
        onSeek = viewModel::seekToStation,
        onTogglePlayPause = viewModel::togglePlayPause,
        onShuffle = viewModel::shuffle,
        onToggleFavorite = viewModel::toggleFavorite,
        onWatchAd = reward.onClick,
        onDismissTimeUp = viewModel::dismissTimeUpDialog,
        onDismissNetworkError = viewModel::dismissNetworkErrorDialog,
    )
}

@Composable
fun MainPlayerScreenContent(
    uiState: RadioUiState,
    rewardAvailable: Boolean,
    onOpenSettings: () -> Unit,
    onOpenPremium: () -> Unit,
    onPrevGame: () -> Unit,
    onNextGame: () -> Unit,
    onPrevStation: () -> Unit,
    onNextStation: () -> Unit,
    onSeek: (Float) -> Unit,
    onTogglePlayPause: () -> Unit,
    onShuffle: () -> Unit,
    onToggleFavorite: () -> Unit,
    onWatchAd: () -> Unit,
    onDismissTimeUp: () -> Unit,
    onDismissNetworkError: () -> Unit,
) {
    val game = uiState.selectedGame
    val station = uiState.selectedStation
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RetroBlack)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header: title, premium and settings.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                color = RetroGreen,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )
            RetroIconButton(Icons.Default.Star, stringResource(R.string.synclists_access), onOpenPremium, RetroAmber)
            RetroIconButton(Icons.Default.Settings, stringResource(R.string.settings), onOpenSettings)
        }
        Text(
            if (uiState.isFullUnlocked) stringResource(R.string.unlimited_access)
            else stringResource(R.string.minutes_remaining, uiState.remainingMinutes),
            color = RetroSilver,
            fontFamily = FontFamily.Monospace,
        )
        if (uiState.isLoading) {
            val loading = stringResource(R.string.loading)
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = loading },
                color = RetroGreen,
                trackColor = RetroGray,
            )
        }

        if (game == null) {
            // Empty catalog: the only way forward is choosing a source.
            if (!uiState.isLoading) {
                Text(stringResource(R.string.no_stations_hint), color = RetroSilver, textAlign = TextAlign.Center)
                Button(
                    onClick = onOpenSettings,
                    colors = ButtonDefaults.buttonColors(containerColor = RetroGreen, contentColor = RetroBlack),
                ) { Text(stringResource(R.string.open_settings)) }
            }
        } else {
            game.bannerUri?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            StepRow(
                title = game.name,
                imageUri = game.iconUri,
                prevLabel = stringResource(R.string.previous_game),
                nextLabel = stringResource(R.string.next_game),
                prevIcon = Icons.Default.ChevronLeft,
                nextIcon = Icons.Default.ChevronRight,
                onPrev = onPrevGame,
                onNext = onNextGame,
            )
            StepRow(
                title = station?.name.orEmpty(),
                imageUri = station?.iconUri,
                prevLabel = stringResource(R.string.previous_station),
                nextLabel = stringResource(R.string.next_station),
                prevIcon = Icons.Default.SkipPrevious,
                nextIcon = Icons.Default.SkipNext,
                onPrev = onPrevStation,
                onNext = onNextStation,
            )
            val tuning = stringResource(R.string.tuning)
            Slider(
                value = uiState.frequencyPosition,
                onValueChange = onSeek,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = tuning },
                colors = SliderDefaults.colors(
                    thumbColor = RetroGreen,
                    activeTrackColor = RetroGreen,
                    inactiveTrackColor = RetroGray,
                ),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                RetroIconButton(Icons.Default.Shuffle, stringResource(R.string.shuffle), onShuffle)
                if (uiState.isPlaying) {
                    RetroIconButton(Icons.Default.Pause, stringResource(R.string.pause), onTogglePlayPause, size = 64)
                } else {
                    RetroIconButton(Icons.Default.PlayArrow, stringResource(R.string.play), onTogglePlayPause, size = 64)
                }
                if (uiState.isFavorite) {
                    RetroIconButton(Icons.Default.Favorite, stringResource(R.string.remove_favorite), onToggleFavorite, RetroAmber)
                } else {
                    RetroIconButton(Icons.Default.FavoriteBorder, stringResource(R.string.add_favorite), onToggleFavorite)
                }
            }
            if (uiState.isBuffering) {
                val buffering = stringResource(R.string.buffering)
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp).semantics { contentDescription = buffering },
                    color = RetroGreen,
                )
            }
        }
        uiState.error?.let { Text(it, color = RetroAmber, textAlign = TextAlign.Center) }
    }

    if (uiState.isTimeUp) {
        AlertDialog(
            onDismissRequest = onDismissTimeUp,
            containerColor = RetroBlack,
            title = { Text(stringResource(R.string.time_up_title), color = RetroGreen) },
            text = { Text(stringResource(R.string.time_up_text), color = RetroSilver) },
            confirmButton = {
                Row {
                    if (rewardAvailable) {
                        TextButton(onClick = onWatchAd) { Text(stringResource(R.string.add_30_min), color = RetroGreen) }
                    }
                    TextButton(onClick = onOpenPremium) { Text(stringResource(R.string.unlock_permanently), color = RetroAmber) }
                }
            },
            dismissButton = {
                TextButton(onClick = onDismissTimeUp) { Text(stringResource(R.string.common_dismiss), color = RetroSilver) }
            },
        )
    }
    if (uiState.isNetworkError) {
        AlertDialog(
            onDismissRequest = onDismissNetworkError,
            containerColor = RetroBlack,
            title = { Text(stringResource(R.string.network_error_title), color = RetroGreen) },
            text = { Text(stringResource(R.string.network_error_text), color = RetroSilver) },
            confirmButton = {
                TextButton(onClick = onDismissNetworkError) { Text(stringResource(R.string.common_dismiss), color = RetroGreen) }
            },
        )
    }
}

/** A name with its image between a previous and a next button. */
@Composable
private fun StepRow(
    title: String,
    imageUri: Uri?,
    prevLabel: String,
    nextLabel: String,
    prevIcon: ImageVector,
    nextIcon: ImageVector,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RetroIconButton(prevIcon, prevLabel, onPrev)
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        ) {
            imageUri?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.size(48.dp)) }
            Text(title, color = RetroSilver, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
        RetroIconButton(nextIcon, nextLabel, onNext)
    }
}

@Composable
private fun RetroIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Color = RetroGreen,
    size: Int = 48,
) {
    IconButton(onClick = onClick, modifier = Modifier.size(size.dp)) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size((size * 2 / 3).dp))
    }
}
