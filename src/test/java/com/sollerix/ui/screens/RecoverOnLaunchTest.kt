package com.sollerix.ui.screens

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.sollerix.MainActivity
import com.sollerix.RadioApplication
import com.sollerix.data.HttpsPremiumApi
import com.sollerix.data.KeystorePremiumStore
import com.sollerix.data.PremiumData
import com.sollerix.host.PaymentServer
import com.sollerix.idleUntil
import com.sollerix.startsFresh
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 13: an invoice saved before a restart and paid meanwhile is checked on launch, and its key opens the premium screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RecoverOnLaunchTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /** Before the activity starts: an invoice in the encrypted store, paid at the server. */
    @get:Rule val rules: RuleChain = startsFresh(rule) {
        runBlocking {
            val invoice = HttpsPremiumApi().create()
            PaymentServer.invoices.getValue(invoice.id).putAll(mapOf(
                "activation_key" to "GTA-AAAAAA-BBBBBB-CCCCCC-EEEEEE", "activations_used" to 1, "activations_max" to 3))
            KeystorePremiumStore(ApplicationProvider.getApplicationContext()).write(PremiumData(invoices = listOf(invoice)))
        }
    }

    @Test
    fun aSavedInvoicePaidMeanwhileOpensThePremiumScreen() {
        val premium = (rule.activity.application as RadioApplication).premium
        rule.idleUntil { premium.data.value.license != null }
        rule.onNodeWithText("Premium Unlocked").assertExists()
        rule.onNodeWithText("GTA-AAAAAA-BBBBBB-CCCCCC-EEEEEE").assertExists()
    }
}
