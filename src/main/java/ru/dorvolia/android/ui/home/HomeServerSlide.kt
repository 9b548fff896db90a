/*
 * Renders one server-supplied home carousel slide, either as a media/content slide or as a
 * text-first editorial layout over a backdrop. HomeServerSlide picks the dark-mode image, resolves
 * which HomeItem the slide's actions should carry, and publishes the slide's palette through
 * LocalSlidePalette. It then dispatches on type and source. The editorial path stacks a kicker
 * row, an underlined title, body, footer and up to two action buttons. The private helpers read
 * muted, underline and action colours from that local. toSlideColor turns server hex strings into
 * Compose colours with a fallback.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.data.home.HomeSlideAction
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand
import ru.dorvolia.android.ui.theme.dorvoliaSans

/**
 * Entry point for a server slide; parallaxDp is forwarded only to HomeContentSlide, and fundCount
 * only to the editorial layout.
 */
@Composable
internal fun HomeServerSlide(
    original: HomeSlide,
    featured: HomeItem?,
    fundCount: Int?,
    onAction: (String, HomeItem?) -> Unit,
    parallaxDp: Float
) {
    // In dark mode a slide with a darkImageUrl is rebuilt with that URL as imageUrl, so every
    // later read of slide.imageUrl, including the filled-button check, sees the dark image.
    val slide = if (DorvoliaColors.darkMode && original.darkImageUrl != null) {
        original.copy(imageUrl = original.darkImageUrl)
    } else {
        original
    }
    // An item sent with the slide always wins, and "home_featured" slides borrow the caller's
    // featured item. Otherwise a media item is synthesised from a work id: for example, a
    // "manual_work" slide with workId 42 and no action target yields id "media:42" and path
    // "/media/work/42", titled by the first title line. If no id is found, item stays null.
    val item = slide.item ?: if (slide.source == "home_featured") {
        featured
    } else {
        // An action target wins; the slide's own work id only counts for manually picked works
        (slide.actions.firstNotNullOfOrNull { it.targetWorkId }
            ?: slide.workId?.takeIf { slide.source == "manual_work" })
            ?.let { id ->
                HomeItem(
                    "media:$id",
                    "media",
                    slide.titleLines.firstOrNull().orEmpty(),
                    slide.body,
                    null,
                    slide.imageUrl,
                    "/media/work/$id",
                    null,
                    null,
                    slide.mediaKind
                )
            }
    }
    // The slide's colours are resolved against the app palette, so unset slide colours fall back
    // to it.
    val slidePalette = slide.palette(DorvoliaColors.palette)
    // Every action URL is passed through slide.navigationAction before the caller sees it, so the
    // nested slides never call onAction with a raw URL.
    val actionOnSlide: (String, HomeItem?) -> Unit = { url, target ->
        onAction(slide.navigationAction(url), target)
    }
    // The helpers below read muted, underline and action colours from this local rather than
    // taking them as parameters, so they must stay inside this provider.
    CompositionLocalProvider(LocalSlidePalette provides slidePalette) {
        // "latest_media", "featured" and "fund" slides from "random_fund" use the content layout.
        // Other fund slides and any unknown type fall through to the editorial layout.
        when (slide.type) {
            "latest_media", "featured" -> HomeContentSlide(
                slide,
                item,
                slidePalette.text,
                slidePalette.accent,
                actionOnSlide,
                parallaxDp
            )

            "fund" -> if (slide.source == "random_fund") HomeContentSlide(
                slide,
                item,
                slidePalette.text,
                slidePalette.accent,
                actionOnSlide,
                parallaxDp
            ) else ServerEditorialSlide(
                slide,
                item,
                fundCount,
                slidePalette.text,
                slidePalette.accent,
                actionOnSlide
            )

            else -> ServerEditorialSlide(
                slide,
                item,
                fundCount,
                slidePalette.text,
                slidePalette.accent,
                actionOnSlide
            )
        }
    }
}

/**
 * Editorial layout: text blocks in a padded column over HomeEditorialBackdrop, with the title's
 * vertical position set by verticalStyle.
 */
