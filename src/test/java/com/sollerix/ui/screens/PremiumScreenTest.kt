package com.sollerix.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.sollerix.MainActivity
import com.sollerix.RadioApplication
import com.sollerix.host.PaymentServer
import com.sollerix.idleUntil
import com.sollerix.startsFresh
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Buying and restoring premium from MainActivity, against the payment server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class PremiumScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = startsFresh(rule)

    private val premium get() = (rule.activity.application as RadioApplication).premium

    @Test
    fun invoiceShowsAmountAddressAndTimeLeftThenPaidShowsTheKey() {
        rule.onNodeWithContentDescription("Premium access").performClick()
        rule.onNodeWithText("Create Bitcoin invoice").performClick()
        rule.idleUntil { premium.data.value.invoices.isNotEmpty() }
        val invoice = premium.data.value.invoices.single()
        rule.onNodeWithText("0.00021 BTC").assertExists()
        rule.onNodeWithText(invoice.address).assertExists()
        rule.onNodeWithText("Time remaining: 1", substring = true).assertExists()

        // Paid at the server: the next check gives the license, shown with its activations.
        PaymentServer.invoices.getValue(invoice.id).putAll(mapOf(
            "activation_key" to "GTA-AAAAAA-BBBBBB-CCCCCC-DDDDDD", "activations_used" to 1, "activations_max" to 3))
        rule.onNodeWithText("Check payment now").performClick()
        rule.idleUntil { premium.data.value.license != null }
        rule.onNodeWithText("Premium Unlocked").assertExists()
        rule.onNodeWithText("GTA-AAAAAA-BBBBBB-CCCCCC-DDDDDD").assertExists()
        rule.onNodeWithText("1 of 3 activations used.").assertExists()
    }

    @Test
    fun restoreFromSettingsRefusesBadKeys() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Restore Premium with Activation Key").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("abc")
        rule.onNodeWithText("Restore Premium").performClick()
        rule.idleUntil { premium.message.value != null }
        rule.onNodeWithText("Enter a complete GTA activation key.").assertExists()

        // A well-formed key the licence server doesn't know.
        field.performTextClearance()
        field.performTextInput("GTA-ZZZZZZ-YYYYYY-XXXXXX-WWWWWW")
        rule.onNodeWithText("Restore Premium").performClick()
        rule.idleUntil { premium.message.value == "Activation key is invalid." }
        rule.onNodeWithText("Activation key is invalid.").assertExists()
        assertEquals(null, premium.data.value.restore)
    }
}
