/*
 * Fetches one catalog page for a requested state and writes it into the view model's state,
 * replacing the items at offset zero and appending them at later offsets. The caller's generation
 * is checked against pageGeneration after the fetch, so a result for an older request is
 * discarded. On failure only the loading flag and error fields change, and the items already shown
 * are kept.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.appendCardWindow

internal suspend fun MediaCatalogViewModel.applyLoadedPage(
    request: MediaCatalogState,
    generation: Int,
    offset: Int,
) {
    // Filtering by category or author fetches with categoryType; otherwise the selected view is
    // the fetch type.
    val type = if (request.categoryId != null || request.authorId != null) request.categoryType else request.view
    val result = safe { fetchCatalogPage(request, offset, type) }
    if (generation != pageGeneration) return
    when (result) {
        is ApiResult.Success -> {
            val page = result.value
            val pageItems = if (offset == 0) emptyList() else mutableState.value.items
            val filteredItems = if (request.view == MediaView.CONTINUE) {
                // Continue items used at or before the clear time are hidden; a missing lastUsedAt
                // counts as 0.
                page.items.filter { (it.lastUsedAt ?: 0L) > mutableState.value.continueClearedBefore }
            } else {
                page.items
            }
            mutableState.value =
                mutableState.value.copy(
                    items = appendCardWindow(pageItems, filteredItems) { it.id },
                    // Paging stops when the offset doesn't advance or cleared items were filtered out.
                    nextOffset =
                        page.nextOffset
                            ?.takeIf { it > offset && filteredItems.size == page.items.size },
                    total = page.total,
                    pageLoading = false,
                    category = page.category ?: mutableState.value.category,
                    author = page.author ?: mutableState.value.author,
                    categoryPath = page.path,
                    childCategories = page.children,
                    pageError = null,
                    pageFailure = null,
                )
        }
        is ApiResult.Failure ->
            mutableState.value =
                mutableState.value.copy(
                    pageLoading = false,
                    pageError = result.message,
                    pageFailure = result,
                )
    }
}
