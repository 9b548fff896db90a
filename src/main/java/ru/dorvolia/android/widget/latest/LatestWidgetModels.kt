package ru.dorvolia.android.widget.latest

import java.time.Instant
import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection

internal fun latestPublicationPage(
    source: HomePublicationSection,
    page: HomeFeedPage,
    offset: Int,
): LatestWidgetSnapshot? {
    // Items that LatestWidgetItem.from rejects, or that belong to another section, are dropped
    // before the checks below.
    val items = page.items.mapNotNull(LatestWidgetItem::from).filter { item -> item.source == source }
    // A page that claims more results but doesn't advance the offset, or has no items, is unusable.
    if (page.hasMore && ((page.nextOffset ?: -1) <= offset || items.isEmpty())) return null
    return LatestWidgetSnapshot(
        source = source,
        items = items,
        savedAt = System.currentTimeMillis(),
        nextOffset = page.nextOffset ?: 0,
        hasMore = page.hasMore,
    )
}

// The newest item of each source comes first, followed by the remaining items, each group newest first.
internal fun latestWidgetItems(snapshots: List<LatestWidgetSnapshot>): List<LatestWidgetItem> {
    // A date Instant.parse cannot read sorts after every dated item instead of failing the list.
    fun timestamp(item: LatestWidgetItem): Long = runCatching { Instant.parse(item.date).toEpochMilli() }
        .getOrDefault(Long.MIN_VALUE)

    val validSnapshots = snapshots.map(LatestWidgetSnapshot::items)
    // distinctBy keeps the first copy, so an item among the heads wins over its later duplicate.
    return (validSnapshots.mapNotNull(List<LatestWidgetItem>::firstOrNull).sortedByDescending { item -> timestamp(item) } +
        validSnapshots.flatMap { items -> items.drop(1) }.sortedByDescending { item -> timestamp(item) })
        .distinctBy { item -> "${item.source}:${item.id}" }
}

fun HomePublicationSection.widgetLabel(): String = when (this) {
    HomePublicationSection.Media -> "Медиатека"
    HomePublicationSection.Blog -> "Блог"
    HomePublicationSection.Bible -> "Библейские статьи"
}
