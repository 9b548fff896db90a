/*
 * Converts a HomeItem into a widget item, returning null when its section maps to no publication
 * section or when calendarWidgetUrl yields null for its web URL. The image URL goes through the
 * same function, but a null result there just leaves imageUrl null instead of dropping the item.
 */
package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.widget.calendar.calendarWidgetUrl

data class LatestWidgetItem(
    val id: String,
    val source: HomePublicationSection,
    val title: String,
    val subtitle: String?,
    val url: String,
    val imageUrl: String?,
    val date: String?,
) {
    companion object {
        fun from(item: HomeItem): LatestWidgetItem? {
            val source = HomePublicationSection.fromBlockId(item.section) ?: return null
            val url = calendarWidgetUrl(item.webUrl) ?: return null
            return LatestWidgetItem(
                id = item.id,
                source = source,
                title = item.title,
                subtitle = item.subtitle,
                url = url,
                imageUrl = calendarWidgetUrl(item.imageUrl),
                date = item.date,
            )
        }
    }
}
