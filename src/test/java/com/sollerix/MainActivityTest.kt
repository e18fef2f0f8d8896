/*
 * Checks, starting from the launcher activity, that the player screen shows first and that a few
 * taps reach the premium screen, the settings screen and restore from settings. The init block
 * installs the host hooks and resets the process statics before the compose rule is built, so the
 * activity starts on fresh settings stores.
 */
package com.sollerix

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sollerix.host.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: the launcher activity opens the player screen, and settings, premium and restorePremium are reachable. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Runs during construction, before JUnit applies the rule that launches MainActivity, so the
     * reset is in place before the activity starts.
     */
    init { Host.install(); freshProcessState() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnThePlayerScreenWithEveryRouteReachable() {
        rule.onNodeWithText("SolleRix Radio").assertIsDisplayed()
        // The full 30 minutes shows because the settings stores were reset, so no listening time
        // is stored for today.
        rule.onNodeWithText("30 minutes remaining today").assertIsDisplayed()

        rule.onNodeWithContentDescription("Premium access").performClick()
        rule.onNodeWithText("Unlock Premium with Bitcoin").assertIsDisplayed()
        // Scrolls first because Back can lie below the fold of the 891 dp screen set in Config.
        rule.onNodeWithText("Back").performScrollTo().performClick()

        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Source mode").assertIsDisplayed()
        // Index 1 takes the second node with this text, since the settings screen shows it more
        // than once.
        rule.onAllNodesWithText("Premium access")[1].performScrollTo().performClick()
        rule.onNodeWithText("Restore Premium with Activation Key").assertIsDisplayed()
    }
}
