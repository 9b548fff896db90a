/*
 * Chooses what fills the home screen's hero area and keeps its size steady across states.
 * HomeHeroSlot checks its inputs in a fixed order: slides first, then the loading flag, then a
 * fallback card. The fallback card and each skeleton page are sized from homeHeroPageHeight plus
 * homeHeroDotsHeight, so swapping between them leaves the hero's height unchanged. The skeleton
 * draws one or two pages, depending on layout.splitHero.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.ui.loading.SkeletonBlock
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.loading.SkeletonLine
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Height of the dot strip under a hero page, e.g. 360 + 34 = 394 dp for the fallback card at
 * normal font scale.
 */
internal val homeHeroDotsHeight = 34.dp

/** Renders managed slides when available, a skeleton while loading, and otherwise
 * a fallback card with a retry button. */
@Composable
fun HomeHeroSlot(
    slides: List<HomeSlide>,
    loading: Boolean,
    error: String?,
    featured: HomeItem?,
    fundCount: Int?,
    layout: HomeLayout,
    onRetry: () -> Unit,
    onAction: (String, HomeItem?) -> Unit,
) {
    when {
        // Slides come before loading and error, so a refresh while slides exist keeps them on
        // screen instead of the skeleton.
        slides.isNotEmpty() -> HomeManagedCarousel(slides, featured, fundCount, layout, onAction)
        // Reached only with an empty slide list, whatever the error is.
        loading -> HomeHeroSkeleton(layout)
        else -> {
            // The font scale is read so the card grows with large system text, matching the
            // skeleton page height.
            val density = LocalDensity.current
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(homeHeroPageHeight(density.fontScale) + homeHeroDotsHeight)
                    .clip(RoundedCornerShape(25.dp))
                    .background(DorvoliaColors.surface)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The error only selects the message and is never shown; any non-null value, even
                // an empty string, gives the failure text.
                Text(
                    if (error != null) "Не удалось загрузить слайды" else "Слайды пока не добавлены",
                    color = DorvoliaColors.muted,
                )
                // Retry is offered in both the empty and the failed case.
                TextButton(onClick = onRetry) { Text("Обновить") }
            }
        }
    }
}

/** Loading placeholder for the hero: one or two shimmering pages, each with page dots. */
@Composable
internal fun HomeHeroSkeleton(layout: HomeLayout) {
    val density = LocalDensity.current
    SkeletonGroup {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // In split mode each page gets weight 1f, so two pages share the width equally with a
            // 12 dp gap.
            val pages = if (layout.splitHero) 2 else 1
            repeat(pages) {
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(25.dp))
                        .background(DorvoliaColors.surface),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The height is fixed, so the two weighted spacers split the leftover space
                    // equally, centring the headline lines and pushing the body lines and button
                    // to the bottom.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .height(homeHeroPageHeight(density.fontScale))
                        .padding(22.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        SkeletonLine(0.4f, height = 10.dp)
                        Spacer(Modifier.weight(1f))
                        SkeletonLine(0.9f, height = 32.dp)
                        SkeletonLine(0.72f, height = 32.dp)
                        Spacer(Modifier.weight(1f))
                        SkeletonLine(0.9f, height = 13.dp)
                        SkeletonLine(0.58f, height = 13.dp)
                        SkeletonBlock(Modifier.fillMaxWidth(0.48f).height(30.dp))
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(homeHeroDotsHeight),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed four dots, independent of any real slide count.
                        repeat(4) { SkeletonBlock(Modifier.size(6.dp), radius = 3.dp) }
                    }
                }
            }
        }
    }
}

/**
 * Threshold is inclusive: fontScale 1.3 gives 460 dp, 1.15 gives 360 dp.
 */
internal fun homeHeroPageHeight(fontScale: Float): Dp = if (fontScale >= 1.3f) 460.dp else 360.dp
