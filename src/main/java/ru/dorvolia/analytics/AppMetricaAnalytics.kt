/*
 * Builds AppAnalytics on an AppMetrica driver and immediately wires diagnostics to a file journal.
 * All diagnostic tasks are serialized on one background daemon thread.
 */
package ru.dorvolia.analytics

import android.app.Application
import java.io.File
import java.util.concurrent.Executors

/**
 * Создаёт AppAnalytics с драйвером AppMetrica и файловым журналом диагностики,
 * который обслуживается отдельным фоновым потоком.
 */
fun appMetricaAnalytics(
    application: Application,
    sdkKey: String,
    allowedInBuild: Boolean,
    debug: Boolean,
    version: String,
    build: Int,
): AppAnalytics {
    val analytics = AppAnalytics(
        driver = AppMetricaDriver(
            application = application,
            sdkKey = sdkKey,
            version = version,
            build = build,
        ),
        allowedInBuild = allowedInBuild,
        debug = debug,
    )
    // A single thread runs tasks in submission order. As a daemon thread, it does not keep the
    // process alive.
    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "dorvolia-diagnostics").apply { isDaemon = true }
    }
    // Called before the instance is returned, so no setEnabled call can have activated the driver
    // yet.
    analytics.configureDiagnostics(
        journal = FileDiagnosticJournal(
            File(application.noBackupFilesDir, "diagnostics/queue-v1.json"),
        ),
        release = "$version($build)",
        dispatch = { task -> executor.execute { task() } },
    )
    return analytics
}
