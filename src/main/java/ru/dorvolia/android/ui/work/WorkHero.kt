/*
 * Renders the header of a work page: the title, the foreign-agent notice, the cover, and buttons
 * that start video, audio or reading. WorkHero measures the available width to size the cover and
 * to decide where WorkIntro goes: above the cover row on narrow screens, or inside the actions
 * column on wide ones. WorkIntro shows the text from workHeaderSummary and then the caller's
 * metadata. Each launch button is drawn by WorkLaunchButton and appears only when its content
 * exists, and clicks are passed to the caller's onPlayAll or onRead. Tapping a non-blank cover
 * logs a zoom event and opens a full-screen viewer held in local state.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.R
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.reading.BookReadingProgress
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.ui.components.ExpandableDescription
import ru.dorvolia.android.ui.components.ForeignAgentWarning
import ru.dorvolia.android.ui.images.FittedIllustration
import ru.dorvolia.android.ui.images.ZoomableImageViewer
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * The caller owns navigation and playback. This composable only decides which controls to show and
 * forwards clicks; readingProgress pairs the book being read with its progress and feeds the Read
 * button's hint.
 */
@Composable
fun WorkHero(
    page: WorkPage,
    onPlayAll: (PlaybackQueue) -> Unit,
    onRead: () -> Unit,
    readingProgress: Pair<WorkBook, BookReadingProgress>? = null,
    metadata: @Composable () -> Unit = {},
) {
    val id = page.id
    val cover = page.cover
    // Keyed on id and cover, so opening another work or receiving a new cover URL recreates the
    // state with the viewer closed.
    var showZoom by remember(id, cover) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Title full width on top, then a fixed-width cover next to the actions column.
        Text(
            text = page.title,
            color = DorvoliaColors.ink,
            fontSize = 28.sp,
            fontFamily = dorvoliaSerif,
            lineHeight = 34.sp,
        )
        ForeignAgentWarning(page.foreignAgentNotice)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The cover takes 36% of the row, clamped to 88..220dp. For example, 400dp gives
            // 144dp, 200dp gives 72dp clamped up to 88dp, and 700dp gives 252dp clamped down to
            // 220dp.
            val coverWidth = (maxWidth * 0.36f).coerceIn(88.dp, 220.dp)
            // At 600dp and above the intro moves beside the buttons. Exactly one of the two
            // WorkIntro calls below runs for any width.
            val wide = maxWidth >= 600.dp

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Narrow layout: the summary and metadata take the full width above the cover row.
                if (!wide) {
                    WorkIntro(page, metadata)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Cover first, actions column after it.
                    Box(
                        modifier = Modifier
                            .width(coverWidth)
                            .aspectRatio(0.72f)
                            .clickable(
                                enabled = cover.isNullOrBlank().not(),
                                onClickLabel = "Увеличить обложку",
                                onClick = {
                                    AppTelemetry.contentAction(AnalyticsContent.WORK, AnalyticsAction.ZOOM, page.id)
                                    showZoom = true
                                },
                            )
                            .testTag("work-cover"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uses the same blank check as the clickable's enabled flag, so a tap can
                        // only open the zoom viewer when there is an image to show.
                        if (!cover.isNullOrBlank()) {
                            FittedIllustration(
                                url = cover,
                                description = "Обложка произведения",
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // The placeholder mark is 45% of the cover width, clamped to 40..80dp.
                            // For example, 144dp gives 64.8dp, and 88dp gives 39.6dp raised to
                            // 40dp.
                            Image(
                                painter = painterResource(id = R.drawable.dorvolia_launcher_mark),
                                contentDescription = null,
                                modifier = Modifier.size((coverWidth * 0.45f).coerceIn(40.dp, 80.dp)).testTag("work-cover-placeholder"),
                            )
                        }
                    }
                    // weight(1f) gives this column whatever width is left after the cover and the
                    // 16dp gap.
                    Column(
                        modifier = Modifier.weight(1f).testTag("work-primary-actions"),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // On wide layouts the intro sits beside the primary actions.
                        if (wide) {
                            WorkIntro(page, metadata)
                        }
                        // A video set with no tracks gets no button. The whole set is handed to
                        // onPlayAll as the queue.
                        page.video?.takeIf { it.tracks.isNotEmpty() }?.let { set ->
                            WorkLaunchButton(
                                label = "Смотреть",
                                icon = Icons.Filled.OndemandVideo,
                                hint = workFileCount(set.tracks.size),
                                tag = "work-launch-video",
                                onClick = { onPlayAll(set) },
                            )
                        }
                        // Same rule as video. If both exist, the watch button comes first.
                        page.audio?.takeIf { it.tracks.isNotEmpty() }?.let { set ->
                            WorkLaunchButton(
                                label = "Слушать",
                                icon = Icons.Filled.Headphones,
                                hint = workFileCount(set.tracks.size),
                                tag = "work-launch-audio",
                                onClick = { onPlayAll(set) },
                            )
                        }
                        // Read appears if at least one book has something to open. A work whose
                        // books all lack open targets shows no reading entry.
                        if (page.books.any { it.openTargets().isNotEmpty() }) {
                            // Hint examples: 42% progress on a work with two books gives
                            // "Прочитано 42% · <book title>". With one book the title is left off.
                            // With no progress the prompt to choose a book and format is shown.
                            WorkLaunchButton(
                                label = "Читать",
                                icon = Icons.AutoMirrored.Filled.MenuBook,
                                hint = readingProgress?.let { (book, progress) ->
                                    "Прочитано ${progress.percent}%" +
                                        if (page.books.size > 1) " · ${book.title}" else ""
                                } ?: "Выбрать книгу и формат",
                                tag = "work-launch-books",
                                progress = readingProgress?.second,
                                onClick = onRead,
                            )
                        }
                    }
                }
            }
        }
    }
    // Placed outside the header Column, so the viewer is not laid out inside it. If cover is null,
    // nothing is shown even when showZoom is true.
    if (showZoom) {
        cover?.let { ZoomableImageViewer(model = it, description = page.title, onDismiss = { showZoom = false }) }
    }
}

