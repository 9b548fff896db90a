/*
 * Builds the per-verse side panel of the Bible reader. A pure filter picks the bookmarks that
 * cover one verse. A composable shows a verse header and two tabs, one for reading modules and one
 * for bookmarks. All content comes from BibleReaderState and the list passed in, and every action
 * goes back out through callbacks. The panel itself holds only the selected tab, whether module
 * settings are open, and the scroll position. The tab and settings flags are keyed on generation,
 * book slug, chapter and verse, so they reset when any of these changes.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Returns the entries that belong to one owner and whose stored path points at this book and
 * chapter with a verse range that includes the given verse. Newest come first by createdAt, and a
 * tie puts the larger id first.
 */
fun bibleVerseBookmarks(
    entries: List<BibleBookmark>,
    owner: String,
    location: BibleLocation,
    verse: Int,
): List<BibleBookmark> = entries.filter { bookmark ->
    val target = BibleLocation.fromUrl(bookmark.path)
    // Every condition must hold. A path that BibleLocation.fromUrl cannot parse is dropped. The
    // range is inclusive: a bookmark for verses 16..18 of the same chapter matches verse 17 and
    // not verse 19. If to is below verse, the range is empty and the bookmark never matches.
    bookmark.owner == owner &&
        target != null &&
        target.slug == location.slug &&
        target.chapter == location.chapter &&
        verse in target.verse..target.to
}.sortedWith(compareByDescending<BibleBookmark> { it.createdAt }.thenByDescending { it.id })

/**
 * Shows the panel for one verse. It only reads state and reports user actions through the
 * callbacks; it never changes bookmarks or modules itself.
 */
