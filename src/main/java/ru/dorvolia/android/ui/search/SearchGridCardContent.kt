package ru.dorvolia.android.ui.search

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeGridCard

/** the grid card for a search result and its routing opener. */
internal class SearchGridCardContent(
    private val row: List<SearchSuggestion>,
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
    private val onAction: (Long, HomeContentAction) -> Unit,
) {
    /** Renders the card of the suggestion backing it. A card action on a file result opens it;
     * on a work result it reports the result and runs the action on the work; otherwise the
     * suggestion is opened. */
    @Composable
    operator fun invoke(card: HomeItem, modifier: Modifier) {
        // Throws if no suggestion in row has the card's id; the earliest match wins on duplicates.
        val suggestion = row.first { it.asHomeItem().id == card.id }
        HomeGridCard(
            item = card,
            modifier = modifier,
            onContentAction = {
                if (suggestion.fileId != null) {
                    searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, suggestion)
                } else {
                    // Copied to a local so the null check below holds for the value passed to
                    // onAction.
                    val workId = suggestion.workId
                    if (workId != null) {
                        // Reported without a content type argument, unlike OpenWorkResult;
                        // onOpenResult then runs before the action gets the work id.
                        searchResultsReportResult(suggestion)
                        onOpenResult()
                        onAction(workId, it)
                    } else {
                        // With neither a file id nor a work id, the card action is dropped and the
                        // suggestion opens as on a tap.
                        searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, suggestion)
                    }
                }
            },
            onClick = { searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, suggestion) },
        )
    }
}
