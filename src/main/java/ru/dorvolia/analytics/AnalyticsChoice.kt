package ru.dorvolia.analytics

/** Bounded answer values; technical ids, routes, filenames and search text are never collected. */
enum class AnalyticsChoice {
    /**
     * Restore keeps choice values only within 50 letters, digits or underscores.
     */
    SYSTEM,
    LIGHT,
    DARK,
    AMOLED,
    OVERVIEW,
    ALL,
    AUDIO,
    VIDEO,
    BOOK,
    CATEGORIES,
    AUTHORS,
    TOPICS,
    NEW,
    POPULAR,
    RECOMMENDED,
    TITLE,
    BANK_QR,
    SITE_BANNER,
}
