/*
 * Forwards to the premium object's launch-time check of saved state.
 */
package com.sollerix.ui.screens

import com.sollerix.data.BitcoinPremium

suspend fun recoverSavedOnLaunch(premium: BitcoinPremium) {
    premium.checkSavedOnLaunch()
}
