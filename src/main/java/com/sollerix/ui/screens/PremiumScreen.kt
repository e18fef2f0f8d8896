/*
 * Compose screens for buying lifetime Premium with a Bitcoin invoice or restoring it with an
 * activation key. PremiumScreen collects BitcoinPremium's data, busy, message and statuses flows
 * and shows, in order, the license, the restore form and the saved invoices. Actions run on the
 * application's premiumScope, not on a scope tied to this composition. While the screen is
 * resumed, pollInvoices ticks the clock and checks the invoices, and "check now" taps reach it
 * through a conflated channel. InvoiceDetails renders the address, amount, a ZXing QR bitmap and a wallet
 * intent, and copy puts values on the clipboard, marking activation keys as sensitive.
 */
package com.sollerix.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.sollerix.RadioApplication
import com.sollerix.data.BitcoinPremium
import com.sollerix.data.Invoice
import com.sollerix.data.License
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Calls recoverSavedOnLaunch(premium) on each resume, but only while enabled is true. Changing owner, premium
 * or enabled restarts the effect.
 */
@Composable
internal fun RecoverPremiumOnLaunch(premium: BitcoinPremium, enabled: Boolean) {
    // Runs recovery each time the owner is resumed.
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(owner, premium, enabled) {
        if (!enabled) return@LaunchedEffect
        // repeatOnLifecycle cancels the block when the owner leaves RESUMED, so a recovery still
        // running at pause is cancelled and started again on the next resume.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            recoverSavedOnLaunch(premium)
        }
    }
}

/**
 * When restoreKeyView is true the restore form is shown and payment polling is skipped. When
 * fullUnlocked is true, the purchase and restore paths are hidden behind the Play message.
 */
