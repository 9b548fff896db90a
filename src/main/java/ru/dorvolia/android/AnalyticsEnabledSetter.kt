/*
 * Wraps an AppAnalytics instance's setEnabled as a plain (Boolean) -> Unit callback.
 */
package ru.dorvolia.android

import ru.dorvolia.analytics.AppAnalytics

internal fun analyticsEnabledSetter(analytics: AppAnalytics): (Boolean) -> Unit =
    analytics::setEnabled
