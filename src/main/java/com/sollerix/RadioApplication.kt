/*
 * The application object: holds the one BitcoinPremium (over the payment server and the encrypted
 * premium store), the scope premium actions run on, and the one GTARadioViewModel that the
 * activity and the playback service share.
 */
package com.sollerix

import android.app.Application
import com.sollerix.data.BitcoinPremium
import com.sollerix.data.HttpsPremiumApi
import com.sollerix.data.KeystorePremiumStore
import com.sollerix.ui.GTARadioViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class RadioApplication : Application() {
    /** Outlives every screen, so a payment check or restore is not cut off by navigation. */
    val premiumScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val premium: BitcoinPremium by lazy { BitcoinPremium(HttpsPremiumApi(), KeystorePremiumStore(this)) }

    /** Created after premium, since its SettingsManager reads premium's data. */
    val radioModel: GTARadioViewModel by lazy { GTARadioViewModel(this) }
}
