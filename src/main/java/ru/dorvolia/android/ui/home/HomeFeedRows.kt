package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeItem

private fun HomeItem.isPublication(): Boolean = section == "blog" || section == "bible"

/**
 * Splits the home feed into rows of full packs. Rows never mix article cards (blog and bible)
 * and regular cards.
 *
 * When [hasMore] is false the incomplete packs are flushed as well, the regular one first,
 * then the article one; otherwise they wait for the next page.
 */
internal fun homeFeedRows(items: List<HomeItem>, columns: Int, hasMore: Boolean = false): List<HomeFeedRow> =
    buildList {
        val regularPack = mutableListOf<HomeItem>()
        val articlePack = mutableListOf<HomeItem>()
        val articlesPerRow = homeArticleColumns(columns)
        // Running count of articles already placed, so each article row knows the overall
        // index of its first article.
        var articleIndex = 0
        fun flushRegular() {
            if (regularPack.isEmpty()) return
            // A short final pack gets its own size as column count, not columns.
            add(HomeFeedRow(regularPack.toList(), regularPack.size))
            regularPack.clear()
        }
        fun flushArticles() {
            if (articlePack.isEmpty()) return
            // Article rows keep articlesPerRow even when short.
            add(HomeFeedRow(articlePack.toList(), articlesPerRow, articleIndex))
            articleIndex += articlePack.size
            articlePack.clear()
        }
        for (item in items) {
            if (item.isPublication()) {
                articlePack.add(item)
                if (articlePack.size == articlesPerRow) flushArticles()
            } else {
                regularPack.add(item)
                if (regularPack.size == columns) flushRegular()
            }
        }
        if (!hasMore) {
            flushRegular()
            flushArticles()
        }
    }

/**
 * Appends [incoming] to [previous], dropping items with an already seen id, and caps the
 * result at 400 items. When over the cap, whole full packs (12 regular items or 6 articles)
 * are dropped, the earliest-ending packs first, until the overflow is covered.
 */
internal fun appendHomeFeedWindow(previous: List<HomeItem>, incoming: List<HomeItem>): List<HomeItem> {
    // distinctBy keeps the first occurrence, so a repeated id stays at its earlier position.
    val merged = (previous + incoming).distinctBy { it.id }
    val overflow = merged.size - 400
    if (overflow <= 0) return merged
    // Original positions are kept so packs of both kinds can be ordered together.
    val indexed = merged.withIndex()
    val packs = mutableListOf<List<IndexedValue<HomeItem>>>()
    // Trailing partial chunks are excluded and never dropped.
    indexed.filter { !it.value.isPublication() }.chunked(12).filter { it.size == 12 }.let(packs::addAll)
    indexed.filter { it.value.isPublication() }.chunked(6).filter { it.size == 6 }.let(packs::addAll)
    packs.sortBy { it.last().index }
    var drop = overflow
    val droppedIds = HashSet<String>()
    for (pack in packs) {
        // Whole packs only, so more than the overflow may go: 3 over still drops 6 or 12 items.
        if (drop <= 0) break
        droppedIds.addAll(pack.map { it.value.id })
        drop -= pack.size
    }
    return merged.filter { it.id !in droppedIds }
}

// Number of article cards per row for a grid of the given regular column count.
fun homeArticleColumns(gridColumns: Int): Int =
    when {
        // For example, 4 columns gives 3 articles and 3 gives 2.
        gridColumns >= 4 -> 3
        gridColumns >= 3 -> 2
        else -> 1
    }
