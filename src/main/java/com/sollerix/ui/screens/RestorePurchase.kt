/*
 * Restores a purchase by key, passing the current legacyPlayUnlocked setting, read once from its
 * flow.
 */
package com.sollerix.ui.screens

import com.sollerix.RadioApplication
import com.sollerix.data.BitcoinPremium
import com.sollerix.data.SettingsManager
import kotlinx.coroutines.flow.first

suspend fun restorePurchase(premium: BitcoinPremium, key: String, application: RadioApplication) {
    val installs = SettingsManager(application).legacyPlayUnlocked.first()
    premium.restore(key, installs)
}
