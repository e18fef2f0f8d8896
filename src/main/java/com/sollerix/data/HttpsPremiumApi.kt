/*
 * Talks to the payment server over HTTPS to create Bitcoin invoices, poll their status and restore
 * licenses from an activation key. Each public method builds a JSON body and passes it to post
 * with a parser lambda. post makes one blocking POST on the IO dispatcher, caps request and
 * response sizes, and hands the parsed object to that lambda. Transport, size, HTTP-status and
 * parse failures all surface as exceptions thrown from the suspending call.
 */
package com.sollerix.data

import java.io.IOException
import java.math.BigDecimal
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class HttpsPremiumApi : PremiumApi {
    /**
     * Every field is checked before an Invoice is built, so a malformed or inconsistent reply
     * fails here and is never shown for payment.
     */
    override suspend fun create(): Invoice = post("payments/create", JSONObject()) {
        val amount = text(it, "amount_btc")
        val address = text(it, "payment_address")
        val uri = text(it, "payment_url")
        val parsed = try { URI(uri) } catch (_: URISyntaxException) { throw IOException("Invalid Bitcoin URI") }
        // Only an Int passes; a string or fractional value becomes null and is rejected below.
        val expires = it.get("expires_in_seconds") as? Int
        // The amount must be positive with at most 8 decimals, and the URI must use the bitcoin
        // scheme with its part before any query equal to the address; for example,
        // bitcoin:ADDR?amount=0.1 passes only if the address is ADDR.
        if (text(it, "status") != "pending" || expires == null || expires <= 0 ||
            amount.length > 32 || !amount.matches(Regex("[0-9]+(?:[.][0-9]{1,8})?")) ||
            BigDecimal(amount).signum() <= 0 ||
            !address.matches(Regex("[A-Za-z0-9]{14,90}")) || uri.length > 2048 ||
            parsed.scheme != "bitcoin" ||
            parsed.rawSchemeSpecificPart.substringBefore('?') != address ||
            parsed.rawFragment != null) {
            throw IOException("Invalid Bitcoin invoice")
        }
        // Expiry is stored as an absolute wall-clock time: expires_in_seconds of 900 gives now
        // plus 900000 ms.
        Invoice(text(it, "invoice_id"), text(it, "claim_token"), amount,
            address, uri, System.currentTimeMillis() + expires * 1_000L)
    }

    override suspend fun status(invoice: Invoice): PaymentStatus =
        post("payments/status", JSONObject()
            .put("invoice_id", invoice.id)
            .put("claim_token", invoice.token)) {
            // An unrecognised status string maps to Unknown instead of failing.
            when (text(it, "status")) {
                "pending" -> PaymentStatus.Pending
                "expired" -> PaymentStatus.Expired
                "complete" -> PaymentStatus.Complete(license(it, text(it, "activation_key")))
                else -> PaymentStatus.Unknown
            }
        }

    override suspend fun restore(attempt: RestoreAttempt): License =
        post("licenses/restore", JSONObject()
            .put("activation_key", attempt.key)
            .put("request_id", attempt.id)) {
            // Only a JSON boolean true confirms the restore; a missing field or the string "true"
            // fails.
            if (it.get("activated") != true) throw IOException("Restore was not confirmed")
            license(it, attempt.key)
        }

    /**
     * Runs on the IO dispatcher, so the blocking connection never holds the caller's thread.
     */
    private suspend fun <T> post(path: String, body: JSONObject, read: (JSONObject) -> T): T =
        withContext(Dispatchers.IO) {
        suspendCancellableCoroutine { continuation ->
        val connection = URL("https://payments.shop.example/$path")
            .openConnection() as HttpsURLConnection
        // The cancel handler only schedules the disconnect on IO, because it may run on whichever
        // thread cancels.
        continuation.invokeOnCancellation {
            Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable { connection.disconnect() })
        }
        // If cancellation came before the handler was registered, close at once and return without
        // resuming.
        if (!continuation.isActive) {
            connection.disconnect()
            return@suspendCancellableCoroutine
        }
        // runCatching turns success or any thrown exception into a Result, the connection is
        // disconnected either way, and that Result resumes the coroutine.
        runCatching {
            // Redirects are not followed, so a 3xx reply fails the 2xx check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            val bytes = body.toString().toByteArray()
            // Caps the encoded body before anything is sent.
            if (bytes.size > 4_096) throw IOException("Oversized payment request")
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            if (code !in 200..299) throw PaymentHttpError(code)
            val text = connection.inputStream.use { stream ->
                // One byte beyond the limit, so a full buffer means the response was too large.
                val output = ByteArray(16_385)
                var offset = 0
                // Loops because a single read may return fewer bytes than requested.
                while (offset < output.size) {
                    val read = stream.read(output, offset, output.size - offset)
                    if (read == -1) break
                    offset += read
                }
                // For example, a 16384-byte reply is accepted, while 16385 or more bytes fill the
                // buffer and throw.
                if (offset == output.size) throw IOException("Oversized payment response")
                String(output, 0, offset)
            }
            // Errors thrown inside read are also caught here, so the caller sees a single
            // IOException type for bad data.
            try { read(JSONObject(text)) } catch (_: JSONException) {
                throw IOException("Malformed payment data")
            } catch (_: IllegalArgumentException) {
                throw IOException("Malformed payment data")
            }
        }.also { connection.disconnect() }.let(continuation::resumeWith)
    }
    }
}
