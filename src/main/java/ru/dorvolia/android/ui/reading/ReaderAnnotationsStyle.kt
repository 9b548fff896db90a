/*
 * Builds the colour set for the reader's notes screens and draws the header card that summarises
 * saved annotations. readerNotesColors either returns the app's fixed theme colours or derives a
 * matching set from a reader palette. ReaderAnnotationsHero calls it with no palette, so the card
 * always uses the theme colours. The card's three counters come from an optional totals object,
 * and each shows a dash until its value is present.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Both branches fill the same six colour roles, so layout code reads colours.surface and the
 * others without knowing whether a palette was given.
 */
@Composable
internal fun readerNotesColors(palette: ReaderPalette? = null): ReaderNotesColors =
    if (palette == null) {
        ReaderNotesColors(
            background = DorvoliaColors.background,
            surface = DorvoliaColors.surface,
            soft = DorvoliaColors.softSurface,
            ink = DorvoliaColors.ink,
            muted = DorvoliaColors.muted,
            border = DorvoliaColors.border,
        )
    } else {
        // The palette branch moves the page background slightly towards the text colour. With a
        // white background and black text, surface lies 2.5% and soft 6% of the way to black. The
        // border is the text colour at 12% opacity, so the colours follow both light and dark
        // palettes.
        ReaderNotesColors(
            background = palette.background,
            surface = lerp(palette.background, palette.text, 0.025f),
            soft = lerp(palette.background, palette.text, 0.06f),
            ink = palette.text,
            muted = palette.secondary,
            border = palette.text.copy(alpha = 0.12f),
        )
    }

@Composable
internal fun ReaderAnnotationsHero(totals: ReaderAnnotationTotals?, modifier: Modifier = Modifier) {
    val colors = readerNotesColors()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(colors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon badge takes gold and onGold straight from DorvoliaColors rather than from
            // the notes colour set.
            Box(
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(DorvoliaColors.gold),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Bookmarks, contentDescription = null, tint = DorvoliaColors.onGold)
            }
            // weight(1f) gives the text column all the width left after the 48dp badge and the
            // 14dp gap, so a long title wraps instead of squeezing the badge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "Ваша книжная полка",
                    color = colors.ink,
                    fontSize = 23.sp,
                    fontFamily = dorvoliaSerif,
                    lineHeight = 28.sp,
                )
                Text(
                    text = "Сохранённые страницы и слова, к которым хочется вернуться",
                    color = colors.muted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair holds a label and a nullable count. When totals is null, the safe calls
            // make all three counts null. weight(1f) on every tile splits the row width into equal
            // thirds.
            listOf(
                "Книги" to totals?.books,
                "Закладки" to totals?.bookmarks,
                "Цитаты" to totals?.quotes,
            ).forEach { (label, count) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.soft)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A null count is shown as an em dash instead of 0, so a missing total looks
                    // different from a real zero.
                    Text(count?.toString() ?: "—", color = colors.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text(label, color = colors.muted, fontSize = 10.sp)
                }
            }
        }
    }
}
