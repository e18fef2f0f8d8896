/*
 * What the payment server says about one invoice; only Complete carries the license it bought.
 */
package com.sollerix.data

sealed interface PaymentStatus {
    data object Pending : PaymentStatus
    data object Expired : PaymentStatus
    data object Unknown : PaymentStatus
    data class Complete(val license: License) : PaymentStatus
}
