/*
 * Builds the media-topic page as lazy-list content: a title and cover header, then a body of
 * entries where each one renders as a heading, a collapsible quote card, a video or source button,
 * or rich text. The quote card only reports taps through onToggleQuote with the quote id, so the
 * caller owns the expanded state and must pass back entries that reflect it. Each text block
 * routes its links itself: Bible reader links and Bible references open a popup held in local
 * state, and other links go to SiteLinks.open.
 */
@file:JvmName("MediaTopicTextKt")

package ru.dorvolia.android.ui.media

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.data.media.MediaTopicDetail
import ru.dorvolia.android.data.media.MediaTopicQuote
import ru.dorvolia.android.ui.bible.BibleReferencePopup
import ru.dorvolia.android.ui.bible.BibleReferences
import ru.dorvolia.android.ui.content.ArticleBlock
import ru.dorvolia.android.ui.content.ArticleImage
import ru.dorvolia.android.ui.content.ArticleTypography
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSans

/** Topic title and optional cover image as lazy list items. */
fun LazyListScope.mediaTopicHeader(topic: MediaTopic) {
    // The fixed keys "topic-title" and "topic-cover" must stay distinct from every other key in
    // the same lazy list, because Compose rejects duplicate item keys.
    item(key = "topic-title") {
        SiteLinkText(
            topic.title,
            modifier = Modifier.padding(horizontal = 22.dp),
            style = ArticleTypography.pageTitle,
        )
    }
    // The cover item is added only when imageUrl is non-null, and nothing takes its place
    // otherwise.
    topic.imageUrl?.let { image ->
        item(key = "topic-cover") {
            ArticleImage(image, topic.title)
        }
    }
}

/**
 * By default the entries are rebuilt from detail on every call, so a caller that tracks quote
 * expansion should pass its own list.
 */
fun LazyListScope.mediaTopicBody(
    detail: MediaTopicDetail,
    entries: List<MediaTopicEntry> = mediaTopicEntries(detail),
    onToggleQuote: (Long) -> Unit = {},
) {
    val side = 22.dp
    // Items are keyed by entry.key, so keys must be unique across entries, and contentType null
    // puts every entry into one shared content type.
    items(
        items = entries,
        key = { it.key },
        contentType = { null },
    ) { entry ->
        when {
            // The branches are checked in order: heading, quote, videoId, sourceHref, then text.
            // An entry with several of these fields set shows only the first match.
            entry.heading != null -> {
                Text(
                    text = entry.heading,
                    modifier = Modifier.padding(horizontal = side, vertical = 8.dp),
                    style = ArticleTypography.style(ContentBlock("heading", 2, emptyList(), null, null)),
                )
            }
            // The card itself never flips expanded; it reports the quote id, and the visible state
            // changes only when new entries come back.
            entry.quote != null -> {
                MediaTopicQuoteHeader(
                    quote = entry.quote,
                    expanded = entry.expanded,
                    onToggle = { onToggleQuote(entry.quote.id) },
                )
            }
            // The link is the site's video page path built from videoId, with a trailing slash.
            entry.videoId != null -> {
                // The context is read during composition because the onClick lambda is not
                // composable and cannot read LocalContext.
                val context = LocalContext.current
                TextButton(
                    onClick = { SiteLinks.open(context, "https://dorvolia.ru/video/${entry.videoId}/") },
                    modifier = Modifier.padding(horizontal = side),
                ) { Text("Смотреть видео") }
            }
            entry.sourceHref != null -> {
                val context = LocalContext.current
                TextButton(
                    onClick = { SiteLinks.open(context, entry.sourceHref) },
                    modifier = Modifier.padding(horizontal = side),
                ) { Text("Источник") }
            }
            else -> {
                // Both block and text are passed, and MediaTopicTextBlock prefers block. If both
                // are null, only an empty padded Box is drawn.
                MediaTopicTextBlock(
                    block = entry.block,
                    fallback = entry.text,
                    modifier = Modifier.padding(horizontal = side),
                    summary = entry.summary,
                )
            }
        }
    }
}

