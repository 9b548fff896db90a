package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeItem

/**
 * For regular rows gridColumns equals items.size, so a short last row has fewer columns.
 */
data class HomeFeedRow(
    val items: List<HomeItem>,
    val gridColumns: Int,
    // index of this row's first article among all publication items of the feed;
    // null for regular-card rows.
    val articleIndex: Int? = null,
)
