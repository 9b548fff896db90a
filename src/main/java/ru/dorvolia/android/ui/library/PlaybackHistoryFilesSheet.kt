/*
 * Shows a modal bottom sheet for one group of history entries: a header with title and entry
 * count, an optional button to go to the work, a search field, and a list where each row opens or
 * removes an entry. PlaybackHistoryFilesSheet maps a PlaybackHistoryGroup onto the parameters of
 * the generic HistoryEntriesSheet. HistoryEntriesSheet keeps the query in saveable state and
 * refilters through filterPlaybackHistoryFiles whenever the entries or the query change. The sheet
 * holds only the query and the scroll position, and it hands every user action to the caller's
 * callbacks.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The work callback is passed only when group.item.workId is non-null; otherwise takeIf yields
 * null and both "go to work" buttons stay hidden. The tag joins the kind and key so that test tags
 * differ per group, and entryTag is the kind's name, which HistoryEntriesSheet compares with
 * "READING".
 */
@Composable
internal fun PlaybackHistoryFilesSheet(
    group: PlaybackHistoryGroup,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onFile: (HistoryEntry) -> Unit,
    onRemoveFile: (HistoryEntry) -> Unit,
) = HistoryEntriesSheet(
    title = group.item.title,
    values = group.entries,
    noun = group.filesTitle,
    searchLabel = "Найти файл",
    tag = "${group.kind}:${group.key}",
    entryTag = group.kind.name,
    action = group.playTitle,
    onDismiss = onDismiss,
    onFile = onFile,
    onRemoveFile = onRemoveFile,
    onOpen = onOpen.takeIf { group.item.workId != null },
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryEntriesSheet(
    title: String,
    values: List<HistoryEntry>,
    noun: String,
    searchLabel: String,
    tag: String,
    entryTag: String,
    action: String,
    onDismiss: () -> Unit,
    onFile: (HistoryEntry) -> Unit,
    onRemoveFile: (HistoryEntry) -> Unit,
    onOpen: (() -> Unit)? = null,
) {
    // Saveable, so the query survives recreation of the screen. It starts empty, and an empty
    // query shows every entry.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on both inputs, so a new list from the caller is refiltered even when the query is
    // unchanged.
    val filtered = remember(values, query) { filterPlaybackHistoryFiles(values, query) }
    val listState = rememberLazyListState()
    // Each query change jumps back to the first row, so new results are not hidden below an old
    // scroll offset. This also runs once on first composition.
    LaunchedEffect(query) { listState.scrollToItem(0) }
    // Converts the window's container height from pixels to dp with the current density.
    val screenHeight = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.height.toDp() }
    // For example, an 800dp window gives 680dp, which is capped to 650dp; a 600dp window gives
    // 510dp.
    val maxSheetHeight = minOf(screenHeight * 0.85f, 650.dp)
    // Compact mode limits the title to one line, hides the noun subtitle, and moves the work
    // action into the header as an icon.
    val compact = screenHeight < 480.dp
    // Only the exact value "READING" selects the publications wording and icon; any other entryTag
    // is treated as files.
    val kindLabel = if (entryTag == "READING") "Публикации" else "Файлы"
    AppBottomSheet(
        onDismissRequest = onDismiss,
        scrimColor = DorvoliaColors.sheetScrim,
        containerColor = DorvoliaColors.surface,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight)
                .testTag("playback-history-sheet:$tag"),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = title,
                        maxLines = if (compact) 1 else 3,
                        overflow = TextOverflow.Ellipsis,
                        color = DorvoliaColors.ink,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The subtitle appears only when it differs from kindLabel, so the same word
                    // is not shown twice.
                    if (!compact && noun != kindLabel) Text(
                        text = noun,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = DorvoliaColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Counts the unfiltered values, so the total does not change while the user
                    // searches.
                    Text(
                        text = "$kindLabel: ${values.size}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = DorvoliaColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shares its test tag with the TextButton below; the opposite compact checks
                // ensure that only one of the two is ever composed.
                if (compact && onOpen != null) IconButton(
                    onClick = onOpen,
                    modifier = Modifier.testTag("playback-history-work"),
                ) { Icon(Icons.Outlined.MenuBook, "Перейти к произведению") }
                IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, "Закрыть") }
            }
            if (!compact && onOpen != null) TextButton(
                onClick = onOpen,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .testTag("playback-history-work"),
            ) {
                Icon(Icons.Outlined.MenuBook, null)
                Spacer(Modifier.width(8.dp))
                Text("Перейти к произведению")
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .testTag("playback-history-search"),
                label = { Text(searchLabel) },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        // Clearing sets the query to empty, which also resets the scroll and
                        // removes this trailing icon.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Outlined.Close, "Очистить поиск")
                        }
                    }
                } else null,
                singleLine = true,
            )
            HorizontalDivider(color = DorvoliaColors.border)
            // Also shown when the caller passes no entries at all, not just when the search
            // matches nothing.
            if (filtered.isEmpty()) Text(
                text = "$kindLabel не найдены",
                modifier = Modifier.padding(20.dp),
                color = DorvoliaColors.muted,
            ) else LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .testTag("playback-history-files:$tag"),
                state = listState,
                contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 24.dp),
            ) {
                // Keying by id keeps each row's identity while filtering changes positions. Ids
                // must be unique within the list, because LazyColumn rejects duplicate keys.
                items(
                    filtered,
                    key = { it.id },
                ) { entry ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(
                            onClick = { onFile(entry) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp)
                                .testTag("playback-history-file:$entryTag:${entry.id}")
                                .semantics {
                                // Screen readers announce the action text followed by the entry
                                // title, since the row's icon has no description of its own.
                                contentDescription = "$action: ${entry.title}"
                        },
                        ) {
                            Icon(
                                imageVector = if (entryTag == "READING") Icons.Outlined.Article else Icons.Outlined.PlayArrow,
                                contentDescription = null,
                                tint = DorvoliaColors.ink,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = entry.title,
                                modifier = Modifier.weight(1f),
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                                color = DorvoliaColors.ink,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        // Removal is only reported to the caller; the row disappears only when the
                        // caller passes an updated values list.
                        IconButton(onClick = { onRemoveFile(entry) }) {
                            Icon(
                                imageVector = Icons.Outlined.Close,
                                contentDescription = "Убрать из истории: ${entry.title}",
                                tint = DorvoliaColors.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lowercases the query and each title and replaces ё with е, so either spelling matches. An entry
 * passes when its title contains every query word as a substring, in any order. For example, "Ёлка
 * зима" gives the terms "елка" and "зима"; the title "Зимняя ёлка" becomes "зимняя елка", which
 * contains "елка" but not "зима", so it is dropped.
 */
fun filterPlaybackHistoryFiles(entries: List<HistoryEntry>, query: String): List<HistoryEntry> {
    val normalizedQuery = query.lowercase().replace('ё', 'е')
    // Leading or trailing whitespace yields empty pieces after the split, and the filter discards
    // them.
    val terms = normalizedQuery.split(Regex("\\s+")).filter(String::isNotBlank)
    // A blank or whitespace-only query returns the input list itself, unfiltered.
    if (terms.isEmpty()) return entries
    return entries.filter { file ->
        val title = file.title.lowercase().replace('ё', 'е')
        terms.all(title::contains)
    }
}
