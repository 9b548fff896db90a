/*
 * Immutable pair of usage maps: articles by string key, media by numeric id.
 */
package ru.dorvolia.android.data.usage

data class ContentUsageSnapshot(
    val articles: Map<String, Float> = emptyMap(),
    val media: Map<Long, MediaUsage> = emptyMap(),
)
