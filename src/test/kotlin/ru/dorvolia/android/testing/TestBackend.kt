package ru.dorvolia.android.testing

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.player.PlaybackService
import stubs.backend.BackendStub

/** Starts the backend stand-in once per test JVM on a free localhost port and points the app at it. */
object TestBackend {
    private val stub: BackendStub by lazy {
        BackendStub.start(0).also { System.setProperty(ORIGIN, it.baseUrl()) }
    }

    /** The stand-in's base URL; started at most once per JVM, whichever class loader asks. */
    fun start(): String = System.getProperty(ORIGIN) ?: stub.baseUrl()

    private const val ORIGIN = "dorvolia.api.origin"

    /**
     * The host's part that Robolectric leaves to the test: binding the app's media session service,
     * which Android would do when the player connects.
     */
    fun bindPlaybackService() {
        releasePlaybackSessions()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(intent),
        )
    }

    /**
     * A service bound by an earlier test is never destroyed (its player's thread is gone with that
     * test), so its media session is released here: a session id stays taken until then.
     */
    fun releasePlaybackSessions() {
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
        (sessions.get(null) as Map<*, *>).values.toList().forEach { (it as MediaSession).release() }
    }

    /**
     * The launcher's part of placing widget [id] of [provider]: bound, then its first update
     * broadcast, so the provider's onReceive (and its goAsync) handles it.
     */
    fun placeWidget(id: Int, provider: Class<*>) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, ComponentName(app, provider))
        sendFirstUpdate(id, provider)
    }

    /** The launcher's first update broadcast for the widget [id] of [provider] that it has bound or pinned. */
    fun sendFirstUpdate(id: Int, provider: Class<*>) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /**
     * The host's part that androidx.startup's InitializationProvider does on a device before the
     * first activity: WorkManager started afresh for this test's application. As in a new process,
     * the instance that an earlier test's application started (kept in a static field) is dropped.
     */
    fun startWorkManager() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
    }
}
