/*
 * Calls premium create only when the legacyPlayUnlocked setting, read once from its flow, is
 * false.
 */
package com.sollerix.ui.screens

import com.sollerix.RadioApplication
import com.sollerix.data.BitcoinPremium
import com.sollerix.data.SettingsManager
import kotlinx.coroutines.flow.first

suspend fun createIfNotUnlocked(application: RadioApplication, premium: BitcoinPremium) {
    if (!SettingsManager(application).legacyPlayUnlocked.first()) premium.create()
}
