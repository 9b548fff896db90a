package ru.dorvolia.android.ui.work

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.ui.comments.CackleComments
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Fills the lazy list of a work page: action row, loading and error states, media
// categories, description, external link, comments and related-work grids.
private fun LazyListScope.workScreenItems(
    onBack: () -> Unit,
    uiState: State<WorkUiState>,
    workId: Long,
    context: Context,
    application: DorvoliaApplication,
    model: WorkViewModel,
    layout: HomeLayout,
    onPlayQueue: (PlaybackQueue) -> Unit,
    bookPickerVisible: MutableState<Boolean>,
    fileStates: Map<*, *>,
    onHeroEvent: (Any) -> Unit,
    scope: CoroutineScope,
    application_origin: String,
    heroState: MutableState<*>,
    heroExtraState: MutableState<*>,
    heroDialogState: MutableState<*>,
    audioExpanded: MutableState<Boolean>,
    videoExpanded: MutableState<Boolean>,
    onDownloadRequest: (Any) -> Unit,
    downloadNotice: MutableState<String?>,
    activeDownloads: MutableState<*>,
    videoDownloadVisible: MutableState<Boolean>,
    trackStates: Map<*, *>,
    onTrackAction: (Any, Any) -> Unit,
    trackMenuState: MutableState<*>,
    trackDialogState: MutableState<*>,
    booksExpanded: MutableState<Boolean>,
    onOpenBook: (WorkBook) -> Unit,
    onCardAction: (Long, Any) -> Unit,
) {
    val origin = application_origin
    // Item keys must stay unique across the whole lazy list, because Compose rejects duplicate
    // keys. New items need keys that differ from these and from the ones the category and grid
    // helpers add.
    item(key = "actions") {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // Share is offered only when the page carries a web URL. While loading there is no
            // page, so only the back button shows.
            uiState.value.page?.webUrl?.let { webUrl ->
                IconButton(onClick = { shareWorkLink(workId, context, webUrl, application, uiState) }) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
            }
        }
    }
    // The spinner appears only when no page is held yet. A reload over a page that is already
    // shown keeps the content on screen without a spinner.
    if (uiState.value.loading && uiState.value.page == null) {
        item(key = "loading") {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
    // The error is not exclusive with content. If a page is already held, the error and retry link
    // sit above it.
    uiState.value.error?.let { error ->
        item(key = "error") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(error, color = DorvoliaColors.error)
                Text(
                    "Повторить",
                    modifier = Modifier.clickable { retryWorkLoad(model, workId, application) },
                    color = DorvoliaColors.ink,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    // Returning here ends the list early, so until a page exists only the action row, spinner and
    // error can show. Nothing below this line, including comments and related works, is added
    // without a page.
    val page = uiState.value.page ?: return
    item(key = "hero") {
        WorkHero(
            page, onPlayQueue, bookPickerVisible, fileStates, onHeroEvent, scope, application, origin, context,
            heroState, heroExtraState, heroDialogState,
        )
    }
    // Video is listed before audio. A kind whose queue is null adds no category at all.
    for ((kind, queue) in listOf("video" to page.video, "audio" to page.audio)) {
        if (queue != null) {
            // Each kind reads and flips its own expansion flag, so opening audio leaves video as
            // it was.
            val isAudio = kind == "audio"
            workFileCategory(
                kind,
                if (isAudio) "Аудио" else "Видео",
                queue.tracks,
                if (isAudio) audioExpanded.value else videoExpanded.value,
                {
                    if (isAudio) {
                        audioExpanded.value = !audioExpanded.value
                    } else {
                        videoExpanded.value = !videoExpanded.value
                    }
                },
                if (isAudio) "Слушать" else "Смотреть",
                if (isAudio) Icons.Default.Headphones else Icons.Default.OndemandVideo,
                { onPlayQueue(queue) },
                { it.id },
                {
                    // Audio downloads start here through downloadWorkFiles. Video only opens a
                    // separate picker by raising its visibility flag.
                    if (isAudio) {
                        downloadWorkFiles(
                            onDownloadRequest, scope, application, workId, downloadNotice, activeDownloads,
                        ) { downloadWorkAudio(application, page) }
                    } else {
                        videoDownloadVisible.value = true
                    }
                },
            ) { index, track ->
                WorkTrackItem(
                    kind, trackStates, onTrackAction, queue, scope, application, origin, page, isAudio, context,
                    trackMenuState, trackDialogState, activeDownloads, onDownloadRequest, downloadNotice, workId,
                    index, track,
                )
            }
        }
    }
    // The books category is added even when the list is empty. Its action label is null when no
    // book has any open target.
    workFileCategory(
        "books",
        "Книги",
        page.books,
        booksExpanded.value,
        { booksExpanded.value = !booksExpanded.value },
        if (page.books.any { openTargets(it).isNotEmpty() }) "Читать" else null,
        Icons.AutoMirrored.Filled.MenuBook,
        { bookPickerVisible.value = true },
        { it.fileId.toString() },
    ) { index, book ->
        WorkBookItem(page, onOpenBook, context, application, fileStates, activeDownloads, index, book)
    }
    downloadNotice.value?.let { notice ->
        item(key = "download-notice") {
            Text(notice, color = DorvoliaColors.muted, fontSize = 12.sp)
        }
    }
    // The full description is skipped when it only repeats the annotation.
    page.fullDescription
        ?.takeIf { it.trim() != page.annotation?.trim() }
        ?.let { description ->
            item(key = "description") {
                WorkDescription(description)
            }
        }
    if (page.hasExternalVideo) {
        item(key = "external") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(DorvoliaColors.surface)
                    .clickable { openExternalVideo(context, page) }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.OpenInBrowser, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Text("Внешнее видео — открыть на сайте")
            }
        }
    }
    // The empty message shows only when there is no audio or video queue, no books and no external
    // video. A spinner or error above does not suppress it.
    if (page.audio == null && page.video == null && page.books.isEmpty() && !page.hasExternalVideo) {
        item(key = "empty") {
            Text("Материалы пока недоступны", color = DorvoliaColors.muted)
        }
    }
    item(key = "comments") {
        // Without a web URL, the comment thread falls back to a site path built from the page id,
        // e.g. id 42 gives ".../media/work/42/".
        CackleComments(page.webUrl ?: "https://dorvolia.ru/media/work/${page.id}/")
    }
    workRelatedGrid(
        "Другие произведения автора",
        page.authorOtherWorks,
        layout,
        "work-author",
        { id -> SiteLinks.open(context, "/media/work/$id") },
        { card, action -> onCardAction(card.id, action) },
    )
    // Recommendations leave out this work and the author's other works shown above.
    val authorWorkIds = page.authorOtherWorks.map { it.id }.toSet()
    // If every recommendation is this work or one of the author's works, this grid receives an
    // empty list.
    workRelatedGrid(
        "С этим часто открывают",
        uiState.value.recommendations.filter { it.id != page.id && it.id !in authorWorkIds },
        layout,
        "work-recommendation",
        { id -> SiteLinks.open(context, "/media/work/$id") },
        { card, action -> onCardAction(card.id, action) },
    )
}
