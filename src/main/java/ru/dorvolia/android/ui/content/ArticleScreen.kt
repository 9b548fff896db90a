/*
 * Shows one article or static page in Compose. ArticleScreen gets an ArticleViewModel from a
 * factory keyed by path and staticPage, collects its state, and fills a LazyColumn with a toolbar,
 * title, optional cover, content blocks and comments. Once the page has loaded, the saved scroll
 * position is restored a single time. After that, savePosition runs on each scroll change, on
 * ON_STOP and on disposal. Link taps go through articleLinkAction and open a footnote sheet, a
 * Bible reference popup or a site link. ArticleBlock turns a block's styled runs into clickable
 * annotated text, and ArticleImage sizes each image to its loaded aspect ratio and opens a zoom
 * viewer.
 */
package ru.dorvolia.android.ui.content

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.compose.AsyncImage
import kotlinx.coroutines.flow.collectLatest
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.data.content.ContentApi
import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.data.content.ContentPage
import ru.dorvolia.android.data.content.articleReadingFraction
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.ui.bible.BibleReferencePopup
import ru.dorvolia.android.ui.bible.BibleReferences
import ru.dorvolia.android.ui.comments.CackleComments
import ru.dorvolia.android.ui.images.ZoomableImageViewer
import ru.dorvolia.android.ui.loading.ArticleDetailSkeleton
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.annotateSiteUrls
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.notes.FootnoteSheet
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Renders the article at path. For a static page it writes no history, shows no comments and never
 * remembers the position. inSheet swaps the background to the surface colour, drops the status bar
 * padding and uses a fixed bottom padding.
 */
