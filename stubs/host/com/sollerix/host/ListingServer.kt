/*
 * Stand-in for a plain web server publishing a folder of station files (remote and import
 * sources): HTTP on 127.0.0.1 at a random port, files as they are, folders as an HTML index of
 * <a href> links like python3 -m http.server's.
 */
package com.sollerix.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLEncoder
import java.util.concurrent.Executors

object ListingServer {
    /** Serves [root] until the JVM ends; returns its base URL "http://127.0.0.1:PORT/". */
    fun serve(root: File): String {
        val base = root.canonicalFile
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-listing").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                val file = File(base, path).canonicalFile
                when {
                    !file.path.startsWith(base.path) || !file.exists() -> Host.reply(it, 404, ByteArray(0), "text/plain")
                    file.isDirectory -> {
                        val links = file.listFiles().orEmpty().sortedBy { f -> f.name.lowercase() }.joinToString("") { f ->
                            val name = f.name + if (f.isDirectory) "/" else ""
                            val href = URLEncoder.encode(f.name, "UTF-8").replace("+", "%20") + if (f.isDirectory) "/" else ""
                            "<li><a href=\"$href\">$name</a></li>\n"
                        }
                        val html = "<!DOCTYPE HTML>\n<html><head><meta charset=\"utf-8\"><title>Directory listing for $path</title></head>\n" +
                            "<body><h1>Directory listing for $path</h1><hr><ul>\n$links</ul><hr></body></html>\n"
                        Host.reply(it, 200, html.toByteArray(), "text/html; charset=utf-8")
                    }
                    else -> Host.reply(it, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                }
            }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }
}
