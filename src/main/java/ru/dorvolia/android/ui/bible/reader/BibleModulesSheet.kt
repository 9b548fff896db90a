/*
 * Bottom sheets for the Bible reader. One sheet shows a verse panel with its bookmarks and module
 * settings, another runs a Bible search, and a helper adds module texts to a lazy list.
 * BibleModulesSheet only hosts BibleModulesContent in an expanded sheet. The content reads the
 * verse text and that verse's bookmarks from BibleReaderState, and keeps local state for the
 * bookmark being edited or deleted. Deletion runs in a coroutine through the application object.
 * The search sheet keeps its query, scope and exact flag locally, passes them to
 * model.modules.search, and lists the hits from state.search.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.bible.reader.BibleSearchScope
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** Bottom sheet with the verse panel, its bookmarks and the module settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BibleModulesSheet(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    verse: Int,
    owner: String,
    bookmarks: List<BibleBookmark>,
    onDismiss: () -> Unit,
    onReference: (String) -> Unit,
    onProfile: () -> Unit,
    tablet: Boolean,
    initiallyBookmarks: Boolean = false,
) = DorvoliaTheme {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // stop.
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // The content's height is capped at 650dp, and the sheet wraps anything taller.
        BibleModulesContent(
            state,
            model,
            verse,
            owner,
            bookmarks,
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp),
            onReference,
            onProfile,
            tablet,
            initiallyBookmarks,
        )
    }
}

/** Verse panel with module settings, the bookmark editor and the bookmark removal dialog. */
@Composable
internal fun BibleModulesContent(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    verse: Int,
    owner: String,
    bookmarks: List<BibleBookmark>,
    modifier: Modifier,
    onReference: (String) -> Unit,
    onProfile: () -> Unit,
    tablet: Boolean,
    initiallyBookmarks: Boolean = false,
) {
    // The cast throws unless the application class is DorvoliaApplication; deletion and clipboard
    // calls need it.
    val context = LocalContext.current.applicationContext as DorvoliaApplication
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // These three states are keyed on state.generation and owner, so a change to either discards
    // them and closes any open editor or delete dialog.
    var editor by remember(state.generation, owner) { mutableStateOf<BibleBookmark?>(null) }
    var saving by remember(state.generation, owner) { mutableStateOf<BibleBookmark?>(null) }
    var saveSynced by remember(state.generation, owner) { mutableStateOf(false) }
    // The filtered bookmark list is recomputed only when the bookmarks, owner, book slug, chapter
    // or verse change.
    val currentBookmarks = remember(bookmarks, owner, state.location.slug, state.location.chapter, verse) {
        bibleVerseBookmarks(bookmarks, owner, state.location, verse)
    }
    // Verse text comes from the displayed module when present, otherwise from the loaded chapter.
    val text = if (state.mainModule == null) state.chapter?.verses else state.moduleVerses
    // This is null when the text list is missing or has no entry with this number, and then
    // copying and adding do nothing.
    val verseText = text?.firstOrNull { it.number == verse }?.text
    // For example, shortTitle "Ин", chapter 3 and verse 16 give "Ин 3:16". With no book the
    // reference starts with a space, as in " 3:16".
    val reference = "${state.book?.shortTitle.orEmpty()} ${state.location.chapter}:$verse"
    DorvoliaTheme {
        BibleVersePanel(
            state,
            verse,
            currentBookmarks,
            modifier.background(DorvoliaColors.menuSurface),
            initiallyBookmarks,
            tablet,
            onProfile,
            onReference = onReference,
            onCopy = { verseText?.let { scope.launch { copyVerseToClipboard(clipboard, reference, it, context) } } },
            onAdd = {
                verseText?.let { selected ->
                    val path = state.location.copy(verse = verse, to = verse).path
                    // The path is narrowed to the single selected verse, because verse and to are
                    // both set to it.
                    val translation = state.preferences.edition.code
                    // The link keeps the displayed module, if any.
                    val module = state.mainModule?.let { "&module=$it" }.orEmpty()
                    // With path P, edition code C and main module M, the stored path is
                    // "P?translation=C&module=M", or "P?translation=C" without a module. The verse
                    // text is cut to 4000 characters.
                    editor = BibleBookmark(
                        owner = owner,
                        title = reference,
                        path = "$path?translation=$translation$module",
                        text = selected.take(4000),
                    )
                }
            },
            onEdit = { editor = it },
            onDelete = { saving = it },
            onModules = { model.modules.openPassage(verse) },
        ) { BibleModuleSettings(state, model, verse, tablet, onReference) }
    }
    // The editor stays shown while editor holds a bookmark, and its close callback clears it.
    editor?.let { updated ->
        BibleBookmarkEditor(updated, { editor = null })
    }
    // The dialog shows while saving holds a bookmark. saveSynced is set before the launch, so both
    // buttons are disabled and outside taps are ignored until the deletion call returns.
    saving?.let { removed ->
        AlertDialog(
            onDismissRequest = { if (!saveSynced) saving = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        saveSynced = true
                        scope.launch {
                            // saving and saveSynced are reset only after deleteBibleBookmark
                            // returns, so the dialog stays open for the whole call.
                            context.deleteBibleBookmark(owner, removed)
                            saving = null
                            saveSynced = false
                        }
                    },
                    enabled = !saveSynced,
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { saving = null }, enabled = !saveSynced) { Text("Отмена") }
            },
            title = { Text("Удалить закладку?") },
            text = { Text(if (removed.note.isBlank()) removed.title else removed.note) },
        )
    }
}

