/*
 * Loads and stores app preferences, decoding a Preferences map into a SettingsState exposed as a
 * StateFlow. Reads go through PreferenceState with decode as the converter. Its callback pushes a
 * state's theme, site-link setting and analytics flag to the system and to onAnalyticsChanged.
 * Most setters log a settings-change telemetry event, then write one key through persist. The
 * site-link and analytics setters also record the requested value in a volatile field, which
 * decode and the callback prefer over stored data.
 */
@file:JvmName("AppSettingsKt")

package ru.dorvolia.android.data.settings

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsChoice
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.storage.PreferenceState
import androidx.datastore.core.DataStore
import ru.dorvolia.android.data.storage.PreferenceFiles

class AppSettings(
    context: Context,
    private val onAnalyticsChanged: (Boolean) -> Unit = {},
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    onError: () -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val nightMode = AppNightMode(appContext)
    // Values set in this session take precedence over the stored ones when decoding.
    @Volatile private var requestedAnalytics: Boolean? = null
    @Volatile private var requestedSiteLinks: Boolean? = null
    private val storage = PreferenceState(
        dataStore = appContext.appSettingsData,
        initial = SettingsState(),
        decode = ::decode,
        scope = scope,
        onError = onError,
    ) { state ->
        nightMode.apply(state.theme)
        SiteLinkHandling.setEnabled(appContext, state.openSiteInApp)
        // Rechecks the session value, which covers a state decoded before setAnalyticsEnabled ran.
        onAnalyticsChanged(requestedAnalytics ?: state.analyticsEnabled)
    }
    val state: StateFlow<SettingsState> = storage.state

    suspend fun awaitLoaded() = storage.awaitLoaded()
    suspend fun flush() = storage.flush()

    private fun persist(change: (MutablePreferences) -> Unit) = storage.update(change)

    private fun decode(prefs: Preferences) = prefs.asMap().let { values ->
        fun text(name: String): String? = values[stringPreferencesKey(name)] as? String
        // Both helpers use as?, so an entry of the wrong type reads as null or the fallback
        // instead of throwing.
        fun flag(name: String, fallback: Boolean): Boolean = values[booleanPreferencesKey(name)] as? Boolean ?: fallback
        // The analytics default differs from flag: a missing key means enabled, but a present
        // non-Boolean value means disabled, so an absent key gives true.
        val legacyAnalytics = values[booleanPreferencesKey("analytics_enabled")]
        // An unknown or missing theme name decodes as SYSTEM, and the timeouts fall back inside
        // fromStored.
        SettingsState(
            theme = ThemeChoice.entries.firstOrNull { it.name == text("theme") } ?: ThemeChoice.SYSTEM,
            defaultDarkIsAmoled = flag("default_dark_is_amoled", false),
            reduceMotion = flag("reduce_motion", false),
            resumeAutoAdvance = flag("resume_auto_advance", true),
            hideSplashStatistics = flag("hide_splash_statistics", false),
            openSiteInApp = requestedSiteLinks ?: flag("site_links_in_app", true),
            rememberArticlePosition = flag("remember_article_position", true),
            analyticsEnabled = requestedAnalytics ?: (if (legacyAnalytics == null) true else legacyAnalytics as? Boolean ?: false),
            bookScreenTimeout = ReaderScreenTimeout.fromStored(text("book_screen_timeout")),
            bibleScreenTimeout = ReaderScreenTimeout.fromStored(text("bible_screen_timeout")),
        )
    }

    // AnalyticsChoice.valueOf needs a constant named like each ThemeChoice; otherwise it throws
    // IllegalArgumentException and the theme is not saved.
    fun setTheme(value: ThemeChoice) { AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(action = AnalyticsAction.THEME, choice = AnalyticsChoice.valueOf(value.name))); persist { it[stringPreferencesKey("theme")] = value.name } }
    // No telemetry is tracked for this setter or for setHideSplashStatistics.
    fun setDefaultDarkIsAmoled(value: Boolean) = persist { it[booleanPreferencesKey("default_dark_is_amoled")] = value }
    fun setReduceMotion(value: Boolean) {
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(action = AnalyticsAction.MOTION, enabled = value))
        persist { it[booleanPreferencesKey("reduce_motion")] = value }
    }

    fun setHideSplashStatistics(value: Boolean) = persist { it[booleanPreferencesKey("hide_splash_statistics")] = value }
    fun setResumeAutoAdvance(value: Boolean) {
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(action = AnalyticsAction.RESUME, enabled = value))
        persist { it[booleanPreferencesKey("resume_auto_advance")] = value }
    }

    // Returns false and changes nothing when SiteLinkHandling refuses the change. The requested
    // value is set before persisting, so decode already reflects it while the write is pending.
    fun setOpenSiteInApp(value: Boolean): Boolean {
        if (!SiteLinkHandling.setEnabled(appContext, value)) return false
        requestedSiteLinks = value
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(action = AnalyticsAction.SITE_LINKS, enabled = value))
        persist { it[booleanPreferencesKey("site_links_in_app")] = value }
        return true
    }
    fun setRememberArticlePosition(value: Boolean) {
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(action = AnalyticsAction.ARTICLE_POSITION, enabled = value))
        persist { it[booleanPreferencesKey("remember_article_position")] = value }
    }

    // Notifies the listener immediately rather than waiting for storage, and tracks no telemetry
    // event.
    fun setAnalyticsEnabled(value: Boolean) {
        requestedAnalytics = value
        onAnalyticsChanged(value)
        persist { it[booleanPreferencesKey("analytics_enabled")] = value }
    }
    fun setBookScreenTimeout(value: ReaderScreenTimeout) {
        // Telemetry reports whole minutes: FIVE_MINUTES gives 300000 / 60000 = 5, SYSTEM gives 0,
        // and NEVER, whose millis is null, gives -1.
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(content = AnalyticsContent.BOOK, action = AnalyticsAction.SCREEN_TIMEOUT, timeoutMinutes = value.millis?.let { (it / 60_000).toInt() } ?: -1))
        persist { it[stringPreferencesKey("book_screen_timeout")] = value.name }
    }
    // Uses the same minute conversion as setBookScreenTimeout, tagged as Bible content.
    fun setBibleScreenTimeout(value: ReaderScreenTimeout) {
        AppTelemetry.track(AnalyticsEvent.SETTINGS_CHANGE, AnalyticsProperties(content = AnalyticsContent.BIBLE, action = AnalyticsAction.SCREEN_TIMEOUT, timeoutMinutes = value.millis?.let { (it / 60_000).toInt() } ?: -1))
        persist { it[stringPreferencesKey("bible_screen_timeout")] = value.name }
    }
}

/**
 * Backs AppSettings with the preference file named app_settings, opened through PreferenceFiles on
 * each property read.
 */
val Context.appSettingsData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "app_settings")
