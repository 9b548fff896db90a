/*
 * Renders a Bible chapter reader in Compose, driven by the state that BibleReaderViewModel exposes
 * and by account-scoped bookmarks that colour and count highlights per verse. The available width
 * decides the text style and whether verse modules open in a side panel or in a sheet. A single
 * local `mode` string picks which overlay sheet is shown, and every sheet's dismiss callback
 * resets it to null. Two effects share the lazy list state. One scrolls back to the reading verse
 * after each relayout, and the other, through `mapBibleAnchor`, reports the verse at the top back
 * to the model while the reader scrolls.
 */
package ru.dorvolia.android.ui.bible.reader

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.R
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.analytics.ReaderPreferenceTelemetry
import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.reading.readerScreenAwakeModifier
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun BibleReaderScreen(
    startUrl: String,
    onHome: () -> Unit,
    onMine: () -> Unit,
    onProfile: () -> Unit,
    onFund: () -> Unit,
    hasPlayer: Boolean,
    onLibraryRequestConsumed: () -> Unit = {},
    readingVisible: Boolean = true,
    model: BibleReaderViewModel = viewModel(key = "native-bible"),
) {
    // Collected with the lifecycle, so every emission recomposes the whole screen.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // Bookmarks are keyed by this owner value, so signing in or out switches to a different
    // bookmark set.
    val owner = app.playbackStore.ownerKey(auth.ownerId)
    // The flow is recreated only when the owner, book or chapter changes. A change of verse inside
    // the same chapter keeps the existing subscription.
    val chapterBookmarksFlow = remember(owner, state.location.slug, state.location.chapter) {
        app.bibleBookmarks.chapter(owner, state.location)
    }
    // The `key` block gives each owner and chapter its own composition group. A new chapter's
    // collection therefore starts from the empty list instead of briefly carrying the previous
    // chapter's bookmarks.
    val chapterBookmarks = key(owner, state.location.slug, state.location.chapter) {
        chapterBookmarksFlow.collectAsStateWithLifecycle(emptyList()).value
    }
    // Counts bookmarks per verse, dropping paths that do not parse or carry no verse. For example,
    // two bookmarks on verse 3 and one on verse 5 give {3=2, 5=1}.
    val highlightCounts = remember(chapterBookmarks) {
        chapterBookmarks.mapNotNull { BibleLocation.fromUrl(it.path)?.verse }
            .groupingBy { it }
            .eachCount()
    }
    val highlightColors = remember(chapterBookmarks) {
        // Entries whose path yields no verse are grouped under the null key and filtered out
        // before `!!`, so the assertion cannot fail. Each verse maps to the colour keys of its
        // bookmarks, in bookmark order.
        chapterBookmarks.groupBy { BibleLocation.fromUrl(it.path)?.verse }
            .filterKeys { it != null }
            .mapKeys { it.key!! }
            .mapValues { entry -> entry.value.map { bookmark -> bookmark.colorKey } }
    }
    val chapterMaterials = remember(
        state.chapterModuleTexts,
        state.location.chapter,
        state.verses,
    ) {
        // Only the verse numbers are passed on, so the materials are rebuilt when the chapter's
        // verse list changes, not when the verse text changes.
        bibleChapterMaterials(
            state.chapterModuleTexts,
            state.location.chapter,
            state.verses.map { it.number },
        )
    }
    // The chapter is drawn as one continuous text only when verses are joined and module materials
    // are collapsed. This flag also decides whether scroll restore and anchor tracking use
    // character offsets or list item indices.
    val joinedText = state.preferences.joinVerses && !state.preferences.expandAll
    val settings by app.settings.state.collectAsStateWithLifecycle()
    // The awake modifier is active only while the screen is visible and a loaded chapter with
    // verses is shown, without error. The triple changes whenever the chapter or the reading verse
    // changes.
    val awake = Modifier.readerScreenAwakeModifier(
        settings.bibleScreenTimeout,
        readingVisible &&
            !state.loading &&
            state.error == null &&
            state.verses.isNotEmpty(),
        Triple(state.location.slug, state.location.chapter, state.readingVerse),
    )
    // Names the open overlay: library, contents, search, settings, verse, modules or bookmarks,
    // matched by the `when` at the end. Null means no sheet is open.
    var mode by remember { mutableStateOf<String?>(null) }
    // The verse whose materials the modules sheet or side panel shows. It starts at 1 and is set
    // by `onVerse`.
    var moduleVerse by remember { mutableIntStateOf(1) }
    // Whether the side modules panel is open. It only takes effect on layouts at least 900dp wide.
    var wideModules by remember { mutableStateOf(false) }

    // Reloads the chapter when connectivity returns after a failure. `generation` is passed as the
    // key so that a new load cycle is told apart from the previous one.
    RetryOnConnection(failure = state.failure, loading = state.loading, key = state.generation) { model.load() }
    // Module reads are retried only while module content can be seen: a main module is selected,
    // the side panel is open, or the modules sheet is shown.
    RetryOnConnection(
        failure = state.moduleFailure,
        loading = state.moduleLoading || state.passageLoading,
        enabled = state.mainModule != null || wideModules || mode == "modules",
        key = state.generation,
        retry = { model.modules.retryFailedRead() },
    )
    // Same pattern for the chapter-wide module materials, enabled only while all materials are
    // expanded.
    RetryOnConnection(state.chapterModuleFailure, state.chapterModulesLoading, state.preferences.expandAll, state.generation) { model.modules.openChapter() }
    // Besides the chapter identity, the keys include the module selections, the main module and
    // its verses, so the chapter materials are requested again whenever the module choice changes.
    LaunchedEffect(
        state.preferences.expandAll,
        state.location.slug,
        state.location.chapter,
        state.generation,
        state.selections,
        state.mainModule,
        state.loading,
        state.moduleVerses,
    ) {
        // Materials are opened only once the chapter has finished loading and its book is known.
        // In every other case they are closed.
        if (state.preferences.expandAll && !state.loading && state.book != null) model.modules.openChapter()
        else model.modules.closeChapter()
    }
    // On a new chapter or generation, the side panel and the verse and modules sheets are closed
    // because they refer to a verse of the old text. Other sheets stay open.
    LaunchedEffect(state.location.slug, state.location.chapter, state.generation) {
        wideModules = false
        if (mode == "modules" || mode == "verse") mode = null
    }
    LaunchedEffect(startUrl) {
        model.openUrl(startUrl)
        // The query is split by hand, so only an exact `panel=library` pair matches. For
        // `?a=1&panel=library` the split gives [a=1, panel=library]. The caller is then told the
        // request was used so it is not repeated.
        if (startUrl.substringAfter('?', "").split('&').contains("panel=library")) {
            mode = "library"
            onLibraryRequestConsumed()
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(awake)
            .background(bibleBackground(state.preferences, DorvoliaColors.palette)),
    ) {
        // The 600dp breakpoint switches text style and side padding, and the 900dp breakpoint lets
        // verse taps open the side panel instead of a sheet.
        val tablet = maxWidth >= 600.dp
        val wide = maxWidth >= 900.dp
        // While a main module is being read, the body style is computed as if the synodal edition
        // were chosen. The verse-lead style keeps the user's real edition.
        val style = bibleTextStyle(state.preferences.copy(edition = if (state.mainModule == null) state.preferences.edition else BibleEdition.SYNODAL), tablet, false, DorvoliaColors.ink)
        val verseLead = bibleTextStyle(state.preferences, tablet, true, DorvoliaColors.ink)
        val listState = rememberLazyListState()
        val density = LocalDensity.current
        // The same pixel inset is subtracted when restoring a joined-text position and added when
        // reading one back, so the two computations agree.
        val compactFrameSlopPx = with(density) { 12.dp.toPx() }
        var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
        // Stays true while a restore is running, so the anchor flow reports the current reading
        // verse instead of intermediate scroll positions.
        var restoring by remember { mutableStateOf(true) }
        // With `verseOpensModules` on, the passage starts loading and appears in the side panel
        // when wide or in the modules sheet otherwise. With it off, the verse sheet opens instead.
        val onVerse: (Int) -> Unit = remember(wide, model, state.preferences.verseOpensModules) {
            { verse ->
                moduleVerse = verse
                if (state.preferences.verseOpensModules) {
                    model.modules.openPassage(verse)
                    if (wide) {
                        wideModules = true
                    } else {
                        mode = "modules"
                    }
                } else {
                    mode = "verse"
                }
            }
        }
        val muted = DorvoliaColors.muted
        // The joined text is rebuilt when the verses, location, highlighted passage, main module,
        // numbering, edition, tap callback or muted colour change.
        val joined = remember(state.verses, state.location, state.highlightedPassage, state.mainModule, state.preferences.showNumbers, state.preferences.edition, onVerse, muted) {
            joinedBibleText(state, muted, onVerse)
        }

        // Restores the scroll position of the reading verse after the text was laid out anew.
        LaunchedEffect(state.epoch, joinedText, state.preferences.showNumbers, state.preferences.fontScale, state.preferences.tabletFontScale, state.preferences.serif, state.preferences.tabletSerif, tablet, compactFrameSlopPx) {
            // Runs after changes that move text on screen: a new epoch, a switch between joined
            // and per-verse layout, numbering, font scale or serif settings, or the tablet
            // breakpoint.
            restoring = true
            val verse = state.readingVerse ?: 1
            val current = layout
            // A character offset is looked up only in joined mode. A null start, or no layout yet,
            // falls back to per-verse item scrolling.
            val start = if (joinedText) joined.offsetOf(verse) else null
            if (start != null && current != null) {
                val top = current.getLineTop(current.getLineForOffset(start))
                // The joined text is item 1, after the header. For example, a line top of 480px
                // with a 36px inset scrolls to item 1 at offset 444. The offset is clamped at 0
                // for the first lines.
                listState.scrollToItem(1, (top - compactFrameSlopPx).toInt().coerceAtLeast(0))
            } else {
                val index = state.verses.indexOfFirst { it.number == verse }
                // Item 0 is the header, so verse items sit one position later. A reading verse at
                // list position 4 scrolls to item 5, and a verse that is not found scrolls back to
                // the top.
                listState.scrollToItem(if (index < 0) 0 else index + 1)
            }
            restoring = false
        }
        // Reports the verse at the top of the screen while the reader scrolls.
        LaunchedEffect(state.epoch, joinedText, state.preferences.showNumbers, state.verses, layout, compactFrameSlopPx) {
            // Emits whenever the restore flag or the first visible item and offset change.
            // Repeated verse values are dropped before the model is updated.
            snapshotFlow { restoring to (listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset) }
                .mapBibleAnchor(state, joined, if (joinedText) layout else null, compactFrameSlopPx)
                .distinctUntilChanged()
                .collect { model.updateReadingVerse(it) }
        }

        // The bottom padding comes from `miniPlayerContentPadding`, based on whether a player is
        // present and a 70dp base.
        Row(
            Modifier
                .fillMaxSize()
                .padding(bottom = miniPlayerContentPadding(hasPlayer, 70.dp)),
        ) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                BibleReaderToolbar(
                    state = state,
                    model = model,
                    onVerse = onVerse,
                    onContents = {
                        AppTelemetry.track(
                            AnalyticsEvent.READER_ACTION,
                            AnalyticsProperties(content = AnalyticsContent.BIBLE, action = AnalyticsAction.CONTENTS),
                        )
                        mode = "contents"
                    },
                    onSearch = { mode = "search" },
                    onSettings = { mode = "settings" },
                    onBookmarks = { mode = "bookmarks" },
                    onShare = {
                        AppTelemetry.contentAction(AnalyticsContent.BIBLE, AnalyticsAction.SHARE)
                        val path = state.location.copy(verse = state.readingVerse, to = state.readingVerse).path
                        val module = state.mainModule?.let { "&module=$it" } ?: ""
                        val target = "https://library.example" + path + "?translation=" + state.preferences.edition.code + module
                        try {
                            // Any exception while starting the chooser is caught and reported
                            // through `app.errors` instead of being thrown.
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, target), "Поделиться отрывком"))
                        } catch (_: Exception) {
                            app.errors.report("Не удалось открыть меню отправки.")
                        }
                    },
                )
                // Swiping between chapters is enabled only while a loaded chapter with verses is
                // shown. The slug and chapter pair is passed along with `model::move`.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = if (tablet) 40.dp else 20.dp, top = 8.dp, end = if (tablet) 40.dp else 20.dp, bottom = 24.dp),
                    modifier = Modifier
                        .weight(1f)
                        .bottomBarGlassSource()
                        .bibleChapterSwipe(
                            !state.loading && state.error == null && state.verses.isNotEmpty(),
                            state.location.slug to state.location.chapter,
                            model::move,
                        ),
                ) {
                    // The header is always item 0. Both the scroll restore and `mapBibleAnchor`
                    // depend on that when they convert item indices to verses.
                    item("chapter") {
                        if (state.loading) Column(Modifier.fillMaxWidth().padding(vertical = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(painterResource(R.drawable.dorvolia_launcher_mark), contentDescription = null, modifier = Modifier.size(64.dp))
                            Spacer(Modifier.height(14.dp))
                            Text("Подготавливаем перевод для чтения", color = DorvoliaColors.muted)
                        } else if (state.error != null) Column(modifier = Modifier.padding(vertical = 32.dp)) {
                            Text(state.error ?: "")
                            TextButton(onClick = { model.load() }) { Text("Повторить") }
                            // A link to the contents is offered only when a document has loaded,
                            // so the reader can pick another place after an error.
                            if (state.document != null) TextButton({ mode = "contents" }) { Text("Открыть оглавление") }
                        } else {
                            Column(Modifier.padding(top = 24.dp, bottom = 18.dp)) {
                                Text(state.book?.title.orEmpty(), style = MaterialTheme.typography.headlineMedium, fontFamily = dorvoliaSerif)
                                Text("Глава ${state.location.chapter}", color = DorvoliaColors.muted, modifier = Modifier.padding(top = 6.dp))
                                // A main module is selected but its verses are not available yet.
                                // The screen shows either the module error or a loading text, plus
                                // an action that clears the main module and returns to the synodal
                                // text.
                                if (state.mainModule != null && state.moduleVerses == null) {
                                    Text(
                                        state.moduleError ?: "Загружаем текст модуля…",
                                        modifier = Modifier.padding(top = 14.dp),
                                    )
                                    TextButton({ model.modules.selectMainModule(null) }) { Text("Читать синодальный перевод") }
                                }
                            }
                        }
                    }
                    // The chapter body and everything after it appear only after a load that did
                    // not fail.
                    if (!state.loading && state.error == null) {
                        bibleChapterContent(state, style, joined, { layout = it }, onVerse, highlightCounts, highlightColors, chapterMaterials, verseLead) {
                            model.openUrl("https://library.example" + it)
                        }
                        item("inline-module-action") {
                            // Flipping `expandAll` through `model.settings` changes the keys of
                            // the effect above, which opens or closes the chapter materials.
                            TextButton({ model.settings(state.preferences.copy(expandAll = !state.preferences.expandAll)) }) {
                                Text(if (state.preferences.expandAll) "Скрыть материалы модулей" else "Раскрыть все материалы модулей под главой")
                            }
                        }
                        if (state.preferences.expandAll) {
                            item("inline-module-heading") {
                                Text("Материалы модулей", style = MaterialTheme.typography.titleMedium)
                            }
                            if (state.chapterModulesLoading) {
                                item("inline-module-loading") {
                                    Text("Загружаем материалы модулей…", color = DorvoliaColors.muted)
                                }
                            }
                            val chapterModuleError = state.chapterModuleError
                            if (chapterModuleError != null) {
                                item("inline-module-error") {
                                    Text(chapterModuleError, color = DorvoliaColors.error)
                                    val modules = model.modules
                                    TextButton(modules::openChapter) { Text("Повторить") }
                                }
                            }
                            // Lists only chapter-wide texts: those without a starting verse and
                            // outside the main group.
                            bibleModuleReadingItems(state.chapterModuleTexts.filter { it.verseFrom == null && it.group != "main" }, verseLead) {
                                model.openUrl("https://library.example" + it)
                            }
                            // The empty notice appears only after loading ends with no texts and
                            // no error, so it never shows alongside the loading or error rows.
                            if (!state.chapterModulesLoading && state.chapterModuleTexts.isEmpty() && state.chapterModuleError == null) {
                                item("inline-module-empty") {
                                    Text("К этой главе пока нет материалов модулей.", color = DorvoliaColors.muted)
                                }
                            }
                        }
                        item("next") {
                            // Moves one chapter forward through the same `move` that chapter
                            // swipes use.
                            TextButton({ model.move(1) }, Modifier.fillMaxWidth()) { Text("Следующая глава") }
                        }
                    }
                }
            }
            // The panel takes a fixed 350dp beside the reading column. Closing it resets only
            // `wideModules`; `moduleVerse` is kept.
            if (wide && wideModules) {
                Column(Modifier.width(350.dp).fillMaxHeight().statusBarsPadding().background(DorvoliaColors.surface)) {
                    TextButton({ wideModules = false }) { Text("Закрыть") }
                    BibleModulesContent(
                        state,
                        model,
                        moduleVerse,
                        owner,
                        chapterBookmarks,
                        Modifier.weight(1f),
                        { model.openUrl("https://library.example" + it) },
                        onProfile,
                        tablet,
                    )
                }
            }
        }
        // The trailing lambda opens the contents sheet from the Bible tab of the bottom bar.
        MainBottomBar(
            Modifier.align(Alignment.BottomCenter),
            MainTab.BIBLE,
            onHome,
            { SiteLinks.open(context, "https://library.example/media/") },
            onFund,
            onMine,
            onProfile,
        ) { mode = "contents" }
        // Only one sheet is composed at a time, and each dismiss callback sets `mode` back to
        // null.
        when (mode) {
            "library" -> BibleLibrarySheet(state, model, { mode = null }, onProfile)
            "contents" -> BibleContentsSheet(state, { mode = null }, model::navigate)
            "search" -> BibleSearchSheet(state, model, { mode = null }) { model.openUrl("https://library.example" + it) }
            "settings" -> {
                // The preference telemetry is composed only while the settings sheet is open.
                ReaderPreferenceTelemetry(state.preferences, AnalyticsProperties(content = AnalyticsContent.BIBLE))
                // The library action switches directly to the library sheet. The last callback
                // reloads the model with `true`.
                BibleSettingsSheet(state.preferences, tablet, { mode = null }, model::settings, { mode = "library" }, { model.load(true) })
            }
            "verse", "modules" -> BibleModulesSheet(
                state,
                model,
                moduleVerse,
                owner,
                chapterBookmarks,
                { mode = null },
                {
                    // Opening a link from the verse or modules sheet also closes that sheet, so
                    // the newly opened text is visible.
                    model.openUrl("https://library.example" + it)
                    mode = null
                },
                onProfile,
                tablet,
                mode == "verse",
            )
            "bookmarks" -> BibleBookmarksSheet(owner, { mode = null })
        }
    }
}

// Maps the first visible list position to the verse shown at the top of the screen.
fun Flow<Pair<Boolean, Pair<Int, Int>>>.mapBibleAnchor(
    state: BibleReaderState,
    joined: JoinedBibleText,
    layout: TextLayoutResult?,
    textInsetPx: Float,
): Flow<Int> = map { (restoring, position) ->
    val (index, offset) = position
    // Used whenever the position cannot be resolved to a verse.
    val fallback = state.readingVerse ?: 1
    when {
        restoring -> fallback
        // Item 1 in joined mode is the single text block. The scroll offset plus the inset gives a
        // point inside it, that point gives a character offset, and `verseAt` turns it into a
        // verse.
        layout != null && index == 1 ->
            joined.verseAt(layout.getOffsetForPosition(Offset(0f, offset + textInsetPx))) ?: fallback
        else -> state.verses.getOrNull(index - 1)?.number ?: fallback
    }
}
