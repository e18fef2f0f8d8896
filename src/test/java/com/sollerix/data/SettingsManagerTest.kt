/*
 * Checks SettingsManager over freshly reset DataStore instances. The tests cover moving old
 * settings into the current store and the rule that listening and extra time stored under another
 * day read as zero. freshProcessState runs before each test, so each test builds its stores anew.
 */
package com.sollerix.data

import com.sollerix.freshProcessState
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun freshStores() = freshProcessState()

    @Test
    fun migrationDropsTheOldUnlockFlagWhichStillUnlocks() = runBlocking {
        // Writes to the old store before any SettingsManager exists, so building one below is what
        // carries these values over.
        app.legacySettings.edit {
            it[legacyUnlockKey] = true
            it[stringPreferencesKey("remote_url")] = "http://old.example/"
        }
        val settings = SettingsManager(app)
        assertEquals("http://old.example/", settings.remoteUrl.first())
        // The unlock flag is not copied into the new store, yet both unlock flows below still read
        // true.
        assertNull(app.dataStore.data.first()[legacyUnlockKey])
        assertTrue(settings.legacyPlayUnlocked.first())
        assertTrue(settings.isFullUnlocked.first())
    }

    @Test
    fun timeStoredYesterdayDoesNotCountToday() = runBlocking {
        val settings = SettingsManager(app)
        val today = LocalDate.now()
        // Both values are stored under yesterday's date, so today's readings stay zero even though
        // 45 and 30 were written.
        settings.updateListenTime(today.minusDays(1).toString(), 45)
        settings.addExtraTime(today.minusDays(1).toString(), 30)
        assertEquals(0, settings.listenTimeToday.first())
        assertEquals(0, settings.extraTimeGranted.first())
        // Reads 1, not 46, so yesterday's 45 is not added to today's total.
        settings.updateListenTime(today.toString(), 1)
        settings.addExtraTime(today.toString(), 30)
        assertEquals(1, settings.listenTimeToday.first())
        assertEquals(30, settings.extraTimeGranted.first())
    }
}
