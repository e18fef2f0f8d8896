/*
 * Holds an invoice with an absolute expiry in milliseconds. secondsLeft rounds up, so 1001 ms
 * gives 2, and it never goes negative.
 */
package com.sollerix.data

data class Invoice(
    val id: String, val token: String, val amount: String, val address: String,
    val uri: String, val expiresAt: Long, val expired: Boolean = false,
) {
    override fun toString() = "Invoice"
    fun secondsLeft(now: Long) = ((expiresAt - now + 999) / 1_000).coerceAtLeast(0)
    fun payable(now: Long) = !expired && now < expiresAt
}
