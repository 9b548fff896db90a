/*
 * Renders home-feed cards for HomeItem values. HomeGridCard is the entry point. It routes each
 * item by its section string and its compact, mixed and miniSlider flags to a specialised card,
 * and builds its own layout only for items that no branch claims. That layout puts a HomeCover
 * above an eyebrow, a title, an optional description and a bottom block with the subtitle and a
 * date formatted by homeDate. In mixed mode the cover shows the emblem and a type badge from
 * mixedTypeMarker, whose icon grows while the card is pressed, but only when the motion policy
 * allows decorative motion.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import ru.dorvolia.android.R
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.components.readingProgressEdge
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The "d" field gives the day without zero padding and "MMMM" gives the full month name in the
 * Russian locale. The output is a day number, a space, then the month name in the grammatical form
 * that the Russian locale supplies.
 */
private val homeDateFormat = DateTimeFormatter.ofPattern(
    "d MMMM",
    Locale.forLanguageTag("ru-RU"),
)

/**
 * Draws a clipped, rounded box with a placeholder, then lays the remote image over it when one
 * exists. fitImage defaults to true only for the "media" section, so media artwork is shown whole
 * (Fit) and other images are cropped to fill the box.
 */
@Composable
fun HomeCover(
    item: HomeItem,
    modifier: Modifier,
    radius: Int = 16,
    fitImage: Boolean = item.section == "media",
    emblemPlaceholder: Boolean = false,
) {
    Box(
        modifier = modifier
            .testTag("home-cover:${item.id}")
            .clip(RoundedCornerShape(radius.dp))
            .background(DorvoliaColors.softSurface),
        contentAlignment = Alignment.Center,
    ) {
        // When emblemPlaceholder is set, the launcher mark replaces the section icon and caption.
        // HomeGridCard turns this on for mixed cards.
        if (emblemPlaceholder) {
            Image(
                painter = painterResource(R.drawable.dorvolia_launcher_mark),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
            )
        } else {
            Column(
                modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Any section not listed here, "media" included, falls back to the book icon.
                val icon = when (item.section) {
                    "bible" -> Icons.Default.AutoStories
                    "fond", "fond_news" -> Icons.Outlined.FavoriteBorder
                    "blog" -> Icons.AutoMirrored.Filled.Article
                    else -> Icons.AutoMirrored.Filled.MenuBook
                }
                // Both tints are translucent, so the placeholder reads as a faint background
                // rather than as content.
                val tint = when (item.section) {
                    "fond", "fond_news" -> DorvoliaColors.fund.copy(alpha = 0.58f)
                    else -> DorvoliaColors.goldInk.copy(alpha = 0.55f)
                }
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = tint)
                Spacer(Modifier.height(7.dp))
                // The caption is chosen per section with the same keys as the icon. maxLines 2
                // lets the longer names wrap once.
                Text(
                    text = when (item.section) {
                        "bible" -> "Академия Исток"
                        "fond", "fond_news" -> "Общество Рассвет"
                        else -> "portal.example"
                    },
                    color = DorvoliaColors.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                    maxLines = 2,
                )
            }
        }
        // The image is composed after the placeholder, so it draws on top of it. matchParentSize
        // makes it fill the box without changing the box's own measured size. While nothing is
        // painted, the placeholder underneath stays visible.
        if (!item.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = if (fitImage) ContentScale.Fit else ContentScale.Crop,
            )
        }
    }
}

/**
 * A full-width artwork card with a fixed height of 216.dp.
 */
@Composable
fun MediaLeadCard(
    item: HomeItem,
    onClick: () -> Unit,
) {
    MediaArtworkCard(
        item = item,
        modifier = Modifier
            .fillMaxWidth()
            .height(216.dp),
        onClick = onClick,
    )
}

/**
 * The height follows the given width at a 1.7 ratio, so a width of 120.dp gives a card 204.dp
 * tall.
 */
@Composable
fun MediaShelfCard(
    item: HomeItem,
    width: Dp,
    onClick: () -> Unit,
) {
    MediaArtworkCard(
        item = item,
        modifier = Modifier
            .width(width)
            .height(width * 1.7f),
        onClick = onClick,
    )
}

/**
 * Picks a card layout for the item. The checks below run in order and the first match returns, so
 * their order decides which card each section and flag combination gets.
 */
