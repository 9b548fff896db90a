/*
 * Bounded set of two sign-in methods that analytics can name.
 */
package ru.dorvolia.analytics

enum class AnalyticsAuthProvider {
    PASSWORD,
    YANDEX,
}
