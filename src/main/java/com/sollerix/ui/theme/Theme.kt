/*
 * The app's look: a dark Material theme on black, and the one set of retro colours every screen uses.
 */
package com.sollerix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val RetroGreen = Color(0xFF39FF14)
val RetroGray = Color(0xFF8A8A8A)
val RetroSilver = Color(0xFFC0C0C0)
val RetroAmber = Color(0xFFFFB000)
val RetroBlack = Color(0xFF000000)

private val RetroColors = darkColorScheme(
    primary = RetroGreen,
    onPrimary = RetroBlack,
    secondary = RetroAmber,
    onSecondary = RetroBlack,
    background = RetroBlack,
    onBackground = RetroSilver,
    surface = RetroBlack,
    onSurface = RetroSilver,
)

@Composable
fun GTARadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RetroColors, content = content)
}
