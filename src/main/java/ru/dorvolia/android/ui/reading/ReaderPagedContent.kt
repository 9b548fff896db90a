/*
 * Shows a book's rows as horizontally swiped pages. It measures the page area and a single line of
 * text first, and falls back to the scrolling reader when not even one line fits. Pages are built
 * one section at a time through measureSection, starting with the section that holds the initial
 * cursor. Neighbouring sections are appended or prepended when the settled page reaches either end
 * of the loaded list. The page list, failure flag, retry counter, switching flag and page cache
 * are all remembered under the book version, text area size and paging key, so a change to any of
 * them starts pagination over. Settled-page changes report the cursor and visible text outward,
 * except while a prepend is shifting page indices.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.reading.ReaderBlock
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.storage.BoundedCache
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil

/**
 * Страничный режим чтения: строки нарезаются на страницы по секциям и листаются в pager'е.
 * Если на странице не помещается даже одна строка текста, показывается обычная лента.
 */
@Composable
internal fun ReaderPagedContent(
    book: ReaderBook,
    rows: List<ReaderRow>,
    preferences: ReaderPreferences,
    palette: ReaderPalette,
    initial: ReaderCursor,
    onCursor: (ReaderCursor) -> Unit,
    onTap: () -> Unit,
    onFootnote: (String) -> Unit,
    onBible: (String) -> Unit,
    controlsVisible: Boolean = true,
    onVisibleText: (ReaderVisibleText) -> Unit = {},
    onQuote: ((ReaderSelectedQuote) -> Unit)? = null,
    onHighlight: ((ReaderSelectedQuote) -> Unit)? = null,
    highlights: Map<Pair<String, Int>, List<ReaderTextHighlight>> = emptyMap(),
    onAnnotation: (String) -> Unit = {},
) {
    val textMeasurer = rememberTextMeasurer()
    // Used by the tap handler, which runs outside composition and needs a coroutine to animate the
    // pager.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val textStyle = readerTextStyle(preferences, palette.text)
    // The variant built with the extra true flag is used for headings, for the line probe and for
    // bold plain-text measurement, so those heights match what is drawn.
    val measureStyle = readerTextStyle(preferences, palette.text, true)
    // Pairing the layout key with density means a font change or a density change both act as a
    // remember and effect key, dropping pages, cache and pager state.
    val pagingKey = preferences.textLayoutKey() to density
    Modifier
        .fillMaxSize()
        .clipToBounds()
        .let { modifier ->
            BoxWithConstraints(modifier) {
                // Page bounds are computed in pixels from the box constraints, with the dp margins
                // converted to pixels first.
                val pageBounds =
                    readerPageBounds(
                        constraints.maxWidth,
                        constraints.maxHeight,
                        with(density) { preferences.horizontal.dp.roundToPx() },
                        with(density) { preferences.vertical.dp.roundToPx() },
                    )
                val textWidth = pageBounds.width
                val textHeight = pageBounds.height
                // Converted once and shared by pagination and the spacer drawn between pieces, so
                // measured and drawn gaps are the same number of pixels.
                val paragraphSpacingPx = with(density) { preferences.paragraphSpacing.dp.roundToPx() }
                // Высота одной строки: если она не помещается на страницу, листать нечего.
                val probeHeight =
                    remember(textMeasurer, textWidth, pagingKey) {
                        // A single letter measured at the page width gives the height of one line
                        // in the heading style.
                        textMeasurer
                            .measure(
                                text = "А",
                                style = measureStyle,
                                constraints = Constraints(maxWidth = textWidth),
                            ).size.height
                    }
                // A text area shorter than one line cannot hold any page, so the scrolling reader
                // is shown with the same callbacks. controlsVisible is not passed on.
                if (textHeight < probeHeight) {
                    ReaderScrollingContent(
                        book,
                        rows,
                        preferences,
                        palette,
                        initial,
                        onCursor,
                        onTap,
                        onFootnote,
                        onBible,
                        onVisibleText,
                        onQuote,
                        onHighlight,
                        highlights,
                        onAnnotation,
                    )
                    // Leaves the BoxWithConstraints content lambda, so none of the paging state
                    // below is created in this case.
                    return@BoxWithConstraints
                }
                // Null means the cursor's section has not been measured yet. Keeping the keys
                // identical to the cache and pager state keeps all of them in step.
                var pages by remember(book.version, textWidth, textHeight, pagingKey) { mutableStateOf<List<ReaderPage>?>(null) }
                var failed by remember(book.version, textWidth, textHeight, pagingKey) { mutableStateOf(false) }
                // Only ever incremented by the retry taps. Because it is an effect key, each
                // increment reruns the initial measurement and restarts the neighbour loader.
                var paginationAttempt by remember(book.version, textWidth, textHeight, pagingKey) { mutableIntStateOf(0) }
                // Пока список страниц перестраивается, положение pager'а не сообщается наружу.
                var switchingSection by remember(book.version, textWidth, textHeight, pagingKey) { mutableStateOf(false) }
                // Each range holds global row indices of one section, which measureSection turns
                // into a subList of rows.
                val sectionRanges = remember(rows) { readerPageSections(rows) }
                // Takes the first section whose range contains the initial row; -1 (not found)
                // becomes 0. For example, with ranges 0..40 and 41..90, row 57 gives 1. initial is
                // not a key, so later cursor changes do not move this until another key changes.
                val cursorSectionIndex =
                    remember(rows, textWidth, textHeight, pagingKey) {
                        sectionRanges.indexOfFirst { initial.row in it }.coerceAtLeast(0)
                    }
                // Maps a section index to its page list. It is rebuilt with the other keyed state,
                // so pages measured for an old size or style are never served.
                val pageCache =
                    remember(book.version, textWidth, textHeight, pagingKey) {
                        BoundedCache<Int, List<ReaderPage>>(4)
                    }
                // Written after the first load and on every settled page, set to the section of
                // the settled page's cursor row.
                var loadedSectionIndex by remember(book.version, textWidth, textHeight, pagingKey) { mutableIntStateOf(cursorSectionIndex) }
                // Measures a plain string at the page width and returns each line's start, end and
                // height. Heights are rounded up, so 23.4 px becomes 24 and summed line heights
                // never undercount what is drawn. skipCache bypasses the measurer's own result
                // cache.
                val measureLines =
                    remember(textMeasurer, textStyle, measureStyle, textWidth) {
                        { text: String, bold: Boolean ->
                            textMeasurer
                                .measure(
                                    text = text,
                                    style = if (bold) measureStyle else textStyle,
                                    constraints = Constraints(maxWidth = textWidth),
                                    skipCache = true,
                                ).let { layout ->
                                    (0 until layout.lineCount).map { line ->
                                        ReaderLine(
                                            start = layout.getLineStart(line),
                                            end = layout.getLineEnd(line, visibleEnd = false),
                                            height = ceil(layout.getLineBottom(line) - layout.getLineTop(line)).toInt(),
                                        )
                                    }
                                }
                        }
                    }
                // Measures only the slice from start to end of a row. The returned line offsets
                // are therefore relative to start, not to the whole row.
                val measureRowLines =
                    remember(textMeasurer, textStyle, measureStyle, textWidth) {
                        { row: ReaderRow, start: Int, end: Int ->
                            val paragraph = (row as? ReaderRow.Paragraph)?.value
                            val text =
                                if (paragraph == null) {
                                    // A non-paragraph row is measured from its chapter title,
                                    // matching how headings are drawn below.
                                    AnnotatedString(row.document.chapter.title.substring(start, end))
                                } else {
                                    readerFormattedText(paragraph, start, end)
                                }
                            // Headings use the heading style. Paragraphs get their per-block style
                            // derived from the base text style.
                            val style = if (paragraph == null) measureStyle else readerParagraphStyle(paragraph, textStyle)
                            // Table blocks are measured without soft wrapping, so their lines are
                            // not broken at the page width.
                            textMeasurer
                                .measure(
                                    text = text,
                                    style = style,
                                    softWrap = paragraph?.block != ReaderBlock.TABLE,
                                    constraints = Constraints(maxWidth = textWidth),
                                    skipCache = true,
                                ).let { layout ->
                                    (0 until layout.lineCount).map { line ->
                                        ReaderLine(
                                            start = layout.getLineStart(line),
                                            end = layout.getLineEnd(line, visibleEnd = false),
                                            height = ceil(layout.getLineBottom(line) - layout.getLineTop(line)).toInt(),
                                        )
                                    }
                                }
                        }
                    }
                // paginationAttempt is a key, so incrementing it on retry reruns this effect. The
                // effect measures the cursor's section only while no pages exist yet.
                LaunchedEffect(textWidth, textHeight, pagingKey, book.version, paginationAttempt) {
                    // After a failure in the neighbour loader, a retry bumps paginationAttempt
                    // while pages still exist. This return keeps those pages instead of jumping
                    // back to the cursor's section.
                    if (!pages.isNullOrEmpty()) return@LaunchedEffect
                    // Cancellation is rethrown so a key change can stop the effect. Any other
                    // exception only sets failed, which turns the loader into a retry message.
                    try {
                        pages =
                            measureSection(
                                pageCache,
                                sectionRanges,
                                rows,
                                textHeight,
                                paragraphSpacingPx,
                                measureLines,
                                measureRowLines,
                                cursorSectionIndex,
                            )
                        // Records the section index that was just measured.
                        loadedSectionIndex = cursorSectionIndex
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Exception) {
                        failed = true
                    }
                }
                // A local copy is needed because pages is a delegated var and cannot be
                // smart-cast.
                val readablePages = pages
                // With no pages yet, a loading indicator is shown, or a tappable retry message
                // once the first measurement failed.
                if (readablePages.isNullOrEmpty()) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        if (!failed) {
                            ReaderLoading(palette.secondary)
                        } else {
                            Text(
                                "Не удалось подготовить страницы. Нажмите, чтобы повторить.",
                                modifier =
                                    Modifier.clickable {
                                        // Clearing failed brings the loader back, and bumping the
                                        // counter reruns the initial measurement effect.
                                        failed = false
                                        paginationAttempt += 1
                                    },
                                color = palette.secondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    return@BoxWithConstraints
                }
                // Finds the page for the initial cursor and clamps it into the valid indices.
                val currentPageIndex =
                    readablePages.pageFor(initial)
                        .coerceIn(readablePages.indices)
                // The initial page applies only when the state is created. The page count lambda
                // reads pages on every call, so appended or prepended pages change the count
                // without a new state.
                val pagerState =
                    remember(book.version, textWidth, textHeight, pagingKey) {
                        PagerState(currentPageIndex) { pages?.size ?: 0 }
                    }
                // Reruns when pages change, when the settled page changes, or when
                // switchingSection drops back to false after a prepend, so the text is reported
                // for the page actually shown.
                LaunchedEffect(pages, pagerState.settledPage, switchingSection) {
                    if (switchingSection) return@LaunchedEffect
                    // A settled index beyond the current list reports nothing.
                    val settled = pages?.getOrNull(pagerState.settledPage) ?: return@LaunchedEffect
                    onVisibleText(
                        readerVisibleText(
                            rows,
                            settled.pieces.map { piece -> ReaderTextPiece(piece.row, piece.start, piece.end) },
                        ),
                    )
                }
                // Keyed only on pagerState, so one collector lives for the pager's lifetime. It
                // checks switchingSection at each emission to skip indices shifted by a prepend.
                LaunchedEffect(pagerState) {
                    snapshotFlow { pagerState.settledPage }.collect { settled ->
                        if (!switchingSection) {
                            pages?.getOrNull(settled)?.let { onCursor(it.cursor) }
                        }
                    }
                }
                // Keyed on paginationAttempt, so a retry restarts this collector and re-checks the
                // current settled page.
                LaunchedEffect(pagerState, paginationAttempt) {
                    // Соседняя секция нарезается, когда читатель доходит до края уже готовых страниц.
                    snapshotFlow { pagerState.settledPage }.collect { settled ->
                        val loaded = pages ?: return@collect
                        // Stops when the settled index is outside the loaded list.
                        val settledRow = loaded.getOrNull(settled)?.cursor?.row ?: return@collect
                        loadedSectionIndex = sectionRanges.indexOfFirst { settledRow in it }.coerceAtLeast(0)
                        // The first and last loaded sections are found from the cursor rows of the
                        // first and last pages; either is -1 when no range matches.
                        val firstSection = sectionRanges.indexOfFirst { loaded.first().cursor.row in it }
                        val lastSection = sectionRanges.indexOfFirst { loaded.last().cursor.row in it }
                        try {
                            // Appends the next section when the reader settles on the last page
                            // and that page's section is not the final one. With five sections
                            // (lastIndex 4) and lastSection 2, section 3 is measured; -1 and 4 are
                            // both outside the range.
                            if (settled == loaded.lastIndex && lastSection in 0 until sectionRanges.lastIndex) {
                                pages =
                                    loaded +
                                    measureSection(
                                        pageCache,
                                        sectionRanges,
                                        rows,
                                        textHeight,
                                        paragraphSpacingPx,
                                        measureLines,
                                        measureRowLines,
                                        lastSection + 1,
                                    )
                            } else if (settled == 0 && firstSection > 0) {
                                // Prepending is measured before switchingSection is set, so a
                                // measurement failure never leaves the flag on.
                                val previous =
                                    measureSection(
                                        pageCache,
                                        sectionRanges,
                                        rows,
                                        textHeight,
                                        paragraphSpacingPx,
                                        measureLines,
                                        measureRowLines,
                                        firstSection - 1,
                                    )
                                // Adding pages in front shifts every index. Settled on page 0 with
                                // 12 new pages, the pager is moved to page 12, which shows the
                                // same content. The flag stops the reporting effects from sending
                                // the cursor or text of the shifted index in between.
                                switchingSection = true
                                try {
                                    pages = previous + loaded
                                    pagerState.scrollToPage(settled + previous.size)
                                } finally {
                                    // Reset in finally, so cancellation during scrollToPage also
                                    // clears it.
                                    switchingSection = false
                                }
                            }
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (error: Exception) {
                            // Existing pages stay readable. The failure is shown through the
                            // overlay below when controls are visible.
                            failed = true
                        }
                    }
                }
                // Keeps one page on each side composed ahead of time. Swiping is enabled only if
                // the turning preference allows it.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize().testTag("reader-pages"),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = preferences.turning.swipe,
                    key = { index -> "${(pages ?: emptyList())[index].cursor.row}:${(pages ?: emptyList())[index].cursor.character}" },
                ) { index ->
                    val readerPage = pages?.getOrNull(index)
                    val pageText =
                        remember(readerPage) {
                            readerVisibleText(
                                rows,
                                (pages ?: emptyList())[index].pieces.map { piece -> ReaderTextPiece(piece.row, piece.start, piece.end) },
                            )
                        }
                    // Wraps each page so that text selection can be offered as a quote or
                    // highlight through the given callbacks.
                    ReaderQuoteSelection(
                        Modifier.fillMaxSize().background(palette.background),
                        onQuote,
                        onHighlight,
                    ) {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .pointerInput(onTap, preferences.turning, pagerState) {
                                        // Края страницы листают её, середина передаётся дальше как обычное касание.
                                        detectTapGestures { offset ->
                                            val target =
                                                when {
                                                    // Taps on the left or right third turn the page. On
                                                    // a 900 px wide page, x below 300 goes back, x above
                                                    // 600 goes forward, and anything in between is
                                                    // passed to onTap.
                                                    offset.x < size.width / 3f -> pagerState.currentPage - 1
                                                    offset.x > size.width * 2 / 3f -> pagerState.currentPage + 1
                                                    else -> null
                                                }
                                            if (target == null) {
                                                onTap()
                                            } else {
                                                scope.launch {
                                                    val loaded = pages ?: return@launch
                                                    // The target is clamped into the loaded pages.
                                                    // Tapping left on page 0 targets -1, which becomes
                                                    // 0.
                                                    val page = target.coerceIn(0, (loaded.size - 1).coerceAtLeast(0))
                                                    pagerState.animateScrollToPage(page)
                                                    // The cursor is reported right after the animation,
                                                    // in addition to the settled-page collector, which
                                                    // may report it again.
                                                    loaded.getOrNull(page)?.let { onCursor(it.cursor) }
                                                }
                                            }
                                        }
                                    }.padding(
                                        horizontal = with(density) { pageBounds.horizontal.toDp() },
                                        vertical = with(density) { pageBounds.vertical.toDp() },
                                    ).testTag("reader-page-text"),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Looks up the page by index in the current list, the same one the
                            // pager key was built from.
                            val page = (pages ?: emptyList())[index]
                            page.pieces.forEachIndexed { pieceIndex, pageRowPiece ->
                                val row = rows[pageRowPiece.row]
                                // Each piece gets the fixed height computed during pagination, so
                                // the drawn page matches the measured one.
                                val pieceModifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .height(with(density) { pageRowPiece.height.toDp() })
                                        .testTag("reader-piece:${pageRowPiece.row}:${pageRowPiece.start}")
                                // Heading highlights are looked up with row index -1, paragraph
                                // highlights with the row's own index, both paired with the
                                // chapter id.
                                when (row) {
                                    is ReaderRow.Heading ->
                                        Text(
                                            text =
                                                readerSelectionText(
                                                    readerMarkedHeading(
                                                        row.document.chapter.title,
                                                        pageRowPiece.start,
                                                        pageRowPiece.end,
                                                        highlights[row.document.chapter.id to -1].orEmpty(),
                                                        onAnnotation,
                                                    ),
                                                    pageRowPiece.row.takeIf { onQuote != null },
                                                    pageRowPiece.start,
                                                ),
                                            modifier = pieceModifier,
                                            style = measureStyle,
                                        )
                                    is ReaderRow.Paragraph ->
                                        if (row.value.imagePath != null) {
                                            // Image paragraphs are drawn as images inside the same
                                            // fixed-height piece.
                                            ReaderImage(book, row.value.imagePath, pieceModifier)
                                        } else {
                                            ReaderParagraphText(
                                                row.value,
                                                textStyle,
                                                palette.accent,
                                                pieceModifier,
                                                onFootnote,
                                                onBible,
                                                start = pageRowPiece.start,
                                                end = pageRowPiece.end,
                                                selectionRow = pageRowPiece.row.takeIf { onQuote != null },
                                                highlights = highlights[row.document.chapter.id to row.index].orEmpty(),
                                                onAnnotation = onAnnotation,
                                            )
                                        }
                                }
                                // A spacer is added only between pieces, never after the last one,
                                // sized from the row, the piece and the paragraph spacing.
                                if (pieceIndex < page.pieces.lastIndex) {
                                    Box(
                                        Modifier.height(
                                            with(density) { readerPieceSpacing(row, pageRowPiece, paragraphSpacingPx).toDp() },
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
                // Appears over readable pages when loading a neighbouring section failed, and only
                // while the reader controls are shown.
                if (failed && controlsVisible) {
                    Text(
                        "Повторить подготовку страниц",
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .background(palette.background)
                                .clickable {
                                    // Retrying clears the error and bumps the attempt, which
                                    // keeps the existing pages and restarts the neighbour loader.
                                    failed = false
                                    paginationAttempt += 1
                                }.padding(12.dp),
                        color = palette.secondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
}

/**
 * Нарезает на страницы одну секцию строк и переводит номера строк в сквозные.
 * Результат не длиннее 400 страниц кешируется.
 */
internal suspend fun measureSection(
    pageCache: BoundedCache<Int, List<ReaderPage>>,
    sectionRanges: List<IntRange>,
    rows: List<ReaderRow>,
    textHeight: Int,
    paragraphSpacingPx: Int,
    measureLines: (String, Boolean) -> List<ReaderLine>,
    measureRowLines: (ReaderRow, Int, Int) -> List<ReaderLine>,
    spineIndex: Int,
): List<ReaderPage> {
    // A cache hit returns the stored page list without measuring anything.
    val resolved = pageCache.get(spineIndex)
    if (resolved != null) {
        return resolved
    }
    // Ranges are inclusive, so the subList end is last + 1. For example, 41..90 gives subList(41,
    // 91), which is 50 rows. An index outside sectionRanges throws, and both callers turn that
    // into failed.
    val range = sectionRanges[spineIndex]
    val sectionRows = rows.subList(range.first, range.last + 1)
    // Pagination works on section-local rows, so the result is offset by the section's first row.
    // Very long results are not cached and are measured again on the next request.
    return paginateReader(
        sectionRows,
        textHeight,
        paragraphSpacingPx,
        measureLines,
        formattedMeasure = measureRowLines,
    ).withRowOffset(range.first)
        .also { if (it.size <= 400) pageCache.put(spineIndex, it) }
}
