/*
 * Fetches one publications page for a section at an offset and returns the raw API result paired
 * with that section.
 */
package ru.dorvolia.android.widget.latest

import kotlin.Pair

import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun loadPage(
    section: HomePublicationSection,
    offset: Int,
): Pair<HomePublicationSection, ApiResult<HomeFeedPage>> =
    section to HomeApi().publications(section, offset)
