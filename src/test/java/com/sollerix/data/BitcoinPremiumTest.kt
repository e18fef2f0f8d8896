/*
 * Drives BitcoinPremium through a fake payment API and an in-memory store, with the clock read
 * from a field that the tests move by hand. The tests cover which states block invoice creation,
 * the one-minute backoff after a 429, what a completed invoice does to the license and the invoice
 * list, how restore checks keys and keeps or drops a saved attempt, and how an unreadable store
 * turns off every action. The fake counts every call, so call counts show which actions reached
 * the API.
 */
package com.sollerix.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A key in the full grouped form that restore accepts; the short "GTA-123" below is refused.
 */
private const val KEY = "GTA-ABC123-DEF456-GHI789-JKL012"

/** Answers with [status] or throws [failure]; counts the calls it gets. */
private class FakeApi : PremiumApi {
    /**
     * When set, each method throws it after counting the call, so failed calls still count;
     * restore records the attempt before throwing.
     */
    var failure: Exception? = null
    var status: PaymentStatus = PaymentStatus.Pending
    var calls = 0
    val attempts = mutableListOf<RestoreAttempt>()

    override suspend fun create(): Invoice {
        calls++
        failure?.let { throw it }
        // The id comes from the call count, so the first invoice is "i1". Its 160_000 is the clock
        // value at which the first test treats it as expired.
        return Invoice("i$calls", "t", "0.001", "1Address00000000", "bitcoin:1Address00000000", 160_000)
    }

    override suspend fun status(invoice: Invoice): PaymentStatus {
        calls++
        failure?.let { throw it }
        return status
    }

    override suspend fun restore(attempt: RestoreAttempt): License {
        calls++
        attempts += attempt
        failure?.let { throw it }
        return License(attempt.key, 1, 3)
    }
}

private class MemoryStore(var saved: PremiumData = PremiumData(), val unreadable: Boolean = false) : PremiumStore {
    override fun read(): PremiumData = if (unreadable) throw IOException("unreadable") else saved
    override suspend fun write(data: PremiumData) { saved = data }
}

class BitcoinPremiumTest {
    private var clock = 100_000L
    private val api = FakeApi()

    /**
     * Each call builds a new BitcoinPremium over a new MemoryStore, but all of them share api and
     * clock, so api.calls adds up across instances.
     */
    private fun premium(data: PremiumData = PremiumData()) = BitcoinPremium(api, MemoryStore(data)) { clock }

    @Test
    fun createIsBlockedByPayableInvoiceLicenseOrSavedRestore() = runBlocking {
        val premium = premium()
        // This second create makes no call, because i1 is still payable at 100 000.
        premium.create()
        premium.create()
        assertEquals(listOf("i1"), premium.data.value.invoices.map { it.id })
        clock = 160_000 // the invoice has expired, so another may be created
        premium.create()
        assertEquals(listOf("i1", "i2"), premium.data.value.invoices.map { it.id })

        premium(PremiumData(license = License(KEY, 1, 3))).create()
        premium(PremiumData(restore = RestoreAttempt(KEY, "r"))).create()
        // Two calls means only the creates of i1 and i2 reached the API; the held license and the
        // saved restore each blocked create.
        assertEquals(2, api.calls)
    }

    @Test
    fun rateLimitedCheckBacksOffForAMinute() = runBlocking {
        val premium = premium()
        premium.create()
        api.failure = PaymentHttpError(429)
        // check returns false when the request fails, and the 429 sets a 60 000 ms wait before the
        // next poll.
        assertFalse(premium.check("i1"))
        assertEquals(60_000L, premium.pollWaitMillis())
        api.failure = null
        assertFalse(premium.check("i1"))
        // The count holds the create and the failed check; the second check falls inside the
        // minute and makes no call.
        assertEquals(2, api.calls) // skipped during the backoff
        clock += 60_000
        // The clock is now 160 000, a full minute after the failure, so the check reaches the API
        // again and Pending maps to the text below.
        assertTrue(premium.check("i1"))
        assertEquals("Awaiting payment confirmation", premium.statuses.value["i1"])
    }

    @Test
    fun completeGivesTheLicenseOrKeepsAFurtherOneRecovered() = runBlocking {
        val invoices = listOf("a", "b").map { Invoice(it, "t", "0.001", "1Address00000000", "bitcoin:1Address00000000", 900_000) }
        val premium = premium(PremiumData(invoices = invoices))
        val first = License(KEY, 1, 3)
        val second = License("GTA-ZZZ123-DEF456-GHI789-JKL012", 1, 3)
        api.status = PaymentStatus.Complete(first)
        assertTrue(premium.check("a"))
        // The first completion stores the license and drops the paid invoice "a", which leaves
        // "b".
        assertEquals(PremiumData(license = first, invoices = invoices.drop(1)), premium.data.value)
        api.status = PaymentStatus.Complete(second)
        assertTrue(premium.check("b"))
        // A license is already held, so the second completion keeps the first one and files the
        // new license under recovered, removing "b" as well.
        assertEquals(PremiumData(license = first, recovered = listOf(second)), premium.data.value)
    }

    @Test
    fun restoreChecksTheKeyAndClearsTheAttemptOnlyWhenRefused() = runBlocking {
        val premium = premium()
        // The short key is refused locally with a message and no API call.
        premium.restore("GTA-123", legacyActive = false)
        assertEquals("Enter a complete GTA activation key.", premium.message.value)
        assertEquals(0, api.calls)

        // A failure that is not a refusal keeps the attempt, and the retry reuses its id.
        api.failure = PaymentHttpError(503)
        // Lowercase and surrounding spaces are accepted. The check below finds KEY saved as it
        // stands, so the input is trimmed and uppercased.
        premium.restore(" ${KEY.lowercase()} ", legacyActive = false)
        api.failure = IOException("offline")
        premium.restore(KEY, legacyActive = false)
        assertEquals(KEY, premium.data.value.restore?.key)
        // Both requests carry the same key and id, so a retry reuses the saved attempt instead of
        // making a new one.
        assertEquals(api.attempts[0], api.attempts[1])
        premium.restore("GTA-ZZZ123-DEF456-GHI789-JKL012", legacyActive = false)
        assertEquals("Retry or abandon the saved restore before using another key.", premium.message.value)

        // 404 and 409 count as refusals: each one clears the saved attempt and sets its own
        // message, so each round starts without an attempt.
        for ((code, text) in listOf(404 to "Activation key is invalid.", 409 to "This key has reached its activation limit.")) {
            api.failure = PaymentHttpError(code)
            premium.restore(KEY, legacyActive = false)
            assertEquals(text, premium.message.value)
            assertNull(premium.data.value.restore)
        }

        api.failure = null
        premium.restore(KEY, legacyActive = false)
        // Success stores the returned license and clears the restore attempt.
        assertEquals(PremiumData(license = License(KEY, 1, 3)), premium.data.value)
    }

    @Test
    fun unreadableStoreDisablesEveryAction() = runBlocking {
        // The store holds a license, but read throws, so BitcoinPremium starts from empty data and
        // reports storage as unavailable.
        val store = MemoryStore(PremiumData(license = License(KEY, 1, 3)), unreadable = true)
        val premium = BitcoinPremium(api, store) { clock }
        assertFalse(premium.storageAvailable)
        premium.create()
        premium.restore(KEY, legacyActive = false)
        assertEquals(0, api.calls)
        assertEquals(PremiumData(), premium.data.value)
        // Nothing was written back, so the license in the store is untouched.
        assertEquals(PremiumData(license = License(KEY, 1, 3)), store.saved)
    }
}
