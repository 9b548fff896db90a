/*
 * Bounded set of app sections an analytics area value can name.
 */
package ru.dorvolia.analytics

enum class AnalyticsArea {
    HOME,
    AUTH,
    MEDIA,
    FUND,
    CONTENT,
    BIBLE,
    USER_STATE,
    UPDATES,
    OTHER,
}