@Composable
fun MediaTopicQuoteHeader(
    quote: MediaTopicQuote,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The same string serves as the accessibility click label and as the visible hint under the
    // title.
    val action = if (expanded) "Свернуть отрывок" else "Читать отрывок"
    // Modifier order matters here: the outer 22dp padding insets the border, clip comes before
    // clickable so the ripple stays inside the rounded corners, and the 14dp inner padding applies
    // within the 64dp minimum height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp)
            .border(1.dp, DorvoliaColors.border, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = action, onClick = onToggle)
            .heightIn(min = 64.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar and its spacer appear only together, so without an image the title starts at
        // the card's inner edge.
        quote.imageUrl?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives the text column all the width left over, which keeps the chevron pinned
        // to the right.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = quote.title ?: "Отрывок",
                color = DorvoliaColors.ink,
                fontSize = 17.sp,
                fontFamily = dorvoliaSans,
                lineHeight = 25.sp,
            )
            Text(
                text = action,
                color = DorvoliaColors.muted,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The icon has no description because the Row's click label already states the action.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = DorvoliaColors.goldInk,
        )
    }
}

/**
 * This uses the same style as heading entries in mediaTopicBody, and the caller must supply a key
 * unique within the list.
 */
fun LazyListScope.mediaTopicHeading(key: String, title: String) {
    item(key = key) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
            style = ArticleTypography.style(ContentBlock("heading", 2, emptyList(), null, null)),
        )
    }
}

/**
 * Each block becomes its own item keyed "prefix:index", so prefix "intro" with 3 blocks yields
 * intro:0, intro:1 and intro:2. With no blocks, a single item keyed by prefix shows the fallback.
 * If the fallback is null or blank as well, nothing is added.
 */
fun LazyListScope.mediaTopicText(
    prefix: String,
    blocks: List<ContentBlock>,
    fallback: String?,
    side: Dp,
    summary: Boolean = false,
) {
    if (blocks.isNotEmpty()) {
        items(
            count = blocks.size,
            key = { "$prefix:$it" },
            contentType = { null },
        ) { index ->
            MediaTopicTextBlock(blocks[index], null, modifier = Modifier.padding(horizontal = side), summary = summary)
        }
    } else if (!fallback.isNullOrBlank()) {
        item(key = prefix) {
            MediaTopicTextBlock(null, fallback, modifier = Modifier.padding(horizontal = side), summary = summary)
        }
    }
}

@Composable
fun MediaTopicTextBlock(
    block: ContentBlock?,
    fallback: String?,
    modifier: Modifier = Modifier,
    summary: Boolean = false,
) {
    val context = LocalContext.current
    // The popup state is remembered per block and fallback pair, so an open reference resets when
    // the content changes.
    var bibleRef by remember(block, fallback) { mutableStateOf<String?>(null) }
    // Summary mode dims the body text to 72% alpha.
    val style = ArticleTypography.body.copy(
        color = if (summary) ArticleTypography.textColor.copy(alpha = 0.72f) else ArticleTypography.textColor,
    )
    Box(modifier = modifier) {
        when {
            // For rich blocks the style is overridden only in summary mode; null leaves
            // ArticleBlock with its own styling.
            block != null -> ArticleBlock(
                block = block,
                onLink = { href ->
                    val ref = BibleReferences.fromReaderUrl(href)
                    if (ref != null) bibleRef = ref else SiteLinks.open(context, href)
                },
                onBibleReference = { bibleRef = it },
                modifier = Modifier.fillMaxWidth(),
                style = if (summary) style else null,
            )
            fallback != null -> SiteLinkText(
                text = fallback,
                style = style,
                onBibleReference = { bibleRef = it },
            )
        }
    }
    // The popup is composed after the Box, not inside it, and dismissing it clears the state so it
    // disappears.
    bibleRef?.let { BibleReferencePopup(reference = it, onDismiss = { bibleRef = null }) }
}
