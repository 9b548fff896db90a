package ru.dorvolia.android.ui.profile

import android.content.Intent
import android.net.Uri
import android.content.ComponentName
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import ru.dorvolia.android.player.PlaybackService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.auth.AuthApi
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class YandexCallbackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /** TestBackend.bindPlaybackService, keeping the service so its media session is released after the test. */
    private fun bindPlayback(): ServiceController<PlaybackService> {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
        return service
    }

    @Test
    fun callbackLinkSignsInAndOpensTheProfile() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // What MainActivity.launchYandex does before the browser opens the stand-in's start URL.
        app.auth.beginYandexLogin()
        val start = URL(AuthApi.YANDEX_START_URL).openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        val callback = start.getHeaderField("Location")
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(callback))
        val playback = bindPlayback()
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.mainClock.advanceTimeBy(4_000)
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Гость Яндекса").fetchSemanticsNodes().isNotEmpty() }
            assertEquals("yandex-user@example.com", app.auth.state.value.user?.email)
        }
        playback.destroy()
    }
}
