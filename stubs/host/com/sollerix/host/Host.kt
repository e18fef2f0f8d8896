/*
 * Stand-in for the outside world of a phone under Robolectric (test support, never app code): the
 * phone's "AndroidKeyStore" provider, its MP3 decoder, and the HTTPS servers the app reaches
 * (payments.shop.example: PaymentServer; radio-app.example: PromoSite) on 127.0.0.1:443. The test
 * JVM maps those names to 127.0.0.1 and trusts the certificate in -Dstub.tls.keystore.
 */
package com.sollerix.host

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Host {
    /** Safe to call in every test: the decoder is registered each time (shadows reset per test), the rest once per JVM. */
    fun install() {
        // Robolectric loads this class once per sandbox, so JVM-wide state is keyed in System properties
        // (and the lock is an interned string, one per JVM).
        synchronized("stub.host.lock".intern()) {
            if (Security.getProvider(AndroidKeyStoreStandIn.NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
            if (System.getProperty("stub.host.started") == null) {
                startHttps()
                System.setProperty("stub.host.started", "true")
            }
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("fake.mp3.decoder").setIsEncoder(false)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") })
                        .setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>())
                        .build())
                .build())
        ShadowMediaCodec.addDecoder("fake.mp3.decoder",
            ShadowMediaCodec.CodecConfig(8192, 8192) { _, out -> while (out.hasRemaining()) out.put(0) })
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** A JVM-wide object (survives Robolectric's per-sandbox class loaders); use JDK types only. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> shared(name: String, create: () -> T): T =
        System.getProperties().computeIfAbsent("stub.host.$name") { create() } as T

    private fun startHttps() {
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.tls.keystore")).inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE")
        managers.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(managers.keyManagers, null, null)
        // Robolectric puts Conscrypt first, and the JDK's TLS classes (HttpsServer's) then fail to
        // initialise on its EC parameters: initialise them once without it.
        val conscrypt = Security.getProviders().indexOfFirst { it.name == "Conscrypt" }
        if (conscrypt >= 0) {
            val provider = Security.getProviders()[conscrypt]
            Security.removeProvider(provider.name)
            try { tls.createSSLEngine() } finally { Security.insertProviderAt(provider, conscrypt + 1) }
        }
        // Another test JVM on this machine may hold the port for a while: wait for it (up to 10 min).
        val deadline = System.currentTimeMillis() + 600_000
        var server: HttpsServer? = null
        while (server == null) {
            try { server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0) } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(1_000)
            }
        }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-https").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            exchange.use {
                when (it.requestHeaders.getFirst("Host")?.substringBefore(':')) {
                    "payments.shop.example" -> PaymentServer.handle(it)
                    "radio-app.example" -> PromoSite.handle(it)
                    else -> reply(it, 404, ByteArray(0), "text/plain")
                }
            }
        }
        server.start()
    }

    internal fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
