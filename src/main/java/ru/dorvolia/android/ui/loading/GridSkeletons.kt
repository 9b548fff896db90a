package ru.dorvolia.android.ui.loading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Rows of square media cards, columns to a row. */
@Composable
fun MediaGridSkeleton(columns: Int, modifier: Modifier = Modifier, rows: Int = 2) =
    GridSkeleton(columns, rows, 1f, modifier)

/** Rows of campaign cards with a wide cover; count is another name for rows. */
@Composable
fun FundGridSkeleton(columns: Int, modifier: Modifier = Modifier, rows: Int = 1, count: Int = rows) =
    GridSkeleton(columns, count, 1.5f, modifier)

@Composable
private fun GridSkeleton(columns: Int, rows: Int, aspect: Float, modifier: Modifier) = SkeletonGroup(modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        repeat(rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card takes an equal share of the row, as the real grid cells do.
                repeat(columns.coerceAtLeast(1)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SkeletonBlock(Modifier.fillMaxWidth().aspectRatio(aspect), 18.dp)
                        SkeletonLine(widthFraction = 0.9f, height = 14.dp)
                        SkeletonLine(widthFraction = 0.6f, height = 11.dp)
                    }
                }
            }
        }
    }
}

/** A list of directory entries: a round picture beside two lines; count is another name for rows. */
@Composable
fun DirectorySkeleton(modifier: Modifier = Modifier, rows: Int = 3, count: Int = rows) = SkeletonGroup(modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        repeat(count) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SkeletonBlock(Modifier.size(48.dp), 24.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SkeletonLine(widthFraction = 0.7f, height = 15.dp)
                    SkeletonLine(widthFraction = 0.45f, height = 11.dp)
                }
            }
        }
    }
}
