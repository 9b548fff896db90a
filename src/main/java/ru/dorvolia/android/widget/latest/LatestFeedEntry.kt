/*
 * Flattens a LatestWidgetItem into a row tied to a widget and a position, and rebuilds the item
 * from that row by turning the stored section name back into the enum.
 */
package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomePublicationSection

data class LatestFeedEntry(
    val widgetId: Int,
    val key: String,
    val ordinal: Int,
    val source: String,
    val contentId: String,
    val title: String,
    val subtitle: String?,
    val url: String,
    val imageUrl: String?,
    val date: String?,
) {
    /**
     * valueOf throws IllegalArgumentException if source matches no HomePublicationSection constant
     * name.
     */
    fun item() = LatestWidgetItem(
        contentId,
        HomePublicationSection.valueOf(source),
        title,
        subtitle,
        url,
        imageUrl,
        date,
    )

    companion object {
        // The key joins section name and id, so a section named A with id "7" gives "A:7".
        fun from(id: Int, ordinal: Int, item: LatestWidgetItem) = LatestFeedEntry(
            widgetId = id,
            key = "${item.source.name}:${item.id}",
            ordinal = ordinal,
            source = item.source.name,
            contentId = item.id,
            title = item.title,
            subtitle = item.subtitle,
            url = item.url,
            imageUrl = item.imageUrl,
            date = item.date,
        )
    }
}
