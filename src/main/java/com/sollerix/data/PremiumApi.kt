/*
 * The payment server as BitcoinPremium sees it: create an invoice, ask an invoice's status, and
 * restore a license from an activation key. HttpsPremiumApi talks to the real server.
 */
package com.sollerix.data

internal interface PremiumApi {
    suspend fun create(): Invoice
    suspend fun status(invoice: Invoice): PaymentStatus
    suspend fun restore(attempt: RestoreAttempt): License
}
