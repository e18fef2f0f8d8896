package com.sollerix.ads

import androidx.test.core.app.ApplicationProvider
import com.sollerix.RadioApplication
import com.sollerix.host.Host
import com.sollerix.host.PromoSite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6's fallback: the promo video is fetched from the app's site (stand-in) into the cache. */
@RunWith(RobolectricTestRunner::class)
class PromoCacheTest {
    @Test
    fun promoCacheFetchesThePromoVideoFromTheAppsSite() {
        Host.install()
        val app = ApplicationProvider.getApplicationContext<RadioApplication>()
        PromoCache.file(app).delete()
        runBlocking { PromoCache.refresh(app) }
        assertArrayEquals(PromoSite.video, PromoCache.file(app).readBytes())
    }
}
