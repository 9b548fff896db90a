/*
 * Bounded set of content kinds an analytics event can refer to.
 */
package ru.dorvolia.analytics

enum class AnalyticsContent {
    WORK,
    AUTHOR,
    AUDIO,
    VIDEO,
    BOOK,
    ARTICLE,
    BIBLE,
    CAMPAIGN,
    FUND_NEWS,
    OTHER,
}
