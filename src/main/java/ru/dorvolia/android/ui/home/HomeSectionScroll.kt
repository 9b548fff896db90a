/*
 * Finds the lazy-list index of a home section so the screen can scroll to it. It does this by
 * replaying how many list entries each earlier block occupies. Navigation blocks share one
 * rendered slot, so a request for any ready navigation block is redirected to the first ready one.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomePublicationSection

/**
 * Of the blocks with these ids, only the first ready one takes a place in the list.
 */
private val bottomNavigationIds = setOf("calendar_today", "mailings", "support_project")

/**
 * Null when no navigation block is ready.
 */
private fun HomeUiState.firstReadyNavigationBlockId(): String? =
    blocks.firstOrNull { it.id in bottomNavigationIds && it.state == "ready" }?.id

// Only the first ready navigation block is rendered, so a ready navigation section scrolls to it.
private fun HomeUiState.bottomNavigationBlockId(id: String): String {
    if (id !in bottomNavigationIds) return id
    if (blocks.none { it.id == id && it.state == "ready" }) return id

    return firstReadyNavigationBlockId()
        ?: id
}

fun homeSectionIndex(
    state: HomeUiState,
    sectionId: String,
    columns: Int = 2,
    visibleMediaCount: Int = columns * 2
): Int? {
    require(columns > 0)
    val targetId = state.bottomNavigationBlockId(sectionId)
    // Two entries come before the blocks, or three while blocks load and none exist yet. A blocks
    // error adds one more.
    var index = if (state.blocksLoading && state.blocks.isEmpty()) 3 else 2
    if (state.blocksError != null) index++
    state.blocks.forEach { block ->
        if (block.id == "hero" || block.id == "latest" || block.state == "empty") return@forEach
        if (block.id in bottomNavigationIds && block.id != state.firstReadyNavigationBlockId()) return@forEach
        // The target's index is returned before its own rows are added.
        if (block.id == targetId) return index
        val section = HomePublicationSection.fromBlockId(block.id)
        val page = section?.let { state.publications[it] }
        val rows = if (block.state == "ready" && page != null) {
            if (section == HomePublicationSection.Media) {
                val renderedCount = page.items.size.coerceAtMost(visibleMediaCount)
                // Ceiling division: for example, 3 items in 2 columns give 2 rows, and 0 items
                // give 0 rows.
                val mediaRows = (renderedCount + columns - 1) / columns
                // Example with 2 columns and a limit of 4: a ready Media page of 5 items shows 4
                // items in 2 rows, and because 5 exceeds 4 a trailing entry is added, so the block
                // takes 1 + 2 + 1 = 4 entries.
                1 + mediaRows +
                    if (page.hasMore || page.items.size > renderedCount || page.loading || page.error != null)
                        1
                    else
                        0
            } else {
                2
            }
        } else {
            1
        }
        index += rows
        // The bible block takes one entry beyond its counted rows.
        if (block.id == "bible") index++
    }
    // Reached when the section is hero, latest, empty, a non-first navigation block, or absent.
    return null
}