@Composable
fun ArticleScreen(
    path: String,
    onBack: () -> Unit,
    api: ContentApi = ContentApi(),
    staticPage: Boolean = false,
    inSheet: Boolean = false,
    hasQueuedPlayback: Boolean = false,
) {
    val url = path
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val settings = app.settings.state.collectAsStateWithLifecycle().value
    // A static page never restores or saves a position, whatever the setting says.
    val rememberPosition = settings.rememberArticlePosition && !staticPage
    // The factory is only used when no ViewModel exists yet for the key at 124, so its lambdas
    // capture api, app and url at creation time.
    val factory = remember(app, api, url, staticPage) {
        viewModelFactory {
            initializer {
                ArticleViewModel(
                    url,
                    { api.article(url, staticPage) },
                    { address -> app.articlePositions.load(address) },
                    { page -> if (!staticPage) app.rememberHistory(HistoryEntry.article(page, url)) },
                )
            }
        }
    }
    // The key holds both staticPage and url, so the same path opened as an article and as a static
    // page gets separate view models.
    val model: ArticleViewModel = viewModel(key = "article:$staticPage:$url", factory = factory)
    val loaded = model.state.collectAsStateWithLifecycle().value
    val page = loaded.page
    val loading = loaded.loading
    val loadFailure = loaded.failure
    val error = loadFailure?.message
    // Before the page loads, kind is unknown and this is true. Once a fond_news page arrives it
    // turns false, which changes the rememberSaveable keys at 151 and 152 and replaces both the
    // list state and the restore flag.
    val restorePosition = rememberPosition && page?.kind != "fond_news"
    // These use remember, not rememberSaveable, so an open popup or footnote is lost on
    // configuration change and reset when url changes.
    val bibleReference = remember(url) { mutableStateOf<String?>(null) }
    val footnote = remember(url) { mutableStateOf<String?>(null) }
    val footnoteIds = page?.footnotes?.keys ?: emptySet()
    // Retries force a refresh instead of reusing whatever the view model already holds.
    val retry = remember(model, rememberPosition) { { model.load(rememberPosition, forceRefresh = true) } }
    RetryOnConnection(loadFailure, loading, key = url, retry = retry)
    // Links resolve against the page's web address, falling back to path before the page loads. A
    // footnote id missing from footnoteIds reports an error instead of opening an empty sheet.
    val openLink: (String) -> Unit = remember(page, url, app, context, footnote, bibleReference) {
        { href: String ->
            val baseUrl = page?.webUrl ?: url
            when (val action = articleLinkAction(href, baseUrl, footnoteIds)) {
                is ArticleLinkAction.Footnote -> footnote.value = action.id
                ArticleLinkAction.MissingFootnote -> app.errors.report("Примечание пока недоступно. Попробуйте обновить статью.")
                ArticleLinkAction.Navigate -> {
                    // Closes any open footnote sheet first, so it does not stay over the Bible
                    // popup or an opened link.
                    footnote.value = null
                    val reference = BibleReferences.fromReaderUrl(href)
                    if (reference != null) bibleReference.value = reference
                    else SiteLinks.open(context, href)
                }
            }
        }
    }
    // Keyed by url and restorePosition and saved across recreation, so rotation keeps the current
    // scroll instead of restoring the stored one again.
    val listState = rememberSaveable(url, restorePosition, saver = LazyListState.Saver) { LazyListState() }
    // This flag gates three things: the one-time restore, the list's visibility and all position
    // saving.
    val restoredScroll = rememberSaveable(url, restorePosition) { mutableStateOf(false) }
    val savedPosition = if (restorePosition) loaded.savedPosition else null
    // Runs again only when the model or the setting changes. A change in rememberPosition calls
    // load again.
    LaunchedEffect(model, rememberPosition) { model.load(rememberPosition) }
    LaunchedEffect(model, loadFailure) {
        // Only for static pages: on a 404, path is handed to an external opener, and the screen
        // closes only if that call returns true.
        if (staticPage && loadFailure?.statusCode == 404 && SiteLinks.openExternal(context, url)) onBack()
    }
    LaunchedEffect(page, loading, restorePosition) {
        val loadedPage = page
        // Waits for a loaded, settled page, and never restores twice after the flag is set.
        if (loadedPage == null || loading || restoredScroll.value) return@LaunchedEffect
        // Toolbar and title items, plus the optional cover, comments and error items.
        val contentItems = loadedPage.blocks.size + 2 +
                (if (loadedPage.imageUrl != null) 1 else 0) +
                (if (!staticPage) 1 else 0) +
                (if (error != null) 1 else 0)
        // Example: ten blocks with a cover on a non-static page and no error gives 10 + 2 + 1 + 1
        // = 14. The loading item is never counted because it only exists while page is null.
        restoreArticleScroll(listState, contentItems, savedPosition)
        // Once set, later page updates or refreshes leave the scroll alone.
        restoredScroll.value = true
    }
    // rememberUpdatedState lets the long-lived collector and lifecycle observer call a lambda that
    // sees the current page, loading flag and restorePosition.
    val save = rememberUpdatedState { savePosition(restorePosition, page, loading, app, url, listState, restoredScroll) }
    // Collection starts only after restoration. Otherwise the initial index 0 would be saved over
    // the stored position before it was applied.
    LaunchedEffect(url, restoredScroll.value) {
        if (!restoredScroll.value) return@LaunchedEffect
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collectLatest { save.value() }
    }
    val owner = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(url, owner) {
        // Saving on ON_STOP keeps the position when the app is backgrounded without leaving the
        // screen.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) save.value() }
        owner.addObserver(observer)
        onDispose {
            owner.removeObserver(observer)
            // Saves once more when leaving the screen or switching url, before the effect is torn
            // down.
            save.value()
        }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(if (inSheet) DorvoliaColors.surface else DorvoliaColors.background),
    ) {
        // Used only for fond_news covers, which are drawn at a third of the available width.
        val coverWidth = maxWidth / 3f
        val scrollModifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 760.dp)
            .align(Alignment.TopCenter)
            .graphicsLayer { alpha = if (page == null || restoredScroll.value) 1f else 0f }
        val contentPadding = PaddingValues(
            bottom = if (inSheet) 32.dp else miniPlayerContentPadding(hasQueuedPlayback, 125.dp),
        )
        LazyColumn(
            modifier = scrollModifier,
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(17.dp),
        ) {
            item(key = "toolbar") {
                Row(Modifier.fillMaxWidth().then(if (inSheet) Modifier else Modifier.statusBarsPadding()), Arrangement.SpaceBetween, Alignment.Top) {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                    IconButton(
                        onClick = {
                            AppTelemetry.contentAction(AnalyticsContent.ARTICLE, AnalyticsAction.SHARE)
                            runCatching {
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    // Shares the page's web address when known, otherwise path.
                                    putExtra(Intent.EXTRA_TEXT, page?.webUrl ?: url)
                                }
                                context.startActivity(Intent.createChooser(send, "Поделиться статьёй"))
                            }
                        },
                    ) { Icon(Icons.Filled.Share, contentDescription = null) }
                }
            }
            // The spinner appears only on a first load. A refresh of a loaded page keeps showing
            // its content.
            if (loading && page == null) item("loading") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            if (error != null) {
                item("error") {
                    Column(Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(error, color = DorvoliaColors.error)
                        // Same forced reload as the automatic retry at 134.
                        Text("Повторить", modifier = Modifier.clickable { model.load(rememberPosition, forceRefresh = true) }, color = DorvoliaColors.ink)
                    }
                }
            }
            if (page != null) {
                item("title") {
                    Column(Modifier.padding(horizontal = 22.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SiteLinkText(page.title, style = ArticleTypography.pageTitle)
                        Text(
                            text = listOfNotNull(page.author, page.date?.take(10)).joinToString(" · "),
                            color = DorvoliaColors.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
                page.imageUrl?.let { imageUrl ->
                    item("cover") {
                        // fond_news covers are centred at a third of the width; every other kind
                        // fills the width.
                        if (page.kind == "fond_news") Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) { ArticleImage(imageUrl, page.title, Modifier.width(coverWidth)) }
                        else ArticleImage(imageUrl, page.title)
                    }
                }
                // Blocks have no keys, so they are identified by position in the list.
                items(page.blocks) { block ->
                    ArticleBlock(
                        block = block,
                        onLink = openLink,
                        onBibleReference = { bibleReference.value = it },
                        onFootnote = { footnote.value = it },
                        footnotes = footnoteIds,
                    )
                }
                if (!staticPage) item("comments") { CackleComments(page.webUrl ?: url) }
            }
        }
        // Overlays a skeleton while the loaded list is still invisible, covering the gap until
        // restoration finishes.
        if (page != null && !restoredScroll.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .then(if (inSheet) Modifier else Modifier.statusBarsPadding())
                    .padding(top = 65.dp),
            ) { ArticleDetailSkeleton() }
        }
        // Dismissing the popup clears the reference, which removes it.
        bibleReference.value?.let { BibleReferencePopup(it) { bibleReference.value = null } }
        val noteBlocks = footnote.value?.let { id -> page?.footnotes?.get(id) }
        // key() rebuilds the sheet when the footnote id changes, so a footnote opened from inside
        // another one does not reuse the previous sheet's state.
        if (noteBlocks != null) key(footnote.value) {
            FootnoteSheet({ footnote.value = null }) {
                noteBlocks.forEach { block ->
                    ArticleBlock(
                        block = block,
                        onLink = openLink,
                        onBibleReference = {
                            footnote.value = null
                            bibleReference.value = it
                        },
                        onFootnote = { footnote.value = it },
                        footnotes = footnoteIds,
                    )
                }
            }
        }
    }
}

