/*
 * Checks that a SafeApiClient built with no arguments reaches the backend started by
 * TestBackend.start. The test runs under the plain Application class rather than the app's own
 * runner.
 */
package ru.dorvolia.android.data.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.dorvolia.android.testing.TestBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SafeApiClientTest {
    @Test
    fun probeReachesTheBackendNamedBySetting() = runBlocking {
        TestBackend.start()
        val result = SafeApiClient().probeBackend()
        // result.toString() is the assertion message, so a failing run shows the Failure's text.
        assertTrue(result.toString(), result is ApiResult.Success)
    }
}
