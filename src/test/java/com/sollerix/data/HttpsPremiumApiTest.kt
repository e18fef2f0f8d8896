/*
 * Runs HttpsPremiumApi against the payment server that Host.install sets up, checking invoice
 * creation, the pending and complete statuses, and the 404 errors. The test edits the server's
 * invoice records through PaymentServer.invoices to move an invoice from pending to complete.
 * Conscrypt is switched off for Robolectric.
 */
package com.sollerix.data

import com.sollerix.host.Host
import com.sollerix.host.PaymentServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class HttpsPremiumApiTest {
    private val api = HttpsPremiumApi()

    @Before
    fun install() = Host.install()

    @Test
    fun invoiceStatusAndRefusalsFromThePaymentServer() = runBlocking {
        val invoice = api.create()
        assertTrue(invoice.payable(System.currentTimeMillis()))
        // A new invoice has a 900 second lifetime; 899 is allowed because a second can pass
        // between creation and this read.
        assertTrue(invoice.secondsLeft(System.currentTimeMillis()) in 899..900)
        assertEquals("bitcoin:${invoice.address}?amount=${invoice.amount}", invoice.uri)
        assertEquals(PaymentStatus.Pending, api.status(invoice))

        val key = "GTA-ABC123-DEF456-GHI789-JKL012"
        // Putting the activation fields into the server's record of the invoice makes the next
        // status Complete with that license.
        PaymentServer.invoices.getValue(invoice.id).putAll(
            mapOf("activation_key" to key, "activations_used" to 1, "activations_max" to 3))
        assertEquals(PaymentStatus.Complete(License(key, 1, 3)), api.status(invoice))

        // A wrong token makes the server answer 404, which arrives as a PaymentHttpError carrying
        // that code.
        val unknown = runCatching { api.status(invoice.copy(token = "wrong")) }.exceptionOrNull()
        assertEquals(404, (unknown as PaymentHttpError).code)
        // Restoring this key is refused with 404 as well.
        val refused = runCatching { api.restore(RestoreAttempt(key, "r")) }.exceptionOrNull()
        assertEquals(404, (refused as PaymentHttpError).code)
    }
}
