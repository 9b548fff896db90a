/*
 * Bounded set of four link verification states an analytics value can take.
 */
package ru.dorvolia.analytics

enum class AnalyticsLinkVerification {
    VERIFIED,
    USER_ALLOWED,
    UNVERIFIED,
    UNKNOWN,
}