@Composable
fun PremiumScreen(
    premium: BitcoinPremium,
    restoreKeyView: Boolean,
    fullUnlocked: Boolean,
    onBack: () -> Unit
) {
    val data by premium.data.collectAsState()
    val busy by premium.busy.collectAsState()
    val message by premium.message.collectAsState()
    val statuses by premium.statuses.collectAsState()
    val owner = LocalLifecycleOwner.current
    // Requires the application class to be RadioApplication. Any other class makes this cast
    // throw.
    val application = LocalContext.current.applicationContext as RadioApplication
    val scope = application.premiumScope
    // Plain remember, not saveable. Every pass of the loop below overwrites it, and each change
    // recomposes the screen about four times a second.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val key = remember { mutableStateOf("") }
    // Saveable, so the chosen invoice survives configuration changes. Null means "show the newest
    // invoice".
    val selectedInvoiceId = rememberSaveable { mutableStateOf<String?>(null) }
    // CONFLATED keeps only the latest id. Several taps that land before the loop receives collapse
    // into one request.
    val pollRequests = remember { Channel<String>(Channel.CONFLATED) }

    // While resumed, ticks the clock and checks payment status, at once on request. In restore
    // mode the clock still ticks, but no invoice is polled.
    LaunchedEffect(owner, premium, restoreKeyView) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            pollInvoices(restoreKeyView, premium, now, pollRequests)
        }
    }
    // Falls back to the last invoice when nothing is selected or the saved id no longer exists.
    // The result is null only when there are no invoices.
    val invoice = data.invoices.firstOrNull { it.id == selectedInvoiceId.value }
        ?: data.invoices.lastOrNull()

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The first matching case wins, so a stored license outranks a Play purchase, and both
            // outrank the restore title.
            Text(
                when {
                    data.license != null -> "Premium Unlocked"
                    fullUnlocked -> "Premium active"
                    restoreKeyView -> "Restore Premium with Activation Key"
                    else -> "Unlock Premium with Bitcoin"
                },
                style = MaterialTheme.typography.headlineSmall
            )
            // Without storage, the restore form and the whole invoice section stay hidden, because
            // both check storageAvailable.
            if (!premium.storageAvailable) {
                Text("Secure Premium storage is unavailable on this installation.")
            }
            if (data.license != null) {
                Text("Lifetime Premium is active on this installation and works offline.")
                LicenseDetails(data.license!!)
                // Licenses from extra recovered payments are listed under the main one, each with
                // its own key and activation count.
                data.recovered.forEach {
                    Text("Additional recovered payment", style = MaterialTheme.typography.titleMedium)
                    LicenseDetails(it)
                }
            } else if (fullUnlocked) {
                Text(
                    "Lifetime Premium from your previous Google Play purchase is active. " +
                        "This purchase did not issue a Bitcoin activation key."
                )
            } else {
                if (restoreKeyView && premium.storageAvailable) {
                    // A saved restore attempt takes priority over typed text. Its key fills the
                    // field, the field is locked, and Restore resends that same key.
                    val attempt = data.restore
                    Text(
                        "Enter your GTA activation key to activate lifetime Premium " +
                            "on this installation."
                    )
                    OutlinedTextField(
                        value = attempt?.key ?: key.value,
                        onValueChange = { key.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && attempt == null,
                        label = { Text("Activation key") },
                        singleLine = true
                    )
                    // Enabled when a saved attempt exists or the typed key is not blank. For
                    // example, "  " with no attempt leaves the button disabled.
                    Button(
                        onClick = {
                            val value = attempt?.key ?: key.value
                            scope.launch { restorePurchase(premium, value, application) }
                        },
                        enabled = !busy && (attempt != null || key.value.isNotBlank())
                    ) {
                        Text(if (attempt == null) "Restore Premium" else "Retry saved restore")
                    }
                    if (attempt != null) {
                        Text(
                            "If the server already processed this restore, starting a new " +
                                "attempt can use another activation."
                        )
                        // Discards the saved attempt so a different key can be entered. The
                        // warning above explains why this is a separate step.
                        OutlinedButton(
                            onClick = { scope.launch { abandonRestore(premium) } },
                            enabled = !busy
                        ) { Text("Start a new restore attempt") }
                    }
                }
            }

            // Invoices stay visible even after Premium is unlocked, so a payment can still be
            // checked. Only the payable flag passed below changes.
            if (!restoreKeyView && premium.storageAvailable) {
                invoice?.let { record ->
                    if (data.invoices.size > 1) {
                        Text("Saved invoices")
                        /**
                         * Lists the newest invoice first, labelled by amount and the last eight
                         * characters of its id.
                         */
                        data.invoices.asReversed().forEach { saved ->
                            OutlinedButton(onClick = { selectedInvoiceId.value = saved.id }) {
                                Text(
                                    "${saved.amount} BTC · ${saved.id.takeLast(8)}" +
                                        if (saved.id == record.id) " · Selected" else ""
                                )
                            }
                        }
                    }
                    // Payment details are shown only when there is no license, no Play purchase,
                    // and the invoice is still payable at the current tick.
                    InvoiceDetails(
                        record,
                        now.value,
                        !fullUnlocked && data.license == null && record.payable(now.value),
                        statuses[record.id]
                    )
                    // Because now changes every 250 ms, this button's enabled state is rechecked
                    // as often. trySend on a conflated channel never suspends.
                    OutlinedButton(
                        onClick = { pollRequests.trySend(record.id) },
                        enabled = !busy && premium.pollWaitMillis() == 0L
                    ) {
                        Text("Check payment now")
                    }
                }
                if (!fullUnlocked && data.license == null) {
                    if (data.restore != null) {
                        Text(
                            "Retry or abandon your saved restore in Settings before " +
                                "creating a new invoice."
                        )
                    } else if (data.invoices.none { it.payable(now.value) }) {
                        Button(
                            onClick = {
                                selectedInvoiceId.value = null
                                scope.launch { createIfNotUnlocked(application, premium) }
                            },
                            enabled = !busy
                        ) {
                            Text(
                                when {
                                    busy -> "Please wait…"
                                    invoice == null -> "Create Bitcoin invoice"
                                    else -> "Create a new invoice"
                                }
                            )
                        }
                    }
                }
            }
            message?.let {
                // A polite live region lets accessibility services announce each new message
                // without interrupting.
                Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
            OutlinedButton(onClick = onBack) { Text("Back") }
        }
    }
}

