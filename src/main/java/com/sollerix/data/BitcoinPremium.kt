/*
 * Manages a Bitcoin premium purchase and activation-key restore as one persisted PremiumData, read
 * once at construction and published through StateFlows. Every change runs inside operate, which
 * holds lock so only one change runs at a time. save writes the store and then publishes the new
 * data. User actions (create, restore, abandonRestore) raise busy and are dropped while another is
 * running. Status checks run quietly, skip while a user action waits, and back off after rate
 * limiting.
 */
package com.sollerix.data

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Owns serialized BTC creation, polling, restore, and retry-identity state. */
class BitcoinPremium internal constructor(
    private val api: PremiumApi,
    private val store: PremiumStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * If this read throws, storageAvailable is false and operate returns at once, so the default
     * PremiumData is shown but never written over the unreadable store.
     */
    private val initial = runCatching { store.read() }
    val storageAvailable = initial.isSuccess
    private val _data = MutableStateFlow(initial.getOrDefault(PremiumData()))
    internal val data: StateFlow<PremiumData> = _data.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses.asStateFlow()
    private val lock = Mutex()
    private val userAction = Mutex()
    private val startup = Mutex()
    private var checkedOnLaunch = false
    /**
     * This is a time in now() milliseconds before which checks are skipped. It is set one minute
     * ahead after a 429.
     */
    private var pollAfter = 0L

    /**
     * With pollAfter 160_000 and now 100_000 this gives 60_000. Once the deadline passes it gives
     * 0.
     */
    fun pollWaitMillis(): Long = (pollAfter - now()).coerceAtLeast(0)

    suspend fun checkSavedOnLaunch() {
        // The startup mutex keeps a second pass from running at the same time.
        if (!startup.tryLock()) return
        try {
            if (checkedOnLaunch) return
            // create appends new invoices, so this checks the newest first. A 429 during a check
            // sets a backoff that breaks the loop, and checkedOnLaunch is still set, so the
            // remaining invoices are not checked again by this method.
            for (invoice in data.value.invoices.asReversed()) {
                if (pollWaitMillis() > 0L) break
                check(invoice.id)
            }
            checkedOnLaunch = true
        } finally {
            startup.unlock()
        }
    }

    /**
     * The write comes first, so an IOException leaves _data unchanged. NonCancellable keeps a
     * cancelled caller from writing the store without updating the flow.
     */
    private suspend fun save(next: PremiumData) = withContext(NonCancellable) {
        store.write(next)
        _data.value = next
    }

    private suspend fun operate(showBusy: Boolean = true, action: suspend () -> Unit) {
        if (!storageAvailable) return
        if (showBusy) {
            // tryLock drops a second tap instead of queueing it. Background checks take only lock
            // and wait for it.
            if (!userAction.tryLock()) return
            _busy.value = true
            _message.value = null
            try {
                lock.withLock { action() }
            } finally {
                _busy.value = false
                userAction.unlock()
            }
        } else lock.withLock { action() }
    }

    suspend fun create() = operate {
        val current = data.value
        // A license, a pending restore, or an invoice that is still payable each block creating
        // another invoice.
        if (current.license != null || current.restore != null) return@operate
        if (current.invoices.any { it.payable(now()) }) return@operate
        try {
            val invoice = api.create()
            save(current.copy(invoices = current.invoices + invoice))
        } catch (e: PaymentHttpError) {
            _message.value = if (e.code == 429) "Too many invoices. Wait before trying again."
            else "Could not create an invoice. Try again."
        } catch (e: IOException) {
            _message.value = "Could not create or save the invoice. Try again."
        }
    }

    suspend fun check(id: String): Boolean {
        var checked = false
        // Status checks run without the busy overlay.
        operate(showBusy = false) {
            if (pollWaitMillis() > 0L) return@operate
            // A user action raises busy before it waits on lock. This makes the check skip its
            // network call so that action can go next.
            if (busy.value) return@operate
            val current = data.value
            val invoice = current.invoices.firstOrNull { it.id == id } ?: return@operate
            var text = "Could not check payment. Try again shortly."
            try {
                val status = api.status(invoice)
                text = when (status) {
                    PaymentStatus.Pending -> "Awaiting payment confirmation"
                    PaymentStatus.Expired -> {
                        // The invoice is written only the first time it is seen expired, which
                        // avoids repeated identical saves.
                        if (!invoice.expired) save(current.copy(invoices = current.invoices.map {
                            if (it.id == id) it.copy(expired = true) else it
                        }))
                        "Invoice expired"
                    }
                    PaymentStatus.Unknown -> "Payment status unavailable. Checking again."
                    is PaymentStatus.Complete -> {
                        if (current.license == null) {
                            save(current.copy(
                                license = status.license,
                                invoices = current.invoices.filter { it.id != id },
                            ))
                        } else {
                            // A payment completed while a license already exists is kept in
                            // recovered. Deduplicating by key stops a repeated completion from
                            // adding the same license twice.
                            val recovered = (current.recovered + status.license).distinctBy { it.key }
                            save(current.copy(
                                invoices = current.invoices.filter { it.id != id },
                                recovered = recovered,
                            ))
                        }
                        "Payment confirmed"
                    }
                }
                // This is reached only when the status call and any save succeed. Otherwise the
                // caught error leaves checked false.
                checked = true
            } catch (e: PaymentHttpError) {
                if (e.code == 429) pollAfter = now() + 60_000
            } catch (e: IOException) {
                // The failure text above is reported below.
            }
            // Each invoice id keeps only its latest status text.
            _statuses.value += id to text
        }
        return checked
    }

    suspend fun restore(input: String, legacyActive: Boolean) = operate {
        val current = data.value
        if (legacyActive || current.license != null) return@operate
        // Input like " abc " becomes "ABC" before the pattern test.
        val key = input.trim().uppercase()
        if (!activationKeyPattern.matches(key)) {
            _message.value = "Enter a complete GTA activation key."
            return@operate
        }
        if (current.restore != null && current.restore.key != key) {
            _message.value = "Retry or abandon the saved restore before using another key."
            return@operate
        }
        // Reusing the saved attempt keeps the same UUID across retries of one key.
        val attempt = current.restore ?: RestoreAttempt(key, UUID.randomUUID().toString())
        try {
            // The attempt is persisted before the request, so a later retry sends the same
            // identity.
            if (current.restore == null) save(current.copy(restore = attempt))
            val license = api.restore(attempt)
            // data.value is read again because the save above replaced current.
            save(data.value.copy(license = license, restore = null))
        } catch (e: PaymentHttpError) {
            _message.value = when (e.code) {
                404 -> "Activation key is invalid."
                409 -> "This key has reached its activation limit."
                429 -> "Too many restore attempts. Wait before retrying."
                else -> "Restore unavailable. Retry this attempt."
            }
            // Only an invalid key or an exhausted key clears the attempt. Other failures keep it
            // so the retry reuses it.
            if (e.code == 404 || e.code == 409) {
                try {
                    save(data.value.copy(restore = null))
                } catch (saveError: IOException) {
                    _message.value = "Could not clear the saved attempt. Try again."
                }
            }
        } catch (e: IOException) {
            _message.value = "Could not complete the restore. Retry this attempt."
        }
    }

    suspend fun abandonRestore() = operate {
        try {
            // This clears the restore whether or not one is saved.
            save(data.value.copy(restore = null))
        } catch (e: IOException) {
            _message.value = "Could not clear the saved attempt. Try again."
        }
    }
}

/** Matches activation keys: GTA, then four dash-led groups of six uppercase letters or digits. */
val activationKeyPattern = Regex("GTA(?:-[A-Z0-9]{6}){4}")
