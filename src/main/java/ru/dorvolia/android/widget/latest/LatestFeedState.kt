/*
 * Per-widget feed state with plain values; failed defaults to false and anchor to 0.
 */
package ru.dorvolia.android.widget.latest

data class LatestFeedState(
    val widgetId: Int,
    val sources: String,
    val generation: String,
    val version: Long,
    val head: String,
    val next: String,
    val failed: Boolean = false,
    val anchor: Int = 0,
)
