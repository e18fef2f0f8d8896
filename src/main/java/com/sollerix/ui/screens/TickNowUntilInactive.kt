/*
 * Writes the current epoch milliseconds into a shared state every 250 ms until the calling scope
 * is cancelled.
 */
package com.sollerix.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.tickNowUntilInactive(now: MutableState<Long>) {
    while (isActive) {
        now.value = System.currentTimeMillis()
        delay(250)
    }
}
