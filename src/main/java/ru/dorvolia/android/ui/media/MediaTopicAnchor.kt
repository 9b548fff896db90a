/*
 * A titled jump target; offset is the row index it scrolls to.
 */
package ru.dorvolia.android.ui.media

data class MediaTopicAnchor(
    val title: String,
    val offset: Int,
)
