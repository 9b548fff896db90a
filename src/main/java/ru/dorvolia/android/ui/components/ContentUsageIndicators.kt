/*
 * Shows how far a user got in a home-feed item, using the application's shared contentUsage state
 * flow. Blog and bible cards get a gold bar over their bottom edge, as wide as the stored article
 * fraction. Media cards look up their usage record by numeric id, which MediaUsageBadge turns into
 * a gold pill with an icon and a label from mediaUsageLabel. When the section, application type,
 * url or id does not fit, the helpers return the modifier unchanged or null.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.content.articlePositionKey
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.usage.MediaUsage
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun Modifier.readingProgressEdge(item: HomeItem): Modifier {
    // полоска прочитанной доли вдоль нижнего края
    if (item.section !in setOf("blog", "bible")) return this
    val app = LocalContext.current.applicationContext as? DorvoliaApplication ?: return this
    val web = item.webUrl ?: return this
    val id = articlePositionKey(web) ?: return this
    // Keyed on app and id, so the mapped flow is built once per article, not on every
    // recomposition; a missing entry reads as 0, and distinctUntilChanged passes on only real
    // changes to this article's value.
    val flow = remember(app, id) { app.contentUsage.state.map { it.articles[id] ?: 0f }.distinctUntilChanged() }
    val progress by flow.collectAsStateWithLifecycle(0f)
    val gold = DorvoliaColors.gold
    return drawWithContent {
        drawContent()
        // The bar is 3 dp tall and clamped to the card width, e.g. progress 0.4 on a 300 px card
        // draws 120 px; zero progress draws nothing.
        if (progress > 0f) drawRect(gold, Offset(0f, size.height - 3.dp.toPx()), Size(size.width * progress.coerceIn(0f, 1f), 3.dp.toPx()))
    }
}

@Composable
fun cardMediaUsage(item: HomeItem): MediaUsage? {
    if (item.section != "media") return null
    val app = LocalContext.current.applicationContext as? DorvoliaApplication ?: return null
    // "media:42" gives 42; a bare "42" also parses because removePrefix leaves it untouched, while
    // a non-numeric id yields null.
    val id = item.id.removePrefix("media:").toLongOrNull() ?: return null
    val flow = remember(app, id) { app.contentUsage.state.map { it.media[id] }.distinctUntilChanged() }
    // The value is null until the flow emits and whenever the id has no entry; collection pauses
    // while the lifecycle is below STARTED.
    return flow.collectAsStateWithLifecycle(null).value
}

@Composable
fun MediaUsageBadge(usage: MediaUsage, modifier: Modifier = Modifier) {
    Row(modifier.clip(RoundedCornerShape(8.dp)).background(DorvoliaColors.gold).padding(horizontal = 7.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any kind other than audio or video, "book" included, falls back to the book icon.
        val icon = when (usage.kind) {
            "audio" -> Icons.Filled.Headphones
            "video" -> Icons.Filled.OndemandVideo
            else -> Icons.AutoMirrored.Filled.MenuBook
        }
        Icon(icon, null, Modifier.size(12.dp), tint = DorvoliaColors.onGold)
        Text(
            mediaUsageLabel(usage),
            color = DorvoliaColors.onGold,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Books show the fraction as a percent clamped to 1..100, so 0.004 and even 0 both read "1%".
 */
fun mediaUsageLabel(usage: MediaUsage): String =
    if (usage.kind == "book") "Читали · ${(usage.fraction * 100).toInt().coerceIn(1, 100)}%"
    else {
        // Negative seconds are treated as zero.
        val seconds = usage.seconds.coerceAtLeast(0)
        // формат ч:мм:сс, если дольше часа
        val formatted = if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)
        // Every kind that is neither book nor video gets the listening verb.
        val verb = if (usage.kind == "video") "Смотрели" else "Слушали"
        // при нуле секунд время не показывается
        if (seconds == 0L) verb else "$verb · $formatted"
    }
