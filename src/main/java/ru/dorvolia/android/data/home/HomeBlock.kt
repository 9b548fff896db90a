/*
 * Holds one block's identifying, kind and state strings, optional texts, link and HomeCalendar,
 * plus its HomeItem, HomeAction and vlog episode lists.
 */
package ru.dorvolia.android.data.home

/**
 * vlogEpisodes defaults to empty, so constructors may omit it.
 */
data class HomeBlock(
    val id: String,
    val kind: String,
    val title: String,
    val state: String,
    val issue: String?,
    val items: List<HomeItem>,
    val description: String?,
    val headline: String?,
    val webUrl: String?,
    val calendar: HomeCalendar?,
    val actions: List<HomeAction>,
    val hasMore: Boolean,
    val vlogEpisodes: List<HomeVlogEpisode> = emptyList(),
)
