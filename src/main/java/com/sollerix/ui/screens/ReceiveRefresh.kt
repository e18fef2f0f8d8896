/*
 * Suspends until an id arrives on the refresh channel, then returns it.
 */
package com.sollerix.ui.screens

import kotlinx.coroutines.channels.Channel

suspend fun receiveRefresh(refresh: Channel<String>): String {
    return refresh.receive()
}
