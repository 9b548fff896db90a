/*
 * Backend contract: activate it, toggle sending, and report named events with attributes.
 */
package ru.dorvolia.analytics

interface AnalyticsDriver {
    fun activate()
    fun setSendingEnabled(enabled: Boolean)
    fun report(
        name: String,
        attributes: Map<String, Any>,
    )
}
