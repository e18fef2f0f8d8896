/*
 * Polls unexpired invoices in reverse list order while a child coroutine keeps the clock state
 * ticking. Each round waits the larger of a backoff and the checker's own wait, waking early when
 * an id arrives on the refresh channel; that id is checked at the start of the next round.
 */
package com.sollerix.ui.screens

import androidx.compose.runtime.MutableState
import com.sollerix.data.BitcoinPremium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.pollInvoices(
    restore: Boolean,
    premium: BitcoinPremium,
    now: MutableState<Long>,
    refresh: Channel<String>,
) {
    launch { tickNowUntilInactive(now) }
    // When restoring, only the clock runs and no invoices are polled.
    if (restore) return
    var backoff = 5_000L
    var lastRefreshedId: String? = null
    while (true) {
        lastRefreshedId?.let { premium.check(it) }
        if (!isActive) break
        val watched = premium.data.value.invoices.filterNot { it.expired }.asReversed()
        // Resets the backoff while every check succeeds, otherwise doubles it up to a minute.
        suspend fun invoice(): Long {
            var current = backoff
            var change = true
            for (item in watched) {
                if (!premium.check(item.id)) {
                    change = false
                    break
                }
            }

            // Each failing round doubles the backoff: 5000, 10000, 20000, 40000, then it stays at
            // 60000.
            current = if (change) 5_000L else minOf(current shl 1, 60_000L)
            return current
        }

        backoff = invoice()
        val delay = maxOf(backoff, premium.pollWaitMillis())
        lastRefreshedId = withTimeoutOrNull(delay) { receiveRefresh(refresh) }
    }
}
