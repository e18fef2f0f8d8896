package com.sollerix.ads

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sollerix.MainActivity
import com.sollerix.RadioApplication
import com.sollerix.data.SettingsManager
import com.sollerix.host.Host
import com.sollerix.host.PromoSite
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: the rewarded ad (StartApp stand-in) and the promo video it falls back to. */
@RunWith(RobolectricTestRunner::class)
class ListeningRewardTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Stand-ins first, and settings stores of this test's own (the DataStore delegates outlive tests). */
    private val host = object : ExternalResource() {
        override fun before() {
            Host.install()
            val file = Class.forName("com.sollerix.data.SettingsManagerKtKt")
            for (name in listOf("dataStore\$delegate", "legacySettings\$delegate")) {
                val delegate = file.getDeclaredField(name).apply { isAccessible = true }.get(null)
                delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            }
        }
    }

    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<RadioApplication>()

    @After
    fun tearDown() {
        runBlocking { SettingsManager(app).updateListenTime("2000-01-01", 0) }
    }

    @Test
    fun promoCacheFetchesThePromoVideoFromTheAppsSite() {
        PromoCache.file(app).delete()
        runBlocking { PromoCache.refresh(app) }
        assertArrayEquals(PromoSite.video, PromoCache.file(app).readBytes())
    }

    @Test
    fun theRewardFromTheTimeUpDialogAddsHalfAnHour() {
        runBlocking { SettingsManager(app).updateListenTime(LocalDate.now().toString(), 30) }
        waitFor { app.radioModel.uiState.value.isTimeUp }
        waitFor { compose.onAllNodes(hasText("+30 min")).fetchSemanticsNodes().isNotEmpty() } // the ad loaded
        compose.onNodeWithText("+30 min").performClick()
        waitFor { app.radioModel.uiState.value.remainingMinutes == 30 && !app.radioModel.uiState.value.isTimeUp }
        compose.onNodeWithText("30 minutes remaining today").assertExists()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }
}
