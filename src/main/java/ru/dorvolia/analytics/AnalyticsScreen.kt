/*
 * Screens used in analytics properties. analyticsRoute never yields AUDIO_PLAYER or VIDEO_PLAYER.
 */
package ru.dorvolia.analytics

enum class AnalyticsScreen {
    HOME,
    FUND,
    CAMPAIGN,
    MEDIA,
    AUTHOR,
    CATALOG,
    BIBLE,
    MINE,
    DOWNLOADS,
    PROFILE,
    SEARCH,
    WORK,
    ARTICLE,
    STATIC_PAGE,
    BOOK_READER,
    AUDIO_PLAYER,
    VIDEO_PLAYER,
    OTHER,
}
