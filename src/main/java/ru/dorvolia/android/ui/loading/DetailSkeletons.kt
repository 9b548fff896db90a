/*
 * Draws placeholder shapes that mirror the detail screens for works, authors, recipients and
 * articles while their content loads. Each public composable passes its modifier to SkeletonGroup
 * and arranges SkeletonLine and SkeletonBlock calls inside rows and columns. The private title,
 * finance and paragraph helpers are shared between layouts. All sizes are fixed dp values and
 * width fractions. The only input is RecipientDetailSkeleton's wide flag, which picks its layout.
 */
package ru.dorvolia.android.ui.loading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WorkDetailSkeleton(modifier: Modifier = Modifier) = SkeletonGroup(modifier) {
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        // Weights 0.44 and 0.56 sum to 1, so they split the row width left after the 18 dp gap.
        // aspectRatio 0.8 makes the block's height its width divided by 0.8: a block 200 dp wide
        // is 250 dp tall.
        SkeletonBlock(Modifier.weight(0.44f).aspectRatio(0.8f), 26.dp)
        Column(Modifier.weight(0.56f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SkeletonLine(widthFraction = 0.42f, height = 10.dp)
            SkeletonLine(widthFraction = 0.92f, height = 38.dp)
            SkeletonLine(widthFraction = 0.68f, height = 15.dp)

            SkeletonBlock(Modifier.fillMaxWidth().height(70.dp), radius = 18.dp)
        }
    }
}

@Composable
fun AuthorDetailSkeleton(modifier: Modifier = Modifier) = SkeletonGroup(modifier) {
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        // The block's 168 by 230 dp size is fixed. The column's weight 1f takes whatever width
        // remains after the block and the 18 dp gap, so on narrow screens the text column shrinks
        // and the block does not.
        SkeletonBlock(Modifier.size(width = 168.dp, height = 230.dp), radius = 24.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SkeletonLine(widthFraction = 0.34f, height = 10.dp)
            SkeletonLine(widthFraction = 0.9f, height = 34.dp)
            SkeletonBlock(Modifier.fillMaxWidth().height(66.dp), radius = 16.dp)
            SkeletonBlock(Modifier.fillMaxWidth().height(66.dp), radius = 16.dp)
        }
    }
}

@Composable
fun RecipientDetailSkeleton(wide: Boolean, modifier: Modifier = Modifier) = SkeletonGroup(modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // When wide, the image sits beside the title and finance placeholders; otherwise all three
        // stack. Both branches end with the same two paragraphs.
        if (wide) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                SkeletonBlock(Modifier.weight(0.42f).aspectRatio(0.8f), 24.dp)
                Column(Modifier.weight(0.58f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    RecipientTitleSkeleton()
                    RecipientFinanceSkeleton()
                }
            }
        } else {
            RecipientTitleSkeleton()
            // Narrow layout: the image block spans the full width between title and finance.
            SkeletonBlock(Modifier.fillMaxWidth().height(310.dp), radius = 24.dp)
            RecipientFinanceSkeleton()
        }
        TextParagraphSkeleton()
        TextParagraphSkeleton()
    }
}

@Composable
private fun RecipientTitleSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SkeletonLine(widthFraction = 0.40f, height = 10.dp)
        SkeletonLine(widthFraction = 0.90f, height = 28.dp)
        SkeletonLine(widthFraction = 0.65f, height = 15.dp)
    }
}

@Composable
private fun RecipientFinanceSkeleton() {
    Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
        SkeletonLine(height = 6.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            // Two equal-weight columns, each holding a taller value line over a shorter caption
            // line.
            repeat(2) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SkeletonLine(widthFraction = 0.8f, height = 18.dp)
                    SkeletonLine(widthFraction = 0.6f, height = 10.dp)
                }
            }
        }
        // No radius is passed here, so SkeletonBlock's default radius applies.
        SkeletonBlock(Modifier.fillMaxWidth().height(52.dp))
    }
}

@Composable
fun ArticleDetailSkeleton(modifier: Modifier = Modifier) = SkeletonGroup(modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
        SkeletonLine(widthFraction = 0.22f, height = 20.dp)
        SkeletonLine(widthFraction = 0.9f, height = 30.dp)
        SkeletonLine(widthFraction = 0.55f, height = 15.dp)
        TextParagraphSkeleton()
        TextParagraphSkeleton()
    }
}

@Composable
private fun TextParagraphSkeleton() = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    // Three lines at SkeletonLine's default width are followed by a 0.7 line, so each paragraph
    // ends with a shorter last line.
    repeat(3) { SkeletonLine(height = 13.dp) }
    SkeletonLine(widthFraction = 0.7f, height = 13.dp)
}