@Composable
private fun ServerEditorialSlide(
    slide: HomeSlide,
    item: HomeItem?,
    fundCount: Int?,
    ink: Color,
    accent: Color,
    onAction: (String, HomeItem?) -> Unit
) {
    // Any textAlign other than "right" or "center", including null, aligns to the start edge.
    val alignment = when (slide.textAlign) {
        "right" -> Alignment.End
        "center" -> Alignment.CenterHorizontally
        else -> Alignment.Start
    }
    // The two spacers around the title take weights ratio and 2 − ratio, splitting the free
    // height. With "top", 0.55 : 1.45 puts the title about 27.5% of the way down; "bottom" mirrors
    // that at 72.5%.
    val ratio = when (slide.verticalStyle) {
        "top" -> .55f
        "bottom" -> 1.45f
        else -> 1f
    }
    // Pads the title to at least three entries with empty strings, e.g. one line becomes [line,
    // "", ""]; longer lists are kept whole.
    val lines = slide.titleLines + List(
        (3 - slide.titleLines.size).coerceAtLeast(0)
    ) { "" }
    Box(
        androidx.compose.ui.Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize lets the backdrop cover the box without affecting its measured size.
        HomeEditorialBackdrop(slide, androidx.compose.ui.Modifier.matchParentSize())
        Column(
            androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = alignment
        ) {
            Row(
                androidx.compose.ui.Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // A null kicker still renders an empty one-line text, so the row keeps its height.
                Text(
                    slide.kicker.orEmpty(),
                    Modifier,
                    accent,
                    fontSize = 10.sp,
                    fontFamily = dorvoliaBrand,
                    maxLines = 1
                )
                slide.kickerRight?.let {
                    Text(
                        it,
                        Modifier,
                        LocalSlidePalette.current.muted,
                        fontSize = 9.sp
                    )
                }
            }
            // weight works here because this Spacer is a direct child of the Column.
            Spacer(androidx.compose.ui.Modifier.weight(ratio))
            ServerTaggedTitle(lines, slide.underlinedWords, slide.textAlign, ink)
            Spacer(androidx.compose.ui.Modifier.weight(2f - ratio))
            // The body is clamped to three lines with an ellipsis and follows the same alignment
            // mapping as the title.
            slide.body?.let {
                Text(
                    it,
                    Modifier,
                    LocalSlidePalette.current.muted,
                    fontSize = 13.sp,
                    textAlign = when (slide.textAlign) {
                        "right" -> androidx.compose.ui.text.style.TextAlign.End
                        "center" -> androidx.compose.ui.text.style.TextAlign.Center
                        else -> androidx.compose.ui.text.style.TextAlign.Start
                    },
                    lineHeight = 18.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            (slide.footer ?: if (slide.type == "fund" && fundCount != null) "$fundCount историй ждут помощи" else null)?.let {
                // An explicit footer wins. Fund slides with a known fundCount otherwise get a
                // count phrase, and any other slide shows no footer.
                Text(
                    it,
                    androidx.compose.ui.Modifier.padding(top = 7.dp),
                    accent,
                    fontSize = 10.sp
                )
            }
            Row(
                androidx.compose.ui.Modifier.padding(top = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top
            ) {
                // Only the first two actions are shown. They switch to the filled style when the
                // slide has a non-blank image, and each click sends its URL with the resolved
                // item.
                slide.actions.take(2).forEach {
                    ServerTextAction(
                        it,
                        accent,
                        !slide.imageUrl.isNullOrBlank()
                    ) { onAction(it.url, item) }
                }
            }
        }
    }
}

/**
 * Draws up to three single-line bold title lines and underlines the configured words inside each.
 */
@Composable
private fun ServerTaggedTitle(
    lines: List<String>,
    words: List<String>,
    align: String?,
    ink: Color
) {
    val underlineColor = LocalSlidePalette.current.underline
    BoxWithConstraints(androidx.compose.ui.Modifier.fillMaxWidth()) {
        // Below 330dp of width the title drops from 30sp/35sp to 24sp/29sp.
        val compact = maxWidth < 330.dp
        val alignment = when (align) {
            "right" -> Alignment.End
            "center" -> Alignment.CenterHorizontally
            else -> Alignment.Start
        }
        Column(
            androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalAlignment = alignment
        ) {
            // Blank lines are dropped before taking three, so the padding entries never produce
            // empty rows.
            lines.filter { it.isNotBlank() }.take(3).forEach { line ->
                val layout = remember(line) { mutableStateOf<TextLayoutResult?>(null) }
                // Lines that contain an underlined word get 7dp of bottom padding, leaving room
                // for the stroke below the glyphs.
                val decorated = words.any { line.contains(it, ignoreCase = true) }
                Text(
                    line,
                    Modifier
                        .drawBehind {
                            // Nothing is drawn until the first layout result exists.
                            val result = layout.value ?: return@drawBehind
                            // With visibleEnd set, this is the offset where the visible, possibly
                            // ellipsized, first line ends.
                            val lineEnd = result.getLineEnd(0, true)
                            // Underline only the part of each word that fits on the first visible line
                            for (word in words) {
                                // Only the first case-insensitive match of each word is
                                // underlined. For line "Help now" with word "now", start is 5 and
                                // end is 7; if the line ended at offset 6, end would be clamped to
                                // 5.
                                val start = line.indexOf(word, ignoreCase = true)
                                if (word.isBlank() || start < 0 || start >= lineEnd) continue
                                val end = (start + word.length - 1).coerceAtMost(lineEnd - 1)
                                // The 5dp round-capped stroke runs from 4dp below the first glyph
                                // to 1dp below the last, giving a slight upward slant. The
                                // coordinates line up with the text because padding is only added
                                // at the bottom.
                                drawLine(
                                    underlineColor,
                                    Offset(
                                        result.getBoundingBox(start).left,
                                        result.getBoundingBox(end).bottom + 4.dp.toPx()
                                    ), Offset(
                                        result.getBoundingBox(end).right,
                                        result.getBoundingBox(end).bottom + 1.dp.toPx()
                                    ), 5.dp.toPx(), cap = StrokeCap.Round
                                )
                            }
                        }
                        .padding(bottom = if (decorated) 7.dp else 0.dp),
                    color = ink,
                    fontSize = if (compact) 24.sp else 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = dorvoliaSans,
                    lineHeight = if (compact) 29.sp else 35.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { layout.value = it }
                )
            }
        }
    }
}

/**
 * Text-plus-arrow action. It is either plain accent text or a filled rounded button for slides
 * with an image.
 */
@Composable
private fun ServerTextAction(
    action: HomeSlideAction,
    accent: Color,
    filledOnImage: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalSlidePalette.current
    // Filled buttons use the palette's action text colour against actionBackground, and plain ones
    // use the accent.
    val color = if (filledOnImage) palette.actionText else accent
    // The filled style enforces a 48dp minimum touch height and 14dp side padding. The plain style
    // has no side padding, so its label lines up with the column edge.
    Row(
        androidx.compose.ui.Modifier
            .then(
                if (filledOnImage) Modifier.heightIn(48.dp).clip(RoundedCornerShape(12.dp))
                    .background(palette.actionBackground) else Modifier
            )
            .clickable(onClick = onClick)
            .padding(horizontal = if (filledOnImage) 14.dp else 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(action.label, Modifier, color, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(15.dp), tint = color)
    }
}

/**
 * Accepts only #RRGGBB or #RRGGBBAA. The first six hex digits are forced opaque, then alpha comes
 * from the optional last pair, e.g. "#FF000080" gives red at alpha 128/255 ≈ 0.50. Null, other
 * formats, or any exception during parsing return the fallback.
 */
internal fun String?.toSlideColor(fallback: Color): Color = runCatching {
    this?.takeIf { Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?").matches(it) }
        ?.let {
            androidx.compose.ui.graphics.Color(
                it.substring(1, 7).toLong(16) or 0xff000000
            ).copy(alpha = if (it.length == 9) it.substring(7, 9).toInt(16) / 255f else 1f)
        }
}.getOrNull() ?: fallback
