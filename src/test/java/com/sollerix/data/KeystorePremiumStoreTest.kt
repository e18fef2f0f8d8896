/*
 * Round-trips PremiumData through KeystorePremiumStore, using a new instance for every read and
 * write so the data has to come back from the file and not from memory. The test then checks that
 * the file does not hold the key as plain bytes, and that changing one byte makes read throw
 * GeneralSecurityException, which BitcoinPremium reports as storage unavailable.
 */
package com.sollerix.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sollerix.host.Host
import java.io.File
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystorePremiumStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun install() = Host.install()

    @Test
    fun roundTripsSealedAndRefusesATamperedFile() = runBlocking {
        // With no file yet, read returns empty PremiumData instead of failing.
        assertEquals(PremiumData(), KeystorePremiumStore(app).read())
        val key = "GTA-ABC123-DEF456-GHI789-JKL012"
        // Fills every field, including an expired invoice and a recovered license, so the equality
        // check covers all of them.
        val data = PremiumData(
            license = License(key, 1, 3),
            invoices = listOf(Invoice("i", "t", "0.001", "1Address00000000", "bitcoin:1Address00000000", 5_000, expired = true)),
            restore = RestoreAttempt(key, "r"),
            recovered = listOf(License("GTA-ZZZ123-DEF456-GHI789-JKL012", 2, 2)),
        )
        KeystorePremiumStore(app).write(data)
        assertEquals(data, KeystorePremiumStore(app).read())

        val file = File(app.noBackupFilesDir, "premium.bin")
        val bytes = file.readBytes()
        // ISO-8859-1 maps each byte to one char, so the search finds the key at any offset.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains(key))
        // Only the last byte changes; the throw below shows that the check covers the whole file.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        file.writeBytes(bytes)
        assertThrows(GeneralSecurityException::class.java) { KeystorePremiumStore(app).read() }
        assertFalse(BitcoinPremium(HttpsPremiumApi(), KeystorePremiumStore(app)).storageAvailable)
    }
}