@Composable
fun BibleVersePanel(
    state: BibleReaderState,
    verse: Int,
    bookmarks: List<BibleBookmark>,
    modifier: Modifier = Modifier,
    initiallyBookmarks: Boolean = false,
    tablet: Boolean = false,
    onProfile: () -> Unit,
    onReference: (String) -> Unit,
    onCopy: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (BibleBookmark) -> Unit,
    onDelete: (BibleBookmark) -> Unit,
    onModules: () -> Unit,
    settings: @Composable () -> Unit,
) {
    // true while the bookmarks tab is selected
    var side by remember(state.generation, state.location.slug, state.location.chapter, verse) {
        // Starts on the tab chosen by initiallyBookmarks and goes back to it whenever the verse,
        // chapter, book or generation changes.
        mutableStateOf(initiallyBookmarks)
    }
    // Module settings start collapsed and collapse again on each verse change.
    var settingsExpanded by remember(state.generation, state.location.slug, state.location.chapter, verse) {
        mutableStateOf(false)
    }
    val listState = rememberLazyListState()
    // Without a main module the verse is looked up in the chapter's own verses, otherwise in
    // moduleVerses. It is null when the list is missing or has no verse with this number, and a
    // null value disables both copy and add-bookmark.
    val text = (if (state.mainModule == null) state.chapter?.verses else state.moduleVerses)
        ?.firstOrNull { it.number == verse }
        ?.text
    val style = bibleTextStyle(state.preferences, tablet, true, DorvoliaColors.ink)
    // Both tabs share one list state, so without this reset a tab switch or a new verse would open
    // at the previous scroll offset.
    LaunchedEffect(state.generation, state.location.slug, state.location.chapter, verse, side) {
        listState.scrollToItem(0)
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header with the verse reference and a copy action.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the book is null the title falls back to an empty string, so the header reads
            // like " 3:16" with a leading space.
            Text(
                "${state.book?.shortTitle.orEmpty()} ${state.location.chapter}:$verse",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Copy is only offered when verse text was found.
            IconButton(onCopy, enabled = text != null) { Icon(Icons.Default.ContentCopy, "Скопировать стих") }
        }
        if (text != null) {
            Text(
                text,
                modifier = Modifier.padding(start = 22.dp, end = 22.dp, bottom = 10.dp),
                color = DorvoliaColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Index 0 is the modules tab and index 1 is the bookmarks tab, matching the side flag.
        PrimaryTabRow(
            selectedTabIndex = if (side) 1 else 0,
            containerColor = DorvoliaColors.menuSurface,
        ) {
            // onModules fires only when the user switches away from bookmarks; tapping the modules
            // tab while it is already selected does nothing.
            Tab(
                selected = !side,
                onClick = {
                    if (side) {
                        side = false
                        onModules()
                    }
                },
                text = { Text("Модули") },
            )
            Tab(
                selected = side,
                onClick = { side = true },
                text = {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.BookmarkBorder, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        // The count is the size of the list as passed in, so it matches the cards
                        // shown below.
                        Text("Закладки · ${bookmarks.size}")
                    }
                },
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .testTag("bible-verse-panel-list"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 14.dp, bottom = 28.dp),
        ) {
            // Item keys use distinct fixed names or a "bookmark:" prefix, so keys from the two
            // tabs and the fixed rows cannot collide.
            if (side) {
                // The add button is part of the same item as its hint text, so the two always
                // scroll together.
                item(key = "add-bookmark") {
                    FilledTonalButton(
                        onClick = onAdd,
                        enabled = text != null,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Outlined.BookmarkBorder, null, Modifier.size(18.dp))
                        Text(" Добавить закладку в эту главу")
                    }
                    Text(
                        "У каждой закладки — свой цвет и комментарий.",
                        Modifier.padding(top = 8.dp),
                        color = DorvoliaColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown below the add button, never in place of it.
                if (bookmarks.isEmpty()) {
                    item(key = "empty-bookmarks") {
                        Text("Для этого стиха пока нет ваших закладок.", color = DorvoliaColors.muted)
                    }
                }
                // Keys come from bookmark ids, and a LazyColumn rejects duplicate keys, so ids in
                // the list must be unique. The first two card callbacks both open the editor.
                items(bookmarks, key = { "bookmark:${it.id}" }) { entry ->
                    BibleBookmarkCard(
                        entry,
                        { onEdit(entry) },
                        { onEdit(entry) },
                        { onDelete(entry) },
                        false,
                        false,
                    )
                }
            } else {
                // The heading, profile link and module picker toggle share one item and are always
                // shown first on the modules tab.
                item(key = "module-heading") {
                    Text("Модули к стиху", style = MaterialTheme.typography.titleMedium)
                    TextButton(
                        onClick = onProfile,
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Аккаунт в профиле") }
                    OutlinedButton(
                        onClick = { settingsExpanded = !settingsExpanded },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Outlined.Tune, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Выбрать модули", Modifier.weight(1f))
                        Icon(
                            imageVector = if (settingsExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null,
                        )
                    }
                }
                // The caller's settings content is composed only while expanded.
                if (settingsExpanded) {
                    item(key = "module-settings") { settings() }
                }
                // An error replaces nothing else. It adds a message and a second way to call
                // onModules.
                state.moduleError?.let { message ->
                    item(key = "module-error") {
                        Text(message, color = DorvoliaColors.error)
                        TextButton(onClick = onModules) { Text("Сменить модули") }
                    }
                }
                // The loading row can appear alongside texts that are already shown, because
                // module texts are rendered regardless of this flag.
                if (state.passageLoading) {
                    item(key = "module-loading") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Загружаем стих…", color = DorvoliaColors.muted)
                        }
                    }
                }
                // The helper adds the module texts as items of this same list.
                bibleModuleReadingItems(
                    texts = state.moduleTexts,
                    style = style,
                    onReference = onReference,
                )
                // The empty message needs all three conditions, so it never appears together with
                // the loading row or the error. Its wording depends on whether any module choices
                // exist at all.
                if (!state.passageLoading && state.moduleTexts.isEmpty() && state.moduleError == null) {
                    item(key = "empty-modules") {
                        Text(
                            if (state.choices.isEmpty()) {
                                "Доступных модулей пока нет."
                            } else {
                                "К этому стиху в выбранных модулях нет текста. Попробуйте выбрать другие источники."
                            },
                            color = DorvoliaColors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
