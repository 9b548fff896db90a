package ru.dorvolia.analytics

import android.app.Application
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

/**
 * Драйвер аналитики на основе AppMetrica SDK.
 */
internal class AppMetricaDriver(
    private val application: Application,
    private val sdkKey: String,
    private val version: String,
    private val build: Int,
) : AnalyticsDriver {
    /**
     * Called once by AppAnalytics. Data sending stays off until setSendingEnabled(true).
     */
    override fun activate() {
        val configuration = AppMetricaConfig.newConfigBuilder(sdkKey)
            .withAppVersion(version)
            .withAppBuildNumber(build)
            // Отправка выключена до явного включения через setSendingEnabled.
            .withDataSendingEnabled(false)
            // Ни геолокация, ни advertising identifiers не используются.
            .withLocationTracking(false)
            .withAdvIdentifiersTracking(false)
            // Автоматическое отслеживание открытий и выручки выключено.
            .withAppOpenTrackingEnabled(false)
            .withRevenueAutoTrackingEnabled(false)
            // Сбои и ANR собирает сам SDK.
            .withCrashReporting(true)
            .withAnrMonitoring(true)
            .withMaxReportsInDatabaseCount(1_000)
            // Интервал пакетной отправки в секундах.
            .withDispatchPeriodSeconds(300)
            .build()
        AppMetrica.activate(application, configuration)
        AppMetrica.enableActivityAutoTracking(application)
    }

    override fun setSendingEnabled(enabled: Boolean) {
        AppMetrica.setDataSendingEnabled(enabled)
    }

    /**
     * Attributes are passed as given. AppAnalytics has already added build_type, plus
     * schema_version for tracked events.
     */
    override fun report(name: String, attributes: Map<String, Any>) {
        AppMetrica.reportEvent(name, attributes)
    }
}
