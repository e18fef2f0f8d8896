/*
 * Keeps the promo video that ListeningReward plays when no ad is ready: one file in the app's
 * files directory, downloaded from the app's site into a temporary file and moved over the cached
 * one only once the download is complete, so a failed download leaves the old promo in place.
 */
package com.sollerix.ads

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PromoCache {
    private const val PROMO_URL = "https://radio-app.example/promo/promo.mp4"

    fun file(context: Context): File = File(context.filesDir, "promo.mp4")

    /** Failures are dropped: the caller simply tries again later. */
    suspend fun refresh(context: Context) {
        withContext(Dispatchers.IO) {
            val target = file(context)
            val part = File(target.path + ".part")
            try {
                val connection = URL(PROMO_URL).openConnection() as HttpsURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                try {
                    if (connection.responseCode != HttpsURLConnection.HTTP_OK) return@withContext
                    connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
                if (!part.renameTo(target)) part.delete()
            } catch (_: IOException) {
                part.delete()
            }
        }
    }
}
