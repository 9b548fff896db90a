/*
 * An immutable set of user preferences with defaults: system theme, ten-minute screen timeouts for
 * both readers, and the feature toggles on except AMOLED dark, reduced motion and hidden splash
 * statistics.
 */
package ru.dorvolia.android.data.settings

data class SettingsState(
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val defaultDarkIsAmoled: Boolean = false,
    val reduceMotion: Boolean = false,
    val hideSplashStatistics: Boolean = false,
    val resumeAutoAdvance: Boolean = true,
    val openSiteInApp: Boolean = true,
    val rememberArticlePosition: Boolean = true,
    val analyticsEnabled: Boolean = true,
    val bookScreenTimeout: ReaderScreenTimeout = ReaderScreenTimeout.TEN_MINUTES,
    val bibleScreenTimeout: ReaderScreenTimeout = ReaderScreenTimeout.TEN_MINUTES,
)
