/*
 * An outlined card whose thick retro-green outline marks the selected one.
 */
package com.sollerix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollerix.ui.theme.RetroBlack
import com.sollerix.ui.theme.RetroGray
import com.sollerix.ui.theme.RetroGreen

@Composable
fun ThickOutlineCard(
    modifier: Modifier = Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    OutlinedCard(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = RetroBlack),
        border = if (selected) BorderStroke(3.dp, RetroGreen) else BorderStroke(1.dp, RetroGray),
    ) {
        Column(Modifier.padding(12.dp), content = content)
    }
}