/**
 * Search sheet. A query and scope go to model.modules.search, and each hit navigates to its path
 * and closes the sheet.
 */
@Composable
internal fun BibleSearchSheet(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    onDismiss: () -> Unit,
    onReference: (String) -> Unit,
) {
    // These values live in plain remember, so they reset whenever the sheet leaves composition.
    var query by remember { mutableStateOf("") }
    var scope by remember { mutableStateOf(BibleSearchScope.BOOK) }
    var exact by remember { mutableStateOf(false) }
    AppBottomSheet(onDismissRequest = onDismiss, scrimColor = DorvoliaColors.sheetScrim) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text("Поиск в Библии", style = MaterialTheme.typography.titleLarge)
                // Input is capped at 120 characters, so longer typed or pasted text is cut off.
                OutlinedTextField(query, { query = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Запрос") }, singleLine = true)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip is drawn per BibleSearchScope entry, in declaration order, and only
                    // the chip equal to scope shows as selected.
                    items(BibleSearchScope.entries.size) { index ->
                        val item = BibleSearchScope.entries[index]
                        FilterChip(selected = scope == item, onClick = { scope = item }, label = { Text(item.label) })
                    }
                }
                // scope.modules decides which mode is described: module search that needs
                // internet, or offline search in the downloaded translation.
                Text(
                    if (scope.modules) "Поиск по выбранным модулям · нужен интернет"
                    else "Поиск без интернета с учётом форм русских слов",
                    color = DorvoliaColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(exact, { exact = it })
                    Text("Искать точную фразу", style = MaterialTheme.typography.bodyMedium)
                }
                // The button is disabled while state.searching is true, which keeps a second
                // search from starting during a running one. The query is passed as typed, even
                // when empty.
                TextButton(onClick = { model.modules.search(query, scope, exact) }, enabled = !state.searching) { Text("Найти") }
                if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.searchError?.let { Text(it, color = DorvoliaColors.error) }
                // Like the hint above, this note switches on scope.modules. The offline variant
                // names the current edition's title.
                Text(
                    if (scope.modules) "По выбранным модулям. Уточните фразу, если совпадений много."
                    else "До 100 совпадений в скачанном переводе ${state.preferences.edition.title}. Уточните фразу, если совпадений много.",
                    color = DorvoliaColors.muted,
                    fontSize = 11.sp,
                )
            }
            // Hits are keyed by their index, so a new result list reuses the keys of the old one
            // by position.
            state.search.forEachIndexed { index, hit ->
                item(key = "hit:$index") {
                    // Navigation runs first, then onDismiss closes the sheet.
                    TextButton(onClick = { onReference(hit.path); onDismiss() }) { Text(hit.title) }
                    Text(hit.description, maxLines = 4, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Adds one lazy item per module text, keyed by its position in texts.
 */
internal fun LazyListScope.bibleModuleReadingItems(
    texts: List<BibleModuleText>,
    style: TextStyle,
    onReference: (String) -> Unit,
) = texts.forEachIndexed { index, module ->
    item(key = "module:$index") {
        Text(module.title, style = MaterialTheme.typography.labelLarge, color = DorvoliaColors.article)
        // SiteLinkText gets the module's footnotes along with the text, in the caller's reading
        // style.
        SiteLinkText(module.text, style = style, footnotes = module.footnotes)
        // The "Читать" button appears only when the module has an href, and it passes that
        // reference to onReference.
        module.href?.let { reference -> TextButton(onClick = { onReference(reference) }) { Text("Читать") } }
    }
}