/**
 * Does nothing when remembering is off, before restoration, without a page or during a load. The
 * position is stored under the page's web address, falling back to url. When no item is visible,
 * itemSize is 1, and atEnd is true once the list cannot scroll further.
 */
internal fun savePosition(
    rememberPosition: Boolean,
    page: ContentPage?,
    loading: Boolean,
    app: DorvoliaApplication,
    url: String,
    listState: LazyListState,
    restored: MutableState<Boolean>,
) {
    if (!rememberPosition || !restored.value || page == null || loading) return
    app.saveArticlePosition(
        url = page.webUrl ?: url,
        position = ArticlePosition(
            index = listState.firstVisibleItemIndex,
            offset = listState.firstVisibleItemScrollOffset,
            progress = articleReadingFraction(
                index = listState.firstVisibleItemIndex,
                offset = listState.firstVisibleItemScrollOffset,
                itemSize = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 1,
                totalItems = listState.layoutInfo.totalItemsCount,
                atEnd = !listState.canScrollForward,
            ),
        ),
    )
}

/**
 * Image and media blocks return early with their own layouts. Every other type becomes one
 * annotated text, with quote and list_item getting extra framing. The default modifier adds the
 * standard horizontal padding, and style overrides the per-block style.
 */
@Composable
fun ArticleBlock(
    block: ContentBlock,
    onLink: (String) -> Unit,
    onBibleReference: (String) -> Unit,
    onFootnote: (String) -> Unit = {},
    footnotes: Set<String> = emptySet(),
    modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
    style: TextStyle? = null,
) {
    // Image blocks ignore their text runs. The caption is used both as the image description and
    // as the muted line below.
    if (block.type == "image") {
        block.imageUrl?.let { ArticleImage(it, block.caption) }
        block.caption?.let { SiteLinkText(it, style = TextStyle(color = DorvoliaColors.muted, fontSize = 12.sp)) }
        return
    }
    if (block.type == "media") {
        // Media blocks show no image. Their imageUrl is only the target passed to onLink from a
        // tappable caption, with fallback text when the caption is null.
        block.imageUrl?.let { url ->
            Text(
                block.caption ?: "Открыть материал",
                modifier = Modifier.clickable { onLink(url) },
                color = ArticleTypography.linkColor,
                textDecoration = TextDecoration.Underline,
            )
        }
        return
    }
    val linkColor = ArticleTypography.linkColor
    val baseFontSize = ArticleTypography.body.fontSize
    // Superscript and subscript runs use three quarters of the body size, so a 16.sp body gives
    // 12.sp.
    val verticalScriptSize = baseFontSize * 0.75f
    // Rebuilt only when the block, footnote set or colours change. Code blocks skip the extra
    // passes that mark site URLs and Bible references.
    val content = remember(block, footnotes, linkColor, verticalScriptSize) {
        buildAnnotatedString {
            block.runs.forEach { run ->
                val start = length
                withStyle(
                    SpanStyle(
                        fontWeight = if (run.bold) FontWeight.Bold else null,
                        fontStyle = if (run.italic) FontStyle.Italic else null,
                        color = if (run.href != null) linkColor else Color.Unspecified,
                        baselineShift = when (run.script) {
                            "super" -> BaselineShift.Superscript
                            "sub" -> BaselineShift.Subscript
                            else -> null
                        },
                        fontSize = if (run.script != null) verticalScriptSize else TextUnit.Unspecified,
                        textDecoration = when {
                            (run.href != null || run.underline) && run.strike -> TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
                            run.href != null || run.underline -> TextDecoration.Underline
                            run.strike -> TextDecoration.LineThrough
                            else -> null
                        },
                    ),
                ) {
                    append(run.text)
                }
                when {
                    // A footnote annotation wins over a url when a run has both. A run whose
                    // footnote id is null or unknown falls back to its href, if any.
                    run.footnoteId in footnotes -> addStringAnnotation("footnote", run.footnoteId!!, start, length)
                    run.href != null -> addStringAnnotation("url", run.href, start, length)
                }
            }
        }.let { text ->
            if (block.type == "code") text else BibleReferences.annotate(annotateSiteUrls(text, linkColor), linkColor)
        }
    }
    // This second pass turns the footnote, bible-reference and url string annotations into
    // clickable links, each calling its handler with the annotation's value. Zero-length ranges
    // are skipped. It is kept separate so that new callbacks do not rebuild the styled text.
    val clickableContent = remember(content, onLink, onBibleReference, onFootnote) {
        buildAnnotatedString {
            append(content)
            listOf(
                "footnote" to onFootnote,
                "bible-reference" to onBibleReference,
                "url" to onLink,
            ).forEach { (tag, handler) ->
                content.getStringAnnotations(tag, 0, content.length)
                    .filter { it.end > it.start }
                    .forEach { annotation ->
                        addLink(
                            LinkAnnotation.Clickable(
                                tag = tag,
                                linkInteractionListener = { handler(annotation.item) },
                            ),
                            annotation.start,
                            annotation.end,
                        )
                    }
            }
        }
    }
    val blockStyle = style ?: ArticleTypography.style(block)
    // The font size is converted to dp so the quote and list spacing scales with the text. For
    // example, 18.sp at font scale 1 gives a quote indent of 21.6.dp.
    val fontSize = with(LocalDensity.current) { blockStyle.fontSize.toDp() }
    when (block.type) {
        "quote" -> Box(
            modifier = modifier
                .padding(start = fontSize * 1.2f, top = fontSize * 0.5f, bottom = fontSize * 0.6f)
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(Color(0xFF10B981).copy(alpha = 0.08f), Color(0xFF10B981).copy(alpha = 0.02f)),
                    ),
                    shape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp),
                )
                .drawBehind {
                    // Draws a 4 dp accent bar along the full left edge, behind the gradient-filled
                    // quote.
                    drawRect(
                        color = Color(0xFF10B981).copy(alpha = 0.42f),
                        size = Size(width = 4.dp.toPx(), height = size.height),
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                clickableContent,
                modifier = Modifier.padding(
                    start = fontSize * 1.2f,
                    top = fontSize * 0.9f,
                    end = fontSize * 1.15f,
                    bottom = fontSize * 0.9f,
                ),
                style = blockStyle,
            )
        }
        "list_item" -> Row(modifier, verticalAlignment = Alignment.Top) {
            // The marker column is 1.25 of the font size wide, so wrapped item text lines up. "•"
            // is used when the block has no marker.
            Text(block.marker ?: "•", modifier = Modifier.width(fontSize * 1.25f), style = blockStyle)
            Text(clickableContent, style = blockStyle)
        }
        else -> Text(clickableContent, modifier = modifier, style = blockStyle)
    }
}

/**
 * Shows a cropped image that takes its aspect ratio from the loaded picture and opens a zoom
 * viewer when tapped.
 */
@Composable
fun ArticleImage(url: String, description: String?, modifier: Modifier = Modifier) {
    var zoomed by remember(url) { mutableStateOf(false) }
    // Starts at 3:2 so space is reserved before loading. A new url resets both the ratio and the
    // zoom flag.
    var aspectRatio by remember(url) { mutableFloatStateOf(3f / 2f) }
    AsyncImage(
        model = url,
        contentDescription = description,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clickable(onClickLabel = "Увеличить изображение") { zoomed = true },
        onSuccess = { state ->
            state.painter.intrinsicSize.let { size ->
                if (size.width > 0f && size.height > 0f) {
                    // Unknown or zero sizes keep the previous ratio. Extreme ratios are clamped,
                    // so a 4000 by 100 image gives 40, which becomes 10.
                    aspectRatio = (size.width / size.height).coerceIn(0.1f, 10f)
                }
            }
        },
        contentScale = ContentScale.Crop,
    )
    // The viewer's dismiss callback clears the flag, which removes the viewer.
    if (zoomed) ZoomableImageViewer(url, description) { zoomed = false }
}
