/*
 * Checks that AppSettings writes its state to the DataStore preferences and that a new instance
 * reads it back. Values that cannot be parsed must fall back to the defaults. Each test runs in
 * awaitOffMain on Dispatchers.Default, because the settings' scope runs on the main looper, which
 * Robolectric advances only when the test idles it. Each instance is awaited with awaitLoaded
 * before its state is used.
 */
package ru.dorvolia.android.data.settings

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class AppSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun storedSettingsAreReadBackByANewInstance() = awaitOffMain {
        val settings = app.settings
        settings.awaitLoaded()
        settings.setTheme(ThemeChoice.AMOLED)
        settings.setReduceMotion(true)
        settings.setHideSplashStatistics(true)
        settings.setBookScreenTimeout(ReaderScreenTimeout.NEVER)
        // flush is awaited so the new instance reads the written values.
        settings.flush()
        val again = AppSettings(app)
        again.awaitLoaded()
        val state = again.state.value
        assertEquals(ThemeChoice.AMOLED, state.theme)
        assertTrue(state.reduceMotion && state.hideSplashStatistics)
        assertEquals(ReaderScreenTimeout.NEVER, state.bookScreenTimeout)
        // The original instance's state must equal the state read back by the new one.
        assertEquals(state, settings.state.value)
    }

    @Test
    fun unknownOrMistypedValuesFallBackToDefaults() = awaitOffMain {
        app.settings.awaitLoaded()
        // Strings are written straight into the store, bypassing AppSettings: an unknown theme
        // name, and text where true or false is expected.
        app.appSettingsData.edit {
            it[stringPreferencesKey("theme")] = "PURPLE"
            it[stringPreferencesKey("reduce_motion")] = "yes"
            it[stringPreferencesKey("analytics_enabled")] = "no"
        }
        val settings = AppSettings(app)
        settings.awaitLoaded()
        // The unknown theme name gives SYSTEM, and the mistyped flags read as false.
        assertEquals(ThemeChoice.SYSTEM, settings.state.value.theme)
        assertFalse(settings.state.value.reduceMotion)
        assertFalse(settings.state.value.analyticsEnabled)
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the app's scope runs there). */
    private fun <T> awaitOffMain(block: suspend () -> T): T {
        // The block runs on Dispatchers.Default while this thread idles the main looper every 10
        // ms until the block completes.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has already completed, so runBlocking only returns its value or rethrows its
        // exception.
        return runBlocking { job.await() }
    }
}
