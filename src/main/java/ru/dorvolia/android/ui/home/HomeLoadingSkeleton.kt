/*
 * Draws the home screen's first-load state as a width-capped, centered lazy list of shimmer items
 * plus one working downloads button. HomeLayout.forWidth is computed once from the box's measured
 * width, and its page inset, content width and grid column count are shared by every item. The
 * only outside interaction is onDownloads; all other content is static and takes no data.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.loading.MediaGridSkeleton
import ru.dorvolia.android.ui.loading.SkeletonBlock
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.loading.SkeletonLine
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Инициальная загрузка главной: placeholder'ы в форме будущего контента
// (рамка поиска, ряды сетки).
@Composable
fun HomeLoadingSkeleton(
    onDownloads: () -> Unit,
) {
    // The status-bar height is added to the list's top content padding, so a 24 dp bar gives a
    // first item starting 42 dp from the top.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(DorvoliaColors.background)) {
        // maxWidth is the box's constraint, so the layout changes as the window width changes and
        // every item below picks that up.
        val layout = HomeLayout.forWidth(maxWidth)
        // widthIn caps the list at maxContentWidth, and TopCenter centers it when the screen is
        // wider than that cap.
        LazyColumn(
            modifier = Modifier.widthIn(max = layout.maxContentWidth).fillMaxWidth().align(Alignment.TopCenter),
            contentPadding = PaddingValues(top = statusBarTop + 18.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Each item has a distinct key, so the list can tell items apart across
            // recompositions.
            item(key = "header-loading") {
                SkeletonGroup(Modifier.padding(horizontal = layout.pageInset)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SkeletonLine(widthFraction = 0.4f, height = 14.dp)
                        SkeletonLine(widthFraction = 0.7f, height = 28.dp)
                    }
                }
            }
            // Unlike its neighbours, this entry is a real clickable button, so downloads stay
            // reachable while home content loads.
            item(key = "downloads") {
                TextButton(
                    onClick = onDownloads,
                    modifier = Modifier.padding(horizontal = layout.pageInset),
                ) {
                    // Both icons pass a null contentDescription, so accessibility services
                    // announce only the text label.
                    Icon(Icons.Outlined.Download, contentDescription = null, tint = DorvoliaColors.muted, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Загрузки", color = DorvoliaColors.ink, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                    Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = DorvoliaColors.muted, modifier = Modifier.size(15.dp))
                }
            }
            item(key = "search-hero-loading") {
                SkeletonGroup(Modifier.padding(horizontal = layout.pageInset)) {
                    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        // The 52 dp block with an 18 dp corner radius stands in for the search
                        // field.
                        SkeletonBlock(Modifier.fillMaxWidth().height(52.dp), radius = 18.dp)
                        // The hero placeholder receives the same layout, so its sizing follows the
                        // current width.
                        HomeHeroSkeleton(layout)
                        SkeletonLine(widthFraction = 0.6f, height = 24.dp)
                    }
                }
            }
            // The grid placeholder gets no horizontal page inset here, unlike the groups above,
            // and takes its column count from the layout.
            item(key = "media-loading") { MediaGridSkeleton(columns = layout.mediaGridColumns) }
        }
    }
}
