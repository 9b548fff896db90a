/*
 * Renders a modal bottom sheet for searching the book's text, drawn entirely from one
 * ReaderSearchResult snapshot, with no state of its own. Typing goes to onQuery, the retry and
 * paging buttons send a page index to onPage, and tapping a hit passes it to onHit. The status
 * line, hit list and paging buttons are all derived from that single value, so the caller must
 * supply a new result after each callback for the sheet to change.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.reading.ReaderSearchHit
import ru.dorvolia.android.data.reading.ReaderSearchResult
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * All colors come from palette, so the sheet follows the reader's current theme, and onDismiss is
 * wired straight to the sheet's dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReaderSearchSheet(
    value: ReaderSearchResult,
    palette: ReaderPalette,
    onQuery: (String) -> Unit,
    onPage: (Int) -> Unit,
    onHit: (ReaderSearchHit) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open at full height instead of stopping at a half-open
    // state.
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.background,
        contentColor = palette.text,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // The height is capped at 90% of the available space, and imePadding keeps the field and
        // the list above the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .imePadding(),
        ) {
            Text("Поиск по книге", Modifier.padding(20.dp), style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = value.query,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                label = { Text("Слово или фраза") },
                singleLine = true,
                colors = readerFieldColors(palette),
            )
            // Loading is checked first, so even a blank query shows the searching text while it
            // loads, and the hit count appears only once a non-blank query has finished.
            Text(
                when {
                    value.loading -> "Поиск…"
                    value.query.isBlank() -> "Работает и без интернета"
                    else -> "Совпадений: ${value.total}"
                },
                Modifier.padding(20.dp),
                color = palette.secondary,
            )
            if (value.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            value.error?.let {
                Text(it, Modifier.padding(20.dp))
                // Retry asks again for the current page, not the first one, and leaves the query
                // as it is.
                TextButton(onClick = { onPage(value.page) }) { Text("Повторить") }
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 20.dp),
            ) {
                // Hits are keyed by index, so indexes must be unique within the list, because
                // LazyColumn rejects duplicate keys.
                items(value.hits, key = { it.index }) { hit ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onHit(hit) }
                            .padding(vertical = 12.dp),
                    ) {
                        // The number shown starts at 1, while hit.index starts at 0.
                        Text((hit.index + 1).toString(), color = palette.accent, style = MaterialTheme.typography.labelMedium)
                        Text(
                            buildAnnotatedString {
                                append(hit.snippet)
                                // matchStart and matchEnd are used as an end-exclusive range of
                                // offsets into snippet, which colors only the matched text.
                                addStyle(SpanStyle(color = readerHighlightColor("search")), hit.matchStart, hit.matchEnd)
                            },
                            color = palette.text,
                        )
                    }
                    HorizontalDivider(color = palette.secondary.copy(alpha = 0.15f))
                }
            }
            // Pages are treated as 100 hits each, so the paging row appears only when there is
            // more than one page.
            if (value.total > 100) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = { onPage(value.page - 1) },
                        enabled = !value.loading && value.page > 0,
                    ) { Text("Назад") }
                    // Next is enabled while another page exists. For example, with total 250, page
                    // 1 gives 200 < 250, so it is enabled, and page 2 gives 300 < 250, so it is
                    // disabled. The Long arithmetic keeps the multiplication from overflowing an
                    // Int.
                    TextButton(
                        onClick = { onPage(value.page + 1) },
                        enabled = !value.loading && (value.page + 1L) * 100L < value.total,
                    ) { Text("Вперёд") }
                }
            }
        }
    }
}
