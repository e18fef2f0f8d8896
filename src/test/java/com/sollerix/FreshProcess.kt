package com.sollerix

import com.sollerix.player.MediaPlaybackManager

/**
 * Gives the next test what a fresh process has: settings stores over its own files, unread and
 * unmigrated, and no playback manager bound to an earlier test's application. Both are statics,
 * and Robolectric keeps its class loader from test to test.
 */
fun freshProcessState() {
    val file = Class.forName("com.sollerix.data.SettingsManagerKtKt")
    for (name in listOf("dataStore\$delegate", "legacySettings\$delegate")) {
        val delegate = file.getDeclaredField(name).apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
    MediaPlaybackManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
