/*
 * Categories of push notifications that analytics can tell apart.
 */
package ru.dorvolia.analytics

enum class AnalyticsPushType {
    MEDIA,
    FUND,
    ANNOUNCEMENTS,
}
