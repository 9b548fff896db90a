/*
 * Shows a bottom sheet that previews one Bible reference and lets the user move between related
 * passages without closing it. The current reference lives in local state, and almost every other
 * piece of state is keyed on it, so choosing a new reference resets loading, errors, tab and
 * chapter view together. A launched effect loads the preview from the API and falls back to the
 * locally stored Bible when the request fails. Only when both sources give nothing does it record
 * an error and a failure for the retry UI. The loaded preview then drives four tabs: passage,
 * other translations, parallel places and modules.
 */
package ru.dorvolia.android.ui.bible

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.BiblePreview
import ru.dorvolia.android.data.bible.BiblePreviewApi
import ru.dorvolia.android.data.bible.BibleVerse
import ru.dorvolia.android.data.bible.offlineBiblePreview
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.ui.bible.reader.BibleSlavonic
import ru.dorvolia.android.ui.bible.reader.bibleTextStyle
import ru.dorvolia.android.ui.bible.reader.rememberBibleSheetPreferences
import ru.dorvolia.android.ui.bible.reader.slavonicText
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * The default API is built inside remember, so it is created once for this call site rather than
 * on every recomposition.
 */
@Composable
fun BibleReferencePopup(
    reference: String,
    api: BiblePreviewApi = remember { BiblePreviewApi() },
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext as DorvoliaApplication
    // Keyed on the incoming reference, so a new reference from the caller replaces any parallel
    // the user had tapped; the states below are keyed on selectedReference and reset whenever it
    // changes.
    var selectedReference by remember(reference) { mutableStateOf(reference) }
    var preview by remember(selectedReference) { mutableStateOf<BiblePreview?>(null) }
    var error by remember(selectedReference) { mutableStateOf<String?>(null) }
    var failure by remember(selectedReference) { mutableStateOf<ApiResult.Failure?>(null) }
    var retryCount by remember(selectedReference) { mutableIntStateOf(0) }
    // The retry lambda only bumps retryCount, which relaunches the loading effect below; the
    // manual retry button uses the same path.
    RetryOnConnection(failure, key = selectedReference, retry = { retryCount++ })
    var tab by remember(selectedReference) { mutableIntStateOf(0) }
    var fullChapter by remember(selectedReference) { mutableStateOf(false) }
    val popupListState = rememberLazyListState()
    // The list state is not keyed, so without this the list would keep its old scroll offset after
    // switching reference, tab or chapter view.
    LaunchedEffect(selectedReference, tab, fullChapter) { popupListState.scrollToItem(0) }
    // Runs on a new reference or a retry. Clearing error first makes the sheet show the spinner
    // again, because preview is still null whenever the error view was visible.
    LaunchedEffect(selectedReference, retryCount) {
        error = null
        failure = null
        // Resolved before the request, although only the offline fallback uses it, to look up the
        // owner's chosen edition.
        val ownerKey = application.playbackStore.ownerKey(application.auth.state.value.ownerId)
        when (val result = api.load(selectedReference)) {
            is ApiResult.Success -> preview = result.value
            is ApiResult.Failure -> {
                // Fall back to the locally stored Bible before reporting the failure
                val edition = application.bibleStore.settings(ownerKey).edition
                // A failed request is reported only if the offline lookup also returns null;
                // failure is then handed to RetryOnConnection.
                preview = offlineBiblePreview(application.bible, selectedReference, edition)
                if (preview == null) {
                    error = result.message
                    failure = result
                }
            }
        }
    }
    // Copied into a local val so the null check below can smart-cast it.
    val p = preview
    val configuration = LocalConfiguration.current
    val textPreferences = rememberBibleSheetPreferences()
    // Screens at least 600 dp wide get the tablet text style, so a 600 dp width counts as a tablet
    // and 599 dp does not.
    val verseTextStyle = bibleTextStyle(
        preferences = textPreferences,
        tablet = configuration.screenWidthDp >= 600,
        module = true,
        color = DorvoliaColors.ink
    )
    DorvoliaTheme {
        AppBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            scrimColor = DorvoliaColors.sheetScrim
        ) {
        // Height is capped at 690 dp. The lists use weight with fill = false so they shrink inside
        // that cap and the button row at the bottom stays on screen.
        Column(Modifier.fillMaxWidth().heightIn(max = 690.dp)) {
            Text(p?.reference ?: selectedReference, Modifier.padding(horizontal = 23.dp, vertical = 10.dp), color = DorvoliaColors.ink, fontSize = 23.sp, fontWeight = FontWeight.SemiBold, fontFamily = dorvoliaSerif)
            if (p == null) {
                // With no preview and no error, loading is still in progress; otherwise the error
                // text and a retry button are shown.
                if (error == null) CircularProgressIndicator(Modifier.padding(24.dp))
                else Column(Modifier.padding(horizontal = 23.dp)) {
                    Text(error ?: "Текст недоступен", color = DorvoliaColors.error)
                    TextButton({ retryCount++ }) { Text("Повторить") }
                }
            } else {
                val translations = p.translations
                val labels = listOf("Отрывок", "Переводы", "Параллели", "Модули")
                // Keeps only non-default translations that have verses, e.g. default A, B with
                // three verses and C with none gives just B.
                val paralleltranslations = translations.filter { translation -> translation.code != p.defaultTranslationCode && translation.verses.isNotEmpty() }
                PrimaryScrollableTabRow(tab, containerColor = DorvoliaColors.surface, contentColor = DorvoliaColors.ink, edgePadding = 12.dp) {
                    // Tab indices follow the label order: 0 passage, 1 translations, 2 parallels,
                    // 3 modules.
                    labels.forEachIndexed { i, title -> Tab(tab == i, { tab = i }, text = { Text(title, fontSize = 12.sp) }) }
                }
                if (tab == 3) {
                    // The pane gets a callback that switches the sheet to another reference, and
                    // one that closes the sheet and then navigates only if a native navigator is
                    // set.
                    BibleModulesPane(p.modulePassage, Modifier.weight(1f, fill = false).padding(horizontal = 23.dp, vertical = 14.dp), { selectedReference = it }) { onDismiss(); SiteLinks.nativeNavigator?.invoke(SiteDestination.SitePage("https://site.example/profile")) }
                } else {
                    LazyColumn(
                        state = popupListState,
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(13.dp),
                        contentPadding = PaddingValues(start = 23.dp, end = 23.dp, top = 16.dp, bottom = 14.dp)
                    ) {
                        when (tab) {
                            0 -> {
                                item { Text(p.translationTitle, color = DorvoliaColors.muted, fontSize = 12.sp) }
                                // The toggle switches between the whole chapter and the selected
                                // verses; the button only appears when chapter data exists.
                                items(if (fullChapter) p.chapter else p.verses) { verse -> ScriptureVerse(verse, verseTextStyle, p.slavonic) }
                                if (p.chapter.isNotEmpty()) item {
                                    TextButton({ fullChapter = !fullChapter }) {
                                        Text(if (fullChapter) "Показать отрывок" else "Показать всю главу")
                                    }
                                }
                                // Tells the user that the preview does not contain the whole
                                // requested passage.
                                if (p.truncated) item { Text("Отрывок сокращён", color = DorvoliaColors.muted, fontSize = 12.sp) }
                            }
                            1 -> if (paralleltranslations.isEmpty()) {
                                item { Text("Других переводов нет", color = DorvoliaColors.muted) }
                            } else {
                                paralleltranslations.forEach { translation ->
                                    item { Text(translation.title, color = DorvoliaColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                                    // Each translation passes its own slavonic flag, so Church
                                    // Slavonic texts get the matching font and conversion.
                                    items(translation.verses) { verse -> ScriptureVerse(verse, verseTextStyle, translation.slavonic) }
                                    item { HorizontalDivider() }
                                }
                            }
                            2 -> if (p.parallels.isEmpty()) {
                                item { Text("Параллельных мест нет", color = DorvoliaColors.muted) }
                            } else {
                                // Tapping a parallel changes selectedReference, which reloads in
                                // the same sheet and resets the tab to the passage view.
                                items(p.parallels) { parallel ->
                                    Text(parallel.reference, Modifier.clickable { selectedReference = parallel.reference }, style = verseTextStyle)
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onDismiss) { Text("Закрыть") }
                    // Opens the reader path first and then dismisses, so context is used while the
                    // sheet still exists.
                    TextButton({ SiteLinks.open(context, p.readerPath); onDismiss() }) { Text("Профиль Библии") }
                }
            }
        }
        }
    }
}

/**
 * Renders one verse, with a non-blank label prefixed in the sans font plus two spaces. Highlighted
 * verses use the article colour, and slavonic verses get converted text and the Slavonic font
 * family.
 */
@Composable
private fun ScriptureVerse(verse: BibleVerse, style: TextStyle, slavonic: Boolean = false) {
    val body = slavonicText(verse.text, slavonic)
    val text = buildAnnotatedString {
        if (verse.label.isNotBlank()) withStyle(SpanStyle(fontFamily = dorvoliaSans)) { append("${verse.label}  ") }
        append(body)
    }
    Text(
        text, color = if (verse.highlighted) DorvoliaColors.article else DorvoliaColors.ink,
        style = style.copy(fontFamily = if (slavonic) BibleSlavonic else style.fontFamily)
    )
}
