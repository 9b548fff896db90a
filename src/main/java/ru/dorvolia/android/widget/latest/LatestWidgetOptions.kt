/*
 * Holds one widget's settings; by default every section is selected, covers are shown, offset is 0
 * and appearance is the default.
 */
package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.widget.WidgetAppearance

data class LatestWidgetOptions(
    val sources: Set<HomePublicationSection> = HomePublicationSection.entries.toSet(),
    val covers: Boolean = true,
    val offset: Int = 0,
    val appearance: WidgetAppearance = WidgetAppearance(),
)
