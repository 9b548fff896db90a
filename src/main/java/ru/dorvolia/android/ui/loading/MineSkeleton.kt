/*
 * Draws a loading placeholder of three sections, each a short heading bar above a horizontal row
 * of three card-shaped blocks, all inside one SkeletonGroup tagged "mine-loading" so tests can
 * find it. The card height is computed once from compactMediaCardHeight and shared by all nine
 * cards.
 */
package ru.dorvolia.android.ui.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.home.compactMediaCardHeight
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun MineSkeleton(inset: Dp) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Keyed on density and measurer, so the height is recomputed only when one of them changes.
    // The 116.dp passed here is the same as the card width set below.
    val height = remember(density, measurer) { compactMediaCardHeight(116.dp, measurer, density, false) }

    SkeletonGroup(Modifier.fillMaxWidth().testTag("mine-loading")) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            repeat(3) {
                // Heading bar uses 0.55f with a 24 dp height, taller than the card's text lines.
                Box(Modifier.padding(horizontal = inset, vertical = 12.dp)) { SkeletonLine(0.55f, 24.dp) }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = inset),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                ) {
                    items(3) {
                        Column(
                            Modifier
                                .width(116.dp)
                                .height(height)
                                .clip(RoundedCornerShape(19.dp))
                                .background(DorvoliaColors.surface),
                            Arrangement.Top,
                            Alignment.Start,
                        ) {
                            // Square block as wide as the card. The card height left below it
                            // holds the padded column of three lines.
                            SkeletonBlock(Modifier.size(116.dp), 0.dp)
                            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                SkeletonLine(height = 12.dp)
                                SkeletonLine(0.8f, 12.dp)
                                SkeletonLine(0.5f, 10.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}