@Composable
fun HomeGridCard(
    item: HomeItem,
    modifier: Modifier = Modifier,
    mixed: Boolean = false,
    coverHeight: Dp = 101.dp,
    miniSlider: Boolean = true,
    onContentAction: ((HomeContentAction) -> Unit)? = null,
    detailedDescription: String? = null,
    onNeedDescription: (() -> Unit)? = null,
    showDescription: Boolean = true,
    compact: Boolean = false,
    onDonate: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Blog and bible items get the article card only when not compact. A compact blog item skips
    // this branch and reaches the artwork branch further down.
    if (!compact && item.section in setOf("blog", "bible")) {
        HomeArticleCard(
            item = item,
            modifier = modifier,
            onOpen = onClick,
        )
        return
    }
    // A media item goes to the pager whenever miniSlider is on, even when compact. Its actions
    // fall back to onClick when no onContentAction handler is given.
    if (miniSlider && item.section == "media") {
        HomeMiniCardPager(
            item = item,
            modifier = modifier,
            mixed = mixed,
            onClick = onClick,
            onAction = { action ->
                if (onContentAction != null) onContentAction(action) else onClick()
            },
            detailedDescription = detailedDescription,
            onNeedDescription = onNeedDescription,
            showDescription = showDescription,
            compact = compact,
        )
        return
    }
    // If no donate handler is passed, the donate action just opens the item via onClick.
    if (!compact && item.section == "fond") {
        HomeFundStoryCard(
            item = item,
            modifier = modifier,
            fillHeight = true,
            onClick = onClick,
            onDonate = onDonate ?: onClick,
        )
        return
    }
    // fond_news gets its own card only in mixed, non-compact mode. Otherwise a non-compact
    // fond_news item falls through to the generic layout below.
    if (!compact && mixed && item.section == "fond_news") {
        HomeFundNewsCard(item, modifier, onClick)
        return
    }
    // This branch catches media items left over when miniSlider is false, and every compact item
    // not claimed above. onAction is forwarded only for media, so compact items from other
    // sections get null.
    if (item.section == "media" || compact) {
        MediaArtworkCard(
            item = item,
            modifier = modifier.readingProgressEdge(item),
            onClick = onClick,
            onAction = onContentAction.takeIf { item.section == "media" },
            mixed = mixed,
            compact = compact,
        )
        return
    }

    // The generic layout starts here. decorativeMotion is read once and used both for the
    // animation target and for whether a graphics layer is added at all.
    val decorativeMotion = LocalAppMotionPolicy.current.decorative
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is passed to clickable below, so pressing anywhere on the card
    // drives the marker animation.
    val isPressed by interactionSource.collectIsPressedAsState()
    // The marker scales to 1.16 while pressed, over a 180 ms tween. With decorative motion off,
    // the target stays at 1 and snap() makes any change instant.
    val markerScale by animateFloatAsState(
        targetValue = if (decorativeMotion && isPressed) 1.16f else 1f,
        animationSpec = if (decorativeMotion) {
            tween(durationMillis = 180)
        } else {
            snap()
        },
        label = "Тип материала",
    )

    // This colour is used by the eyebrow and the subtitle, and follows the same section keys as
    // HomeCover's tint.
    val sectionColor = when (item.section) {
        "blog" -> DorvoliaColors.article
        "fond", "fond_news" -> DorvoliaColors.fund
        else -> DorvoliaColors.goldInk
    }
    // Modifier order matters here. Because clip comes before readingProgressEdge, background and
    // clickable, the progress edge, the surface and the press indication are all cut to the 19.dp
    // corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(19.dp))
            .readingProgressEdge(item)
            .background(DorvoliaColors.surface)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The cover gets a fixed height of coverHeight. Its radius is 0 because the outer Column
        // already clips the corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(coverHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // fitImage is forced to false, so cover images here are always cropped. In mixed mode
            // the emblem replaces the section caption.
            HomeCover(
                item = item,
                modifier = Modifier.matchParentSize(),
                radius = 0,
                fitImage = false,
                emblemPlaceholder = mixed,
            )
            // The type badge sits in the top-left corner of the cover, on a nearly opaque surface
            // so it stays legible over the image.
            if (mixed) {
                val marker = mixedTypeMarker(item)
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(7.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(DorvoliaColors.surface.copy(alpha = 0.94f))
                        .padding(horizontal = 7.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = marker.icon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(12.dp)
                            .then(
                                if (decorativeMotion) {
                                    // The scale is applied through graphicsLayer, so it changes
                                    // only drawing and never relayouts the badge. When motion is
                                    // off, a plain Modifier is used so no layer is created.
                                    Modifier.graphicsLayer {
                                        scaleX = markerScale
                                        scaleY = markerScale
                                    }
                                } else {
                                    Modifier
                                },
                            ),
                        tint = marker.color,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = marker.label,
                        color = marker.color,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        // weight(1f) lets the text area take whatever height remains after the cover when the
        // caller gives the card a bounded height. The weighted Spacer further down relies on this.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When badge is null, the raw section string is shown instead. CardEyebrow uppercases
            // it.
            CardEyebrow(item.badge ?: item.section, sectionColor)
            Spacer(Modifier.height(5.dp))
            Text(
                text = item.title,
                color = DorvoliaColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaterialTheme.typography.titleLarge.fontFamily,
                lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            if (!item.description.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = item.description,
                    color = DorvoliaColors.ink,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            // The date is formatted once and reused. An unparseable or missing date yields null,
            // which hides the date line.
            val formattedDate = homeDate(item.date)
            if (!item.subtitle.isNullOrBlank() || formattedDate != null) {
                // This weighted Spacer pushes the subtitle and date to the bottom of the text
                // area, so they line up across cards of equal height.
                Spacer(Modifier.weight(1f))
                if (!item.subtitle.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = item.subtitle,
                        color = sectionColor,
                        fontSize = 10.sp,
                        lineHeight = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                if (formattedDate != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        formattedDate,
                        color = DorvoliaColors.muted,
                        fontSize = 10.sp,
                        lineHeight = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * Maps an item to a badge label, icon and colour. Within "media" the checks are ordered: an item
 * with both audio and video gets the combined label, and video beats book. The music and lecture
 * types come before the generic hasAudio check, so a music item that has audio still shows the
 * music label. Sections not listed, fond_news included, get the generic label in the article
 * colour. The media fallback uses gold ink instead.
 */
@Composable
fun mixedTypeMarker(item: HomeItem): MixedTypeMarker = when (item.section) {
    "blog" -> MixedTypeMarker("СТАТЬЯ", Icons.AutoMirrored.Filled.Article, DorvoliaColors.article)
    "fond" -> MixedTypeMarker(
        "ПОМОЩЬ",
        Icons.Outlined.FavoriteBorder,
        DorvoliaColors.fund,
    )
    "bible" -> MixedTypeMarker("БИБЛИЯ", Icons.Default.AutoStories, DorvoliaColors.goldInk)
    "media" -> when {
        item.hasAudio && item.hasVideo ->
            MixedTypeMarker(
                "АУДИО + ВИДЕО",
                Icons.Default.OndemandVideo,
                DorvoliaColors.article,
            )
        item.hasVideo || item.type == "video" ->
            MixedTypeMarker(
                "ВИДЕО",
                Icons.Default.OndemandVideo,
                DorvoliaColors.article,
            )
        item.hasBook || item.type == "book" ->
            MixedTypeMarker(
                "КНИГА",
                Icons.AutoMirrored.Filled.MenuBook,
                DorvoliaColors.goldInk,
            )
        item.type == "music" ->
            MixedTypeMarker(
                "МУЗЫКА",
                Icons.Default.Headphones,
                DorvoliaColors.goldInk,
            )
        item.type == "lecture" ->
            MixedTypeMarker(
                "ЛЕКЦИЯ",
                Icons.Default.Headphones,
                DorvoliaColors.goldInk,
            )
        item.hasAudio || item.type == "audio" ->
            MixedTypeMarker(
                "АУДИО",
                Icons.Default.Headphones,
                DorvoliaColors.goldInk,
            )
        else -> MixedTypeMarker(
            "МАТЕРИАЛ",
            Icons.AutoMirrored.Filled.MenuBook,
            DorvoliaColors.goldInk,
        )
    }
    else -> MixedTypeMarker(
        "МАТЕРИАЛ",
        Icons.AutoMirrored.Filled.MenuBook,
        DorvoliaColors.article,
    )
}

/**
 * Locale.ROOT keeps the uppercasing independent of the device locale, so letters such as "i"
 * convert the same way everywhere.
 */
@Composable
private fun CardEyebrow(
    label: String,
    color: Color,
) {
    Text(
        text = label.uppercase(Locale.ROOT),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Keeps only the first 10 characters, so a yyyy-MM-dd value followed by a time part is parsed as a
 * plain date. A null input returns null through the safe calls. A prefix that LocalDate.parse
 * rejects, including a shorter string, raises DateTimeParseException, which is caught and turned
 * into null.
 */
fun homeDate(value: String?): String? {
    return try {
        value?.take(10)?.let { LocalDate.parse(it).format(homeDateFormat) }
    } catch (_: DateTimeParseException) {
        null
    }
}
