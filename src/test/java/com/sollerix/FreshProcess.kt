package com.sollerix

import android.os.Looper
import com.sollerix.player.MediaPlaybackManager
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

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

/** Runs the main looper's fake clock forward until condition holds, failing after 20 s of real time. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
