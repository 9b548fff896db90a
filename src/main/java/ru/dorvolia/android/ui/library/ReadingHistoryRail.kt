/*
 * Turns reading history into rail cards and shows them in a horizontal rail, folding fund news
 * articles into one card that opens a sheet listing them. readingHistoryCards keeps books,
 * articles and Bible entries, sorts them newest first, and builds one card per entry, except fund
 * news, which becomes one aggregate card. ReadingHistoryRail passes the cards to MineCardRail and
 * keeps a saveable flag, keyed by owner, for whether the news sheet is open.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import java.net.URI
import kotlin.math.max
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind

internal fun readingHistoryCards(history: List<HistoryEntry>): List<ReadingHistoryCard> {
    val recent = history
        .filter { it.kind in setOf(HistoryKind.BOOK, HistoryKind.ARTICLE, HistoryKind.BIBLE) }
        .sortedByDescending { it.visitedAt }
    val fundNews = recent.filter(::isFundNewsPublication)
    // All fund news publications collapse into one card placed at the newest one.
    var collapsedNews = false
    // The first news entry met yields the aggregate card and later ones map to null and are
    // dropped, so [news A, book B, news C] gives [fund-news with A and C, B].
    return recent.mapNotNull { entry ->
        when {
            isFundNewsPublication(entry) && !collapsedNews -> {
                collapsedNews = true
                ReadingHistoryCard(
                    key = "fund-news",
                    item = entry.mineCard().copy(
                        id = "history:fund-news",
                        title = "Новости фонда",
                        subtitle = "${fundNews.size} публикаций",
                        badge = "Новости фонда",
                    ),
                    entries = fundNews,
                )
            }
            isFundNewsPublication(entry) -> null
            else -> ReadingHistoryCard("${entry.kind}:${entry.id}", entry.mineCard(), listOf(entry))
        }
    }
}

private fun isFundNewsPublication(entry: HistoryEntry): Boolean {
    if (entry.kind != HistoryKind.ARTICLE) return false
    // Relative ids resolve against the portal root, and a malformed URI returns false instead of
    // throwing.
    val uri = runCatching {
        URI("https://portal.example/").resolve(entry.url ?: entry.id)
    }.getOrNull() ?: return false
    // Fund subdomain paths get the /fond prefix so both host forms fit one pattern:
    // /blago/blog/post/12 becomes /fond/blago/blog/post/12.
    val path = if (uri.host == "fund.portal.example" && !uri.path.startsWith("/fond/")) {
        "/fond${uri.path}"
    } else {
        uri.path
    }
    return uri.host in setOf("portal.example", "www.portal.example", "fund.portal.example") &&
        Regex("/fond/blago/blog/post/[1-9][0-9]*(?:/[^/]+)?/?").matches(path)
}

@Composable
internal fun ReadingHistoryRail(
    cards: List<ReadingHistoryCard>,
    side: Dp,
    width: Dp,
    owner: String,
    onOpen: (HistoryEntry) -> Unit,
    onRemove: (HistoryEntry) -> Unit,
) {
    var showFundNews by rememberSaveable(owner) { mutableStateOf(false) }
    val fundNews = cards.firstOrNull { it.key == "fund-news" }
    // Clears the flag once the news card is gone, so the sheet does not reopen by itself when news
    // returns.
    LaunchedEffect(fundNews?.key) {
        if (fundNews == null) showFundNews = false
    }
    val oneAndQuarterWidth = width * 1.25f
    // Font scale only enlarges cards: width 100dp at scale 1.3 gives 162.5dp, and at scale 0.9 it
    // stays 125dp.
    val wideWidth = oneAndQuarterWidth * max(1f, LocalDensity.current.fontScale)
    MineCardRail(
        entries = cards,
        inset = side,
        cardWidth = wideWidth,
        railKey = "$owner:reading",
        key = { it.key },
        model = { it.item },
        onOpen = { card -> if (card.key == "fund-news") showFundNews = true else onOpen(card.entries.first()) },
        onAction = { card, _ -> onOpen(card.entries.first()) },
        onRemove = { card -> card.entries.forEach(onRemove) },
    )
    if (showFundNews && fundNews != null) {
        HistoryEntriesSheet(
            title = "Новости фонда",
            values = fundNews.entries,
            noun = "Публикации",
            searchLabel = "Найти публикацию",
            tag = "READING:fund-news",
            entryTag = "READING",
            action = "Читать",
            onDismiss = { showFundNews = false },
            onFile = {
                showFundNews = false
                onOpen(it)
            },
            onRemoveFile = onRemove,
        )
    }
}
