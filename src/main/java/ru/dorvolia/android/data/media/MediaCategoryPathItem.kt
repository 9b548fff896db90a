/*
 * Holds only a category's id and title, without its children or details.
 */
package ru.dorvolia.android.data.media

data class MediaCategoryPathItem(val id: Long, val title: String)