@Composable
private fun WorkIntro(page: WorkPage, metadata: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // When the summary is null, only the metadata slot is rendered.
        val summary = workHeaderSummary(page)
        if (summary != null) {
            ExpandableDescription(
                text = summary,
                modifier = Modifier.testTag("work-summary"),
                collapsedLines = 3,
                style = MaterialTheme.typography.bodyMedium.copy(color = DorvoliaColors.ink, lineHeight = 21.sp),
                compactActions = true,
            )
        }
        metadata()
    }
}

/**
 * Example: annotation "  ", fullDescription null and description " Text " give "Text". Any
 * non-null fullDescription, even a blank one, suppresses the short description.
 */
internal fun workHeaderSummary(page: WorkPage): String? {
    // Prefer the annotation; fall back to the description only when there is no full description.
    page.annotation?.takeIf(String::isNotBlank)?.let { return it.trim() }
    if (page.fullDescription != null) return null
    return page.description?.trim()?.takeIf(String::isNotBlank)
}

/**
 * A media launch control in the work hub: a width-bounded button with a
 * small hint line below it.
 */
@Composable
private fun WorkLaunchButton(
    label: String,
    icon: ImageVector,
    hint: String,
    tag: String,
    progress: BookReadingProgress? = null,
    onClick: () -> Unit,
) {
    // The 360dp cap keeps buttons from stretching across wide layouts. The hint below wraps within
    // the same width.
    Column(
        modifier = Modifier.widthIn(max = 360.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        val shape = RoundedCornerShape(14.dp)
        // clip(shape) comes before readingButtonProgress in the chain, so anything that modifier
        // draws is cut to the same 14dp rounded corners as the button.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(shape).readingButtonProgress(progress).testTag(tag),
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = DorvoliaColors.gold,
                contentColor = DorvoliaColors.onGold,
            ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
        ) {
            // No content description, because the label text next to the icon already names the
            // action.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The hint's test tag is the button tag plus "-hint", for example
        // "work-launch-audio-hint".
        Text(
            text = hint,
            color = DorvoliaColors.muted,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            modifier = Modifier.padding(horizontal = 4.dp).testTag("$tag-hint"),
        )
    }
}
