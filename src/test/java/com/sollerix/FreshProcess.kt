package com.sollerix

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.sollerix.host.Host
import com.sollerix.player.MediaPlaybackManager
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/**
 * Gives the next test what a fresh process has: settings stores over its own files, unread and
 * unmigrated, and no playback manager bound to an earlier test's application. Both are statics,
 * and Robolectric keeps its class loader from test to test.
 */
fun freshProcessState() {
    val file = Class.forName("com.sollerix.data.SettingsStoresKt")
    for (name in listOf("dataStore\$delegate", "legacySettings\$delegate")) {
        val delegate = file.getDeclaredField(name).apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
    MediaPlaybackManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/** Runs activity (the rule that starts it) after the stand-ins, a fresh process state and then setup. */
fun startsFresh(activity: TestRule, setup: () -> Unit = {}): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        Host.install()
        freshProcessState()
        setup()
    }
}).around(activity)

/** Runs the main looper's fake clock forward until condition holds, failing after 20 s of real time. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Waits on the compose rule until condition holds, running the main looper's fake clock 50 ms a round. */
fun ComposeTestRule.idleUntil(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}
