/*
 * Everything BitcoinPremium keeps: the license, the invoices created, a restore being attempted
 * and licenses recovered beside the first one. A new install starts from PremiumData().
 */
package com.sollerix.data

internal data class PremiumData(
    val license: License? = null,
    val invoices: List<Invoice> = emptyList(),
    val restore: RestoreAttempt? = null,
    val recovered: List<License> = emptyList(),
)
