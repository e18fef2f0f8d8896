/*
 * Stand-in for the app's own site https://radio-app.example (served by Host): serves the promo
 * video PromoCache downloads, a tiny placeholder clip (stubs/host/promo.mp4, 1 s of black, silent).
 */
package com.sollerix.host

import com.sun.net.httpserver.HttpExchange
import java.io.File

object PromoSite {
    const val PATH = "/promo/promo.mp4"

    /** The served bytes (read from the project root, the tests' working directory). */
    val video: ByteArray get() = File("stubs/host/promo.mp4").readBytes()

    internal fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET" && exchange.requestURI.path == PATH) Host.reply(exchange, 200, video, "video/mp4")
        else Host.reply(exchange, 404, ByteArray(0), "text/plain")
    }
}
