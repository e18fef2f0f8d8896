/*
 * Forwards to the premium object's abandonRestore, with nothing added.
 */
package com.sollerix.ui.screens

import com.sollerix.data.BitcoinPremium

suspend fun abandonRestore(premium: BitcoinPremium) {
    premium.abandonRestore()
}
