/*
 * Where a push notification reached the app: from a notification or from history.
 */
package ru.dorvolia.analytics

enum class AnalyticsPushSource {
    NOTIFICATION,
    HISTORY,
}
