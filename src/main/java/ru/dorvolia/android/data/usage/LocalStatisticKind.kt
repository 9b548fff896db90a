/*
 * Content categories used as keys for per-kind open counts.
 */
package ru.dorvolia.android.data.usage

enum class LocalStatisticKind {
    BOOK,
    WORK,
    AUDIO,
    VIDEO,
    BLOG,
    BIBLE_ARTICLE,
    FUND_ARTICLE,
    BIBLE_LOCATION,
}