/**
 * Renders one invoice. The payment controls appear only when payable is true.
 */
@Composable
private fun InvoiceDetails(
    invoice: Invoice,
    now: Long,
    payable: Boolean,
    status: String?
) {
    val context = LocalContext.current
    // Keyed on the invoice id, so switching to another invoice clears a previous wallet error.
    val walletError = remember(invoice.id) { mutableStateOf(false) }
    val remaining = invoice.secondsLeft(now)
    // Formats seconds as minutes:seconds. For example, 125 becomes "2:05".
    val remainingText = "${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}"

    Text(
        "${invoice.amount} BTC",
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        status ?: "Waiting to check payment",
        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    )

    // For an unpayable invoice this returns early after the amount and status, hiding the address,
    // QR code and wallet button.
    if (!payable) {
        Text("Do not send payment to this invoice. If you already paid, you can still check its status.")
        return
    }
    Text("Pay the exact amount using on-chain Bitcoin only. Time remaining: $remainingText")
    SelectionContainer {
        Text(invoice.address)
    }
    OutlinedButton(
        onClick = {
            copy(context, "Bitcoin address", invoice.address)
        }
    ) { Text("Copy Bitcoin address") }
    OutlinedButton(
        onClick = {
            copy(context, "BTC amount", invoice.amount)
        }
    ) { Text("Copy BTC amount") }
    // The bitmap is built once per URI. If encoding throws, qr is null and the image is left out.
    val qr = remember(invoice.uri) { runCatching { bitcoinQr(invoice.uri) }.getOrNull() }
    if (qr != null) {
        Image(
            bitmap = qr.asImageBitmap(),
            contentDescription = "Bitcoin payment QR code",
            modifier = Modifier.size(224.dp)
        )
    }
    Button(
        onClick = {
            // Only open a wallet while the invoice can still be paid.
            if (invoice.payable(System.currentTimeMillis())) {
                try {
                    // A missing handler and a refused launch both end up showing the same fallback
                    // text below.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice.uri)))
                } catch (_: ActivityNotFoundException) {
                    walletError.value = true
                } catch (_: SecurityException) {
                    walletError.value = true
                }
            }
        }
    ) { Text("Open in Bitcoin wallet") }
    if (walletError.value) {
        Text(
            "No compatible wallet could open this invoice. Use the QR code " +
                "or copy the payment details."
        )
    }
}

/**
 * Encodes the payment URI as a QR matrix requested at 384 by 384 pixels.
 */
fun bitcoinQrMatrix(uri: String): BitMatrix =
    QRCodeWriter().encode(
        uri,
        BarcodeFormat.QR_CODE,
        384,
        384
    )

private fun bitcoinQr(uri: String): Bitmap {
    val matrix = bitcoinQrMatrix(uri)
    // Fills the pixels row by row: x is index % width and y is index / width. With width 384,
    // index 385 maps to (1, 1). Set modules are opaque black and all others opaque white.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
private fun LicenseDetails(license: License) {
    val context = LocalContext.current
    SelectionContainer { Text(license.key, style = MaterialTheme.typography.titleMedium) }
    OutlinedButton(
        onClick = {
            copy(context, "Activation key", license.key, sensitive = true)
        }
    ) { Text("Copy activation key") }
    Text("${license.used} of ${license.maximum} activations used.")
    Text("Save this key for a reinstall or device change. There is no email or account recovery.")
}

private fun copy(
    context: Context,
    label: String,
    value: String,
    sensitive: Boolean = false
) {
    val data = ClipData.newPlainText(label, value)
    if (sensitive) {
        // Marks the clip as sensitive. On Android versions that read this extra, the clipboard
        // preview hides the value.
        data.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
    // Android 13+ shows its own clipboard confirmation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
